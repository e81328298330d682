/*
 * Builds the reading screen's top and bottom menu bars inside the activity's layout and moves the
 * activity's progress slider into the bottom bar. The bars and one optional setting bar slide in
 * and out by their own height. Hiding happens in two steps: the slide starts at once and a delayed
 * runnable finishes it, with isMenuHiding and isBarHiding tracking each part and isHiding true
 * while either runs. showSettingBar must put a bar in place before initFontSize,
 * initBgColorSettings or initBrightness, because they look up their views in that bar.
 */
package com.milelio.ebook.ui.outermenu;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.model.Chapter;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.util.Util;

import java.util.List;

/**
 * 阅读页的外层菜单：顶栏(返回、章节名)和底栏(进度条、八个功能按钮)，以及底栏上方的设置条
 * (字号、背景色、亮度)。按钮的触摸交给BookActivity处理，亮度条由这里处理。
 */
public class OuterMenu {
	/** 显示和隐藏菜单的动画时间 */
	private static final int MENU_ANIM_TIME = 200;
	/** 设置条的动画时间，须短于BookActivity隐藏菜单前等待的200毫秒 */
	private static final int BAR_ANIM_TIME = 150;
	/** 亮度下限，避免屏幕全黑 */
	private static final int MIN_BRIGHTNESS = 10;

	/**
	 * Static, so it is shared by every OuterMenu; the constructor and the back button reset it.
	 */
	public static boolean isOuterMenuShow;
	public boolean isSettingBarShow;
	/** 菜单或设置条正在隐藏 */
	public boolean isHiding;
	/** 当前位置的章节名，没有章节时为书名 */
	public String chapterName = "";

	public View linearLayout_settingTop;
	public View linearLayout_settingBottom;
	public TextView textView_chapterName;
	public ViewGroup relativeLayout_settingContainer;
	public ImageButton button_fontsize, button_colorbg, button_brightness, button_lightmode, button_chapter,
			button_bookmark, button_search, button_readmode;
	public ImageButton button_font_s, button_font_b;
	public ImageButton button_color1, button_color2, button_color3, button_color4, button_color5, button_color6,
			button_color7, button_color8;

	private BookActivity activity;
	private View settingBar;
	private boolean isMenuHiding;
	private boolean isBarHiding;
	private Handler handler = new Handler();

	private Runnable menuHidden = new Runnable() {
		public void run() {
			linearLayout_settingTop.clearAnimation();
			linearLayout_settingBottom.clearAnimation();
			linearLayout_settingTop.setVisibility(View.GONE);
			linearLayout_settingBottom.setVisibility(View.GONE);
			isMenuHiding = false;
			// isHiding stays true if a setting bar is still sliding out.
			isHiding = isBarHiding;
			isOuterMenuShow = false;
		}
	};

	private Runnable barHidden = new Runnable() {
		public void run() {
			removeSettingBar();
		}
	};

	public OuterMenu(BookActivity activity) {
		this.activity = activity;
		isOuterMenuShow = false;
		LayoutInflater inflater = activity.getLayoutInflater();
		RelativeLayout root = activity.bookLayout;

		// Inflating against root without attaching gives RelativeLayout.LayoutParams, which the
		// next lines cast and give alignment rules before addView.
		linearLayout_settingTop = inflater.inflate(R.layout.outer_menu_top, root, false);
		((RelativeLayout.LayoutParams) linearLayout_settingTop.getLayoutParams())
				.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		linearLayout_settingBottom = inflater.inflate(R.layout.outer_menu_bottom, root, false);
		((RelativeLayout.LayoutParams) linearLayout_settingBottom.getLayoutParams())
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		linearLayout_settingTop.setVisibility(View.GONE);
		linearLayout_settingBottom.setVisibility(View.GONE);
		root.addView(linearLayout_settingTop);
		root.addView(linearLayout_settingBottom);
		// Touches on both bars go to the activity, as do touches on every button found through
		// findButton.
		linearLayout_settingTop.setOnTouchListener(activity);
		linearLayout_settingBottom.setOnTouchListener(activity);

		textView_chapterName = (TextView) linearLayout_settingTop.findViewById(R.id.textView_chapterName);
		relativeLayout_settingContainer = (ViewGroup) linearLayout_settingBottom
				.findViewById(R.id.relativeLayout_settingContainer);

		// 进度条随底栏显示
		if (activity.mySeekBar.getParent() != null) {
			((ViewGroup) activity.mySeekBar.getParent()).removeView(activity.mySeekBar);
		}
		((ViewGroup) linearLayout_settingBottom.findViewById(R.id.frameLayout_seekbar)).addView(activity.mySeekBar,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));

		button_fontsize = findButton(linearLayout_settingBottom, R.id.imageButton_fontsize);
		button_colorbg = findButton(linearLayout_settingBottom, R.id.imageButton_colorbg);
		button_brightness = findButton(linearLayout_settingBottom, R.id.imageButton_brightness);
		button_lightmode = findButton(linearLayout_settingBottom, R.id.imageButton_lightmode);
		button_chapter = findButton(linearLayout_settingBottom, R.id.imageButton_chapter);
		button_bookmark = findButton(linearLayout_settingBottom, R.id.imageButton_bookmark);
		button_search = findButton(linearLayout_settingBottom, R.id.imageButton_search);
		button_readmode = findButton(linearLayout_settingBottom, R.id.imageButton_readmode);

		// 返回按钮：关闭菜单并退出阅读
		linearLayout_settingTop.findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared here because the activity finishes without running
				// hideOuterMenu.
				isOuterMenuShow = false;
				LogicFace.isFromBook = true;
				FusionCode.nav = null;
				OuterMenu.this.activity.finish();
			}
		});
	}

	private ImageButton findButton(View parent, int id) {
		ImageButton button = (ImageButton) parent.findViewById(id);
		button.setOnTouchListener(activity);
		return button;
	}

	public void showOuterMenu() {
		// A second call while the menu is shown does nothing; a call during a hide is also
		// ignored, because isOuterMenuShow stays true until menuHidden runs.
		if (isOuterMenuShow) {
			return;
		}
		isOuterMenuShow = true;
		// The chapter name is recomputed on each show, so it follows the current page.
		setCurrentChapterName();
		linearLayout_settingTop.setVisibility(View.VISIBLE);
		linearLayout_settingBottom.setVisibility(View.VISIBLE);
		// The top bar slides down from one own height above its place, and the bottom bar slides
		// up from one own height below.
		linearLayout_settingTop.startAnimation(slide(-1f, 0f, MENU_ANIM_TIME));
		linearLayout_settingBottom.startAnimation(slide(1f, 0f, MENU_ANIM_TIME));
	}

	/**
	 * 同时收起设置条，动画结束后isOuterMenuShow才为false
	 */
	public void hideOuterMenu() {
		if (!isOuterMenuShow || isMenuHiding) {
			return;
		}
		if (isSettingBarShow) {
			// A pending barHidden is removed and the bar is dropped at once, so the delayed
			// runnable cannot later clear a bar shown after this.
			handler.removeCallbacks(barHidden);
			removeSettingBar();
		}
		isMenuHiding = true;
		isHiding = true;
		linearLayout_settingTop.startAnimation(slide(0f, -1f, MENU_ANIM_TIME));
		linearLayout_settingBottom.startAnimation(slide(0f, 1f, MENU_ANIM_TIME));
		// menuHidden runs when the 200 ms slide ends; because the animation has no fill-after, the
		// bars would jump back if they were not made GONE then.
		handler.postDelayed(menuHidden, MENU_ANIM_TIME);
	}

	/**
	 * 已有设置条时只收起它并返回false；否则显示bar并返回true
	 */
	public boolean showSettingBar(View bar) {
		if (isSettingBarShow) {
			// Calling again while a bar is shown only hides that bar, whatever bar is passed, and
			// false reports that nothing new was shown.
			if (!isBarHiding) {
				hideSettingBar();
			}
			return false;
		}
		settingBar = bar;
		// The container holds at most one setting bar, so any leftover child is cleared before
		// adding.
		relativeLayout_settingContainer.removeAllViews();
		relativeLayout_settingContainer.addView(bar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		bar.setOnTouchListener(activity);
		bar.startAnimation(slide(1f, 0f, BAR_ANIM_TIME));
		isSettingBarShow = true;
		return true;
	}

	public void hideSettingBar() {
		if (!isSettingBarShow || isBarHiding) {
			return;
		}
		isBarHiding = true;
		// isHiding stays true from now until removeSettingBar runs, or until menuHidden runs if
		// the menu is also hiding.
		isHiding = true;
		settingBar.startAnimation(slide(0f, 1f, BAR_ANIM_TIME));
		handler.postDelayed(barHidden, BAR_ANIM_TIME);
	}

	private void removeSettingBar() {
		// 先结束动画，否则被移除的设置条会作为消失中的子视图继续绘制
		if (settingBar != null) {
			settingBar.clearAnimation();
		}
		relativeLayout_settingContainer.removeAllViews();
		settingBar = null;
		isSettingBarShow = false;
		isBarHiding = false;
		// isHiding stays true if the menu bars are still sliding out.
		isHiding = isMenuHiding;
	}

	private Animation slide(float fromY, float toY, int duration) {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(duration);
		// Without fill-after, the view snaps back to its layout position when the animation ends,
		// so hides rely on the delayed runnables to remove or hide it at that moment.
		animation.setFillAfter(false);
		return animation;
	}

	public void initFontSize() {
		// Requires showSettingBar to have placed the font bar first; settingBar is null otherwise.
		button_font_s = findButton(settingBar, R.id.imageButton_sun_s);
		button_font_b = findButton(settingBar, R.id.imageButton_sun_b);
	}

	public void initBgColorSettings() {
		button_color1 = initColorButton(R.id.imageButton_color1, R.drawable.color1);
		button_color2 = initColorButton(R.id.imageButton_color2, R.drawable.color2);
		button_color3 = initColorButton(R.id.imageButton_color3, R.drawable.color3);
		button_color4 = initColorButton(R.id.imageButton_color4, R.drawable.color4);
		button_color5 = initColorButton(R.id.imageButton_color5, R.drawable.color5);
		button_color6 = initColorButton(R.id.imageButton_color6, R.drawable.color6);
		button_color7 = initColorButton(R.id.imageButton_color7, R.drawable.color7);
		button_color8 = initColorButton(R.id.imageButton_color8, R.drawable.color8);
	}

	/**
	 * Each colour button gets its swatch drawable as background and the activity as touch
	 * listener.
	 */
	private ImageButton initColorButton(int id, int drawable) {
		ImageButton button = findButton(settingBar, id);
		button.setBackgroundResource(drawable);
		return button;
	}

	/**
	 * 亮度条：日间和夜间各存一个亮度(0~255)，拖动时即时生效，松开时保存设置
	 */
	public void initBrightness() {
		SeekBar seekBar = (SeekBar) settingBar.findViewById(R.id.seekBar_brightness);
		seekBar.setMax(255);
		SettingNode node = SettingManager.getInstance().settingNode;
		// Mode 0 uses the day brightness and any other mode the night one; the same choice decides
		// where changes are stored.
		seekBar.setProgress(node.mode == 0 ? node.brightnessOfLight : node.brightnessOfNight);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are applied; programmatic progress changes are ignored.
				if (!fromUser) {
					return;
				}
				if (progress < MIN_BRIGHTNESS) {
					// For example, dragging to 3 stores and applies 10, while the bar itself still
					// shows 3.
					progress = MIN_BRIGHTNESS;
				}
				SettingNode node = SettingManager.getInstance().settingNode;
				if (node.mode == 0) {
					node.brightnessOfLight = progress;
				} else {
					node.brightnessOfNight = progress;
				}
				Util.setBrightnessChangeMode(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Settings are saved once per drag, when the finger lifts, not on every change.
				SettingManager.getInstance().updateSettings();
			}
		});
	}

	/**
	 * 取最后一个起点不超过当前页起点的章节；每次重新读chapterList，打开目录时它会被换掉
	 */
	public void getChapterName() {
		List<Chapter> list = BookChapterDBHelper.getInstance().chapterList;
		String name = null;
		int bestStart = -1;
		if (list != null && activity.pagefactory != null) {
			int begin = activity.pagefactory.m_mbBufBegin;
			for (int i = 0; i < list.size(); i++) {
				Chapter chapter = list.get(i);
				// Chooses the largest start at or before the page start, so list order does not
				// matter: with starts 0, 500 and 1200 and a page beginning at 800, the chapter
				// starting at 500 wins. The >= lets a later chapter with an equal start replace an
				// earlier one.
				if (chapter.startPoint <= begin && chapter.startPoint >= bestStart) {
					bestStart = chapter.startPoint;
					name = chapter.chapterName;
				}
			}
		}
		if (name == null) {
			// Before the first chapter, or with no chapter list, the book name is shown, or an
			// empty string if there is none.
			name = (activity.pagefactory != null && activity.pagefactory.bookName != null) ? activity.pagefactory.bookName : "";
		}
		chapterName = name;
	}

	public void setCurrentChapterName() {
		getChapterName();
		textView_chapterName.setText(chapterName);
	}

	public void recycle() {
		// Pending hide runnables are removed so they do not touch the views after recycling.
		handler.removeCallbacks(menuHidden);
		handler.removeCallbacks(barHidden);
		if (relativeLayout_settingContainer != null) {
			relativeLayout_settingContainer.removeAllViews();
		}
		settingBar = null;
		activity = null;
	}
}
