/*
 * A custom-drawn reading progress slider whose thumb position is a fraction from 0 to 1, set
 * either from a 1 to 30 point scale or from the touch x. The owner forwards touch events to
 * doTouchEvent, which moves the thumb on every event and shows a percentage above it while
 * dragging. On release it sends message 331 with the fraction to the registered handler. Drawing
 * and touch mapping both leave half a thumb width at each end, so the thumb centre matches the
 * finger.
 */
package com.milelio.ebook.ui.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.milelio.ebook.logic.LogicFace;

/**
 * 阅读进度条。滑块位置为全书的百分比，拖动松开后向注册的handler发送331(Float 0~1)。
 */
public class MySeekBar extends View {
	/**
	 * 当前页的百分比文字，由BookPageFactory写入，页脚和同步提示中显示
	 */
	public static String currentPercent = "0.0%";
	/** 滑块 */
	public Bitmap pointBitmap;
	/** 滑轨 */
	public Bitmap controlBarBitmap;

	private Handler handler;
	/** 滑块位置 0~1 */
	private float progress = 0f;
	private boolean isDragging = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect barRect = new Rect();

	public MySeekBar(Context context) {
		super(context);
		init();
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * LogicFace.density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public void setTextColor(int color) {
		paint.setColor(color);
	}

	/**
	 * 进度点1~30，每点为全书的1/30
	 */
	public void changeProgress(Integer point) {
		// Point 1 maps to 0 and point 30 to 1, giving 29 equal steps; for example, point 15 gives
		// 14/29, about 0.483.
		progress = (point - 1) / 29f;
		invalidate();
	}

	/**
	 * 拖动时滑块跟随手指，松开时按滑块位置跳转
	 */
	public void doTouchEvent(MotionEvent e) {
		// The thumb follows x on every action, including cancel, but only ACTION_UP sends the jump
		// message.
		progress = xToProgress(e.getX());
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			isDragging = true;
			break;
		case MotionEvent.ACTION_UP:
			isDragging = false;
			if (handler != null) {
				// The fraction travels as a Float in obj, so the receiver reads a value from 0 to
				// 1.
				handler.sendMessage(handler.obtainMessage(331, Float.valueOf(progress)));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		invalidate();
	}

	private int getPointWidth() {
		return pointBitmap != null ? pointBitmap.getWidth() : 0;
	}

	private float xToProgress(float x) {
		int pointW = getPointWidth();
		// The usable track is the width less padding and one thumb width. For example, width 330,
		// no padding and a 30-pixel thumb give a track of 300, and x 165 maps to (165 - 15) / 300
		// = 0.5.
		float track = getWidth() - getPaddingLeft() - getPaddingRight() - pointW;
		// A view not yet laid out, or narrower than the thumb, maps every touch to 0 instead of
		// dividing by zero or a negative width.
		if (track <= 0) {
			return 0f;
		}
		float p = (x - getPaddingLeft() - pointW / 2f) / track;
		if (p < 0f) {
			p = 0f;
		} else if (p > 1f) {
			p = 1f;
		}
		return p;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度未指定时取滑块高度(至少30dp)，避免wrap_content占满父布局
		int height = (int) (30 * LogicFace.density);
		// A thumb taller than 30dp raises the wanted height, and resolveSize still keeps it within
		// an exact or at-most spec.
		if (pointBitmap != null && pointBitmap.getHeight() > height) {
			height = pointBitmap.getHeight();
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pointW = getPointWidth();
		int left = getPaddingLeft() + pointW / 2;
		// left and right are the limits for the thumb centre, the same span xToProgress divides
		// by, so the drawn thumb sits under the finger that placed it.
		int right = getWidth() - getPaddingRight() - pointW / 2;
		int centerY = getHeight() / 2;
		if (controlBarBitmap != null) {
			int barH = controlBarBitmap.getHeight();
			// The track bitmap is stretched horizontally between the thumb centre limits and
			// centred vertically.
			barRect.set(left, centerY - barH / 2, right, centerY - barH / 2 + barH);
			canvas.drawBitmap(controlBarBitmap, null, barRect, null);
		}
		float pointX = left + (right - left) * progress;
		if (pointBitmap != null) {
			canvas.drawBitmap(pointBitmap, pointX - pointW / 2f, centerY - pointBitmap.getHeight() / 2f, null);
		}
		// 拖动时在滑块上方显示将要跳到的百分比
		if (isDragging) {
			// For example, progress 0.25 prints as 25.0%.
			String text = String.format("%.1f%%", progress * 100);
			float textY = centerY - (pointBitmap != null ? pointBitmap.getHeight() / 2f : 0) - 2 * LogicFace.density;
			// The baseline is clamped to the text size so the label is not cut off at the top of
			// the view.
			if (textY < paint.getTextSize()) {
				textY = paint.getTextSize();
			}
			canvas.drawText(text, pointX, textY, paint);
		}
	}

	public void recycle() {
		// Clearing the handler first means a touch after recycling sends nothing, and onDraw skips
		// the nulled bitmaps.
		handler = null;
		if (pointBitmap != null && !pointBitmap.isRecycled()) {
			pointBitmap.recycle();
		}
		pointBitmap = null;
		if (controlBarBitmap != null && !controlBarBitmap.isRecycled()) {
			controlBarBitmap.recycle();
		}
		controlBarBitmap = null;
	}
}
