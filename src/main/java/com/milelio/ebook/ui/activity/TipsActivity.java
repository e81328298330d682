/*
 * Shows a tips overlay that slides up from one screen height below and slides back down when
 * dismissed. A Handler plays the tip image's frame animation after 200 ms and wires the click
 * listeners after 1000 ms, so taps during the entry are ignored. isBack marks that dismissal has
 * begun. It blocks a second exit and stops onPause and onStop from restoring the out-of-book
 * brightness while leaving. onResume applies the book-page brightness each time the overlay comes
 * to the front.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.util.Util;

public class TipsActivity extends Activity implements View.OnClickListener {

	private RelativeLayout relativeLayout_tips;
	private ImageView imageView_tips;
	private AnimationDrawable draw = null;
	/**
	 * True once back() has started the exit animation.
	 */
	private boolean isBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips);
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		// Reset so a resumed overlay can be dismissed again.
		isBack = false;
		Util.setBrightnessInBookpage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped once back() has run, so brightness is only restored when the overlay is left
		// some other way.
		if (!isBack) {
			Util.setBrightnessOutOfBookpage();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isBack) {
			Util.setBrightnessOutOfBookpage();
		}
	}

	private void initView() {
		// 设置界面组件
		relativeLayout_tips = (RelativeLayout) findViewById(R.id.relative_tips);
		imageView_tips = (ImageView) findViewById(R.id.imageView_tips);
		// 延迟更新Gif图片
		tipsHandler.sendEmptyMessageDelayed(0, 200);
		// 组件进场动画
		TranslateAnimation ta = new TranslateAnimation(0, 0,
				LogicFace.screenHeight, 0);
		// Starts one screen height lower and reaches its place in 300 ms; setFillBefore applies
		// that start offset before the first frame.
		ta.setDuration(300);
		ta.setFillBefore(true);
		relativeLayout_tips.setAnimation(ta);
		// 延迟设置点击提示组件
		relativeLayout_tips = (RelativeLayout) findViewById(R.id.relative_tips);
		imageView_tips = (ImageView) findViewById(R.id.imageView_tips);
		// Message 1 turns on tap-to-dismiss only after the entry animation is well over.
		tipsHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A second back press during the exit animation reaches super, which finishes at once.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isBack) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void back() {
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
				LogicFace.screenHeight);
		ta.setDuration(300);
		ta.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
		// Keeps the layout off-screen after the slide until finish() runs in onAnimationEnd.
		ta.setFillAfter(true);
		relativeLayout_tips.startAnimation(ta);
		isBack = true;
		LogicFace.getInstance().startTipsTimer();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_tips:
		case R.id.imageView_tips:
			if (!isBack) {
				back();
			}
			break;
		default:
			break;
		}
	}

	private Handler tipsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The image's drawable must be an AnimationDrawable or this cast throws. Stopping
				// before start makes the animation restart from its first frame.
				draw = (AnimationDrawable) imageView_tips.getDrawable();
				if (draw.isRunning()) {
					draw.stop();
				} else {
					draw.stop();
					draw.start();
				}
				break;
			case 1:
				relativeLayout_tips.setOnClickListener(TipsActivity.this);
				imageView_tips.setOnClickListener(TipsActivity.this);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both branches stop the animation; the reference is then cleared.
		if (draw != null) {
			if (draw.isRunning()) {
				draw.stop();
			} else {
				draw.stop();
			}
			draw = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
