package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;

import com.milelio.ebook.logic.bookshelf.BookShelfLogic;

/**
 * 帮助：全屏打开内置的帮助书（id "0"），本界面随即关闭。
 * 首次启动时由 HomeActivity 打开，设置页的帮助一栏也打开它。
 * 
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 进度框、阅读界面和失败提示都挂在 LogicFace.currentActivity（打开帮助的界面）上，
		// 所以本界面不设为当前界面
		if (savedInstanceState == null) {
			BookShelfLogic.getInstance().loadHelpBook();
		}
		finish();
	}
}
