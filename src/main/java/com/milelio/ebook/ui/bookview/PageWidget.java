/*
 * Draws the reading page and animates page turns between two bitmaps with one Scroller. In curl
 * mode, doTouchEvent asks pagefactory for the neighbouring page once the finger moves past
 * MOVE_DISTANCE or lifts, renders old and new pages into the two canvases, tracks the dragged
 * corner in mTouch and, on release, lets the Scroller carry mTouch off the page. In slide mode the
 * caller turns the page itself, and doTouchEvent2 only picks the direction and scrolls an offset
 * from 0 to mHeight. computeScroll feeds Scroller values back, and endAnimation clears the
 * movement flags when it stops.
 */
package com.milelio.ebook.ui.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.Toast;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterLogic;
import com.milelio.ebook.ui.activity.BookActivity;

import java.io.IOException;

/**
 * 阅读页面。两张页面位图由BookActivity绘制后交给setBitmaps：仿真模式(readMode 0)从第一张卷起露出第二张，
 * 滑动模式(readMode 1)第二张从下(或上)滑入。静止时显示当前可见的那张：翻过页以后为第二张。
 * 页面右侧留出margin_right宽的书边，画setBg给的位图。
 */
public class PageWidget extends View {
	/**
	 * animMode tells computeScroll and onDraw what the running scroll means: nothing, the curl
	 * corner's path, or the slide offset.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_CURL = 1;
	private static final int MODE_SLIDE = 2;
	/** 翻页动画时间 */
	private static final int ANIM_TIME = 600;
	/** 首末页时拒绝新翻页的时间 */
	private static final int BOUNCE_TIME = 300;
	/** 与BookActivity一致，超过才算拖动 */
	private static final float MOVE_DISTANCE = 15f;

	/**
	 * Must be set, together with both canvases, before curl touches arrive, since turnPage draws
	 * through them.
	 */
	public BookPageFactory pagefactory;
	public Canvas mCurPageCanvas, mNextPageCanvas;
	public Toast toast;
	/** 卷页时被拖动的页角位置 */
	public PointF mTouch = new PointF();
	/**
	 * One Scroller serves the curl, the slide and the bounce pause, so starting any of them
	 * replaces whatever was running.
	 */
	public Scroller mScroller;
	/** 滑动动画进行中 */
	public boolean isMoving;
	/** 卷页(拖动或动画)进行中，为false时静止显示可见页 */
	public boolean isMovingP;
	/** 滑动模式：最近一次拖动向下(或向右)，即翻到上一页 */
	public boolean mIsDragDown;

	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private Bitmap mBg;
	private int mWidth;
	private int mHeight;
	/** 页角，x为0(向前翻)或mWidth(向后翻)，y为0或mHeight */
	private int mCornerX, mCornerY;
	private int animMode = MODE_NONE;
	/** 滑动方向：1下一页(向上滑)，-1上一页(向下滑) */
	private int slideDirection = 1;
	private float downX, downY;
	/** 本次触摸已让pagefactory翻页 */
	private boolean hasTurned;
	/** 本次触摸到了首页或末页，不再翻 */
	private boolean refused;

	private Paint mBackPaint = new Paint();
	private Paint mShadowPaint = new Paint();
	private Matrix mMatrix = new Matrix();
	private float[] mMatrixValues = new float[9];
	private Rect mBgRect = new Rect();

	public PageWidget(Context context) {
		super(context);
		init(context);
	}

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		// The first size leaves out the right margin strip; setBitmaps later replaces it with the
		// bitmap size.
		mWidth = LogicFace.screenWidth - LogicFace.margin_right;
		mHeight = LogicFace.screenHeight;
		// 页背面：淡化的镜像
		ColorMatrix cm = new ColorMatrix(new float[] { 0.55f, 0, 0, 0, 80f, 0, 0.55f, 0, 0, 80f, 0, 0, 0.55f, 0, 80f, 0, 0, 0, 1, 0 });
		mBackPaint.setColorFilter(new ColorMatrixColorFilter(cm));
		mShadowPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * 卷页从cur翻到next；滑动模式静止时两者可为同一张
	 */
	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
		if (cur != null) {
			// Curl geometry and slide distance use the bitmap size, not the view size.
			mWidth = cur.getWidth();
			mHeight = cur.getHeight();
		}
	}

	/**
	 * 页面右侧书边
	 */
	public void setBg(Bitmap bg) {
		mBg = bg;
	}

	/**
	 * 按触点确定页角：左半边向前翻，右半边向后翻；上半边用上角，下半边用下角
	 */
	public void calcCornerXY(float x, float y) {
		// e.g. on a 480 by 800 page a touch at (300, 100) picks corner (480, 0), a forward turn
		// from the top right; x exactly 240 counts as left.
		mCornerX = (x <= mWidth / 2) ? 0 : mWidth;
		mCornerY = (y <= mHeight / 2) ? 0 : mHeight;
	}

	/**
	 * 仿真翻页的触摸处理。拖动超过15像素或抬起时才让pagefactory翻页，抬起后动画翻完。
	 */
	public boolean doTouchEvent(MotionEvent event, int from) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch during an animation ends it immediately so its flags do not carry into
			// this gesture.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				endAnimation();
			}
			downX = x;
			downY = y;
			hasTurned = false;
			refused = false;
			calcCornerXY(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (refused) {
				break;
			}
			if (!hasTurned) {
				// Moves within 15 pixels on both axes are ignored, so a tap is not taken as a
				// drag.
				if (Math.abs(x - downX) <= MOVE_DISTANCE && Math.abs(y - downY) <= MOVE_DISTANCE) {
					break;
				}
				// The page turns only once per touch, on the first real move; a refusal at the
				// first or last page blocks the rest of the gesture.
				if (!turnPage(from)) {
					refused = true;
					break;
				}
			}
			setTouch(x, y);
			isMovingP = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (refused) {
				break;
			}
			if (!hasTurned) {
				// 点击：从页角开始翻
				if (!turnPage(from)) {
					break;
				}
				// A tap starts one pixel inside the chosen corner, e.g. corner (480, 800) gives
				// mTouch (479, 799), so drawCurl sees a length above 1 and draws the curl.
				mTouch.x = (mCornerX == 0) ? 1 : mCornerX - 1;
				mTouch.y = (mCornerY == 0) ? 1 : mCornerY - 1;
			}
			startAnimation(ANIM_TIME);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture animates only if a page was already turned; otherwise nothing
			// changed.
			if (hasTurned) {
				startAnimation(ANIM_TIME);
			}
			break;
		}
		return true;
	}

	/**
	 * 当前页画到第一张，pagefactory翻页后画到第二张。到首末页时提示并返回false。
	 */
	private boolean turnPage(int from) {
		// The old page has to be drawn before prePage or nextPage moves the factory, because
		// afterwards onDraw renders the new position.
		pagefactory.onDraw(mCurPageCanvas);
		try {
			if (mCornerX == 0) {
				pagefactory.prePage();
			} else {
				pagefactory.nextPage();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The check comes after the turn, asking whether the factory ended up on the first or last
		// page.
		if (mCornerX == 0 && pagefactory.isfirstPage()) {
			if (toast != null) {
				toast.setText(R.string.firstpage);
				toast.show();
			}
			bounce();
			return false;
		}
		if (mCornerX != 0 && pagefactory.islastPage()) {
			// 试读到最后一页时提示购买
			if (from == 0) {
				if (toast != null) {
					toast.setText(R.string.lastpage);
					toast.show();
				}
			} else {
				BookChapterLogic.getInstance().showTryDialogNoDelay();
			}
			bounce();
			return false;
		}
		pagefactory.onDraw(mNextPageCanvas);
		// Marks that the second bitmap now holds the visible page, which onDraw shows when no
		// animation runs.
		BookActivity.isTurnedP = true;
		hasTurned = true;
		return true;
	}

	/**
	 * 首末页：短暂占用mScroller，期间BookActivity不接受新的翻页
	 */
	private void bounce() {
		animMode = MODE_NONE;
		// A zero-distance scroll lasting 300 ms keeps mScroller unfinished for that time; with
		// animMode NONE, computeScroll only redraws and never calls endAnimation.
		mScroller.startScroll(0, 0, 0, 0, BOUNCE_TIME);
	}

	/**
	 * 限制触点离书脊不超过一页宽，页面不会被撕离书脊
	 */
	private void setTouch(float x, float y) {
		// The spine is the edge opposite the dragged corner, e.g. corner x 0 has its spine at x
		// mWidth.
		float spineX = (mCornerX == 0) ? mWidth : 0;
		float dx = x - spineX;
		float dy = y - mCornerY;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// A point farther than one page width from the spine point is pulled back onto that radius
		// in the same direction, e.g. width 480 and distance 600 scale dx and dy by 0.8.
		if (dist > mWidth && dist > 0) {
			x = spineX + dx * mWidth / dist;
			y = mCornerY + dy * mWidth / dist;
		}
		mTouch.x = x;
		mTouch.y = y;
	}

	/**
	 * 滑动模式的触摸处理。抬起时(BookActivity已翻好页并设好位图)按拖动方向滑入第二张。
	 */
	public void doTouchEvent2(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			mIsDragDown = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - downX;
			float dy = y - downY;
			if (Math.abs(dx) > MOVE_DISTANCE || Math.abs(dy) > MOVE_DISTANCE) {
				// The larger axis decides, e.g. dx -10 and dy 40 is a downward drag to the
				// previous page; the last qualifying move wins.
				mIsDragDown = (Math.abs(dy) >= Math.abs(dx)) ? dy > 0 : dx > 0;
			}
			break;
		case MotionEvent.ACTION_UP:
			// With no qualifying move mIsDragDown stays false and the slide goes to the next page.
			startSlide(mIsDragDown ? -1 : 1);
			break;
		}
	}

	/**
	 * 滑动模式自动翻到第二张(下一页)
	 */
	public void scrollUp() {
		startSlide(1);
	}

	private void startSlide(int direction) {
		slideDirection = direction;
		animMode = MODE_SLIDE;
		isMoving = true;
		// Scrolls the y offset from 0 to mHeight over 600 ms; drawSlide reads it as how far both
		// pages have moved.
		mScroller.startScroll(0, 0, 0, mHeight, ANIM_TIME);
		postInvalidate();
	}

	/**
	 * 从mTouch自动卷页到翻完，用时delayMillis毫秒
	 */
	public void startAnimation(int delayMillis) {
		int dx;
		// The end point lies past the far edge so the flap leaves the page: corner mWidth ends at
		// x -mWidth, corner 0 at 2 * mWidth, and y returns to the corner's row, e.g. width 480,
		// touch (400, 700), corner (480, 800) gives dx -880 and dy 100.
		if (mCornerX > 0) {
			dx = -(int) (mWidth + mTouch.x);
		} else {
			dx = (int) (2 * mWidth - mTouch.x);
		}
		int dy = (int) (mCornerY - mTouch.y);
		animMode = MODE_CURL;
		isMovingP = true;
		mScroller.startScroll((int) mTouch.x, (int) mTouch.y, dx, dy, delayMillis);
		postInvalidate();
	}

	/**
	 * 立即结束卷页，显示第二张
	 */
	public void upTurn() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		endAnimation();
	}

	private void endAnimation() {
		animMode = MODE_NONE;
		isMovingP = false;
		isMoving = false;
		// The LogicFace flag is reset here along with the local flags whenever a turn ends.
		LogicFace.isProgressChangeZero = false;
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			// Only the curl copies Scroller values into mTouch; the slide reads the Scroller in
			// drawSlide and the bounce ignores it.
			if (animMode == MODE_CURL) {
				mTouch.x = mScroller.getCurrX();
				mTouch.y = mScroller.getCurrY();
			}
			postInvalidate();
		} else if (animMode != MODE_NONE) {
			endAnimation();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until both bitmaps are set.
		if (mCurPageBitmap == null || mNextPageBitmap == null) {
			return;
		}
		if (isMovingP && animMode != MODE_SLIDE) {
			drawCurl(canvas);
		} else if (isMoving && animMode == MODE_SLIDE) {
			drawSlide(canvas);
		} else if (BookActivity.isTurnedP || BookActivity.isTurned) {
			canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		} else {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		}
		// The book edge image is stretched over the strip between the page width and the view
		// width.
		if (mBg != null && getWidth() > mWidth) {
			mBgRect.set(mWidth, 0, getWidth(), mHeight);
			canvas.drawBitmap(mBg, null, mBgRect, null);
		}
	}

	private void drawSlide(Canvas canvas) {
		int offset = mScroller.getCurrY();
		// Next page: the old page moves up by offset while the new one rises from below, e.g.
		// offset 200 on an 800-high page puts them at -200 and 600; previous page mirrors this
		// downward.
		if (slideDirection > 0) {
			canvas.drawBitmap(mCurPageBitmap, 0, -offset, null);
			canvas.drawBitmap(mNextPageBitmap, 0, mHeight - offset, null);
		} else {
			canvas.drawBitmap(mCurPageBitmap, 0, offset, null);
			canvas.drawBitmap(mNextPageBitmap, 0, offset - mHeight, null);
		}
	}

	/**
	 * 折痕为页角与触点连线的中垂线。页角一侧露出第二张，这一块沿折痕翻过去成为第一张的背面。
	 */
	private void drawCurl(Canvas canvas) {
		float vx = mCornerX - mTouch.x;
		float vy = mCornerY - mTouch.y;
		float len = (float) Math.sqrt(vx * vx + vy * vy);
		// A corner less than one pixel from the touch gives no usable fold direction, so the flat
		// page is drawn.
		if (len < 1f) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			return;
		}
		float ux = vx / len;
		float uy = vy / len;
		// The fold line passes through the midpoint of corner and touch, perpendicular to the unit
		// vector (ux, uy) pointing to the corner.
		float mx = (mCornerX + mTouch.x) / 2;
		float my = (mCornerY + mTouch.y) / 2;
		Path lifted = cutPage(mx, my, ux, uy);

		// 未翻起的部分
		canvas.save();
		canvas.clipOutPath(lifted);
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.restore();

		// 翻起后露出的下一页，折痕处加阴影
		float shadow = 30 * LogicFace.density;
		canvas.save();
		canvas.clipPath(lifted);
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		mShadowPaint.setShader(new LinearGradient(mx, my, mx + ux * shadow, my + uy * shadow, 0x66000000, 0x00000000,
				Shader.TileMode.CLAMP));
		canvas.drawPath(lifted, mShadowPaint);
		canvas.restore();

		// 翻过来的背面：沿折痕镜像
		float a = 1 - 2 * ux * ux;
		float b = -2 * ux * uy;
		float d = 1 - 2 * uy * uy;
		mMatrixValues[0] = a;
		mMatrixValues[1] = b;
		mMatrixValues[2] = mx - (a * mx + b * my);
		mMatrixValues[3] = b;
		mMatrixValues[4] = d;
		mMatrixValues[5] = my - (b * mx + d * my);
		mMatrixValues[6] = 0;
		mMatrixValues[7] = 0;
		mMatrixValues[8] = 1;
		mMatrix.setValues(mMatrixValues);
		Path flap = new Path();
		// Mirroring the lifted region gives where the flap lands; the old page is drawn through
		// the same matrix so its back shows there in the faded paint.
		lifted.transform(mMatrix, flap);
		canvas.save();
		canvas.clipPath(flap);
		canvas.drawBitmap(mCurPageBitmap, mMatrix, mBackPaint);
		mShadowPaint.setShader(new LinearGradient(mx, my, mx - ux * shadow, my - uy * shadow, 0x44000000, 0x00000000,
				Shader.TileMode.CLAMP));
		canvas.drawPath(flap, mShadowPaint);
		canvas.restore();
	}

	/**
	 * 页面矩形在折痕页角一侧的部分((P-M)·u >= 0)
	 */
	private Path cutPage(float mx, float my, float ux, float uy) {
		// Page corners in clockwise screen order; each edge adds its start corner if on the corner
		// side and its crossing point if it crosses the fold.
		float[] xs = { 0, mWidth, mWidth, 0 };
		float[] ys = { 0, 0, mHeight, mHeight };
		Path path = new Path();
		boolean first = true;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			float si = (xs[i] - mx) * ux + (ys[i] - my) * uy;
			float sj = (xs[j] - mx) * ux + (ys[j] - my) * uy;
			if (si >= 0) {
				if (first) {
					path.moveTo(xs[i], ys[i]);
					first = false;
				} else {
					path.lineTo(xs[i], ys[i]);
				}
			}
			if ((si >= 0) != (sj >= 0)) {
				// t is where the signed distance reaches zero along the edge, e.g. si 30 and sj
				// -10 give t 0.75.
				float t = si / (si - sj);
				float px = xs[i] + t * (xs[j] - xs[i]);
				float py = ys[i] + t * (ys[j] - ys[i]);
				if (first) {
					path.moveTo(px, py);
					first = false;
				} else {
					path.lineTo(px, py);
				}
			}
		}
		path.close();
		return path;
	}

	/**
	 * 释放引用，位图由BookActivity回收
	 */
	public void clear() {
		// Stops any animation before dropping references; afterwards onDraw draws nothing, since
		// it needs both bitmaps.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		animMode = MODE_NONE;
		pagefactory = null;
		mCurPageCanvas = null;
		mNextPageCanvas = null;
		mCurPageBitmap = null;
		mNextPageBitmap = null;
		mBg = null;
		toast = null;
	}
}
