/*
 * Shows one image file full screen. One finger pans and two fingers pinch-zoom, by editing a
 * Matrix applied to the ImageView. Each gesture starts from savedMatrix, a copy taken when the
 * first finger or the second finger goes down, and every move rebuilds matrix from that copy, so
 * changes do not add up from event to event. After the first layout with a non-zero size, the
 * image is scaled to fit and centred. The bitmap is recycled in onDestroy.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.util.Util;

/**
 * 书中图片的全屏查看。extra "path"为图片文件的路径；单指拖动，双指缩放。
 */
public class ImageTouchActivity extends Activity implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ImageView imageView;
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * The finger spacing at the moment the second finger went down; each zoom step divides the
	 * current spacing by it.
	 */
	private float oldDist = 1f;
	private int mode = NONE;
	private boolean isFitted;
	/** 返回阅读页时保持阅读亮度 */
	private boolean isBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_touch);
		imageView = (ImageView) findViewById(R.id.imageView_touch);
		String path = getIntent().getStringExtra("path");
		try {
			// decodeFile returns null for a missing or undecodable file, and an OutOfMemoryError
			// also leaves bitmap null. Both cases end in finish below.
			bitmap = BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		if (bitmap == null) {
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);
		// The identity matrix is shown until fitCenter runs after layout.
		imageView.setImageMatrix(matrix);
		imageView.setOnTouchListener(this);
		// 布局完成后按屏幕大小居中缩放
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// isFitted stops later layout passes from refitting the image, which would throw
				// away the user's pan and zoom.
				if (!isFitted && right - left > 0 && bottom - top > 0) {
					isFitted = true;
					fitCenter(right - left, bottom - top);
				}
			}
		});
	}

	private void fitCenter(int width, int height) {
		// For example, a 1080x1920 view and a 540x1200 bitmap give scales of 2.0 and 1.6. The
		// smaller, 1.6, makes the image 864x1920, so it is shifted right by (1080-864)/2 = 108 and
		// down by 0.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
		imageView.setImageMatrix(matrix);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		isBack = false;
		Util.setBrightnessInBookpage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isBack)
			Util.setBrightnessOutOfBookpage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isBack)
			Util.setBrightnessOutOfBookpage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBack = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A spacing of 10 pixels or less is too small a base for the ratio, so zoom is not
			// entered, and mode stays DRAG from the first finger.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// For example, fingers that were 200 pixels apart and are now 300 give a scale
					// of 1.5, centred on the first midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture. The remaining finger does not pan again
			// until a new ACTION_DOWN.
			mode = NONE;
			break;
		}
		imageView.setImageMatrix(matrix);
		// Returning true keeps the rest of the gesture's events coming to this listener.
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageView != null) {
			// The view lets go of the bitmap before it is recycled, so it never draws a recycled
			// bitmap.
			imageView.setImageBitmap(null);
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}
}
