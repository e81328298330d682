/*
 * Installs the bundled help book when it is missing, asks the bookshelf logic to open it, then
 * closes itself at once. The help text is copied from a raw resource, encoded by MyEncode.a7 and
 * written to the install path for id "0" plus FusionCode.TEMP_PNG. An existing file is left as it
 * is, so the resource is copied only until one write succeeds.
 */
package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.util.MyEncode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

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
			// Must run before loadHelpBook so the file exists when the book is opened; a recreated
			// instance skips both and only finishes.
			installHelpBook();
			BookShelfLogic.getInstance().loadHelpBook();
		}
		finish();
	}

	/**
	 * 帮助书不在安装目录（id "0"）时，从 res/raw/help 装入阅读文件；与书城书一样经 MyEncode.a7 写入
	 */
	private void installHelpBook() {
		File book = new File(LogicFace.getInstance().getInstallPathById("0") + FusionCode.TEMP_PNG);
		if (book.exists()) {
			return;
		}
		try {
			InputStream in = getResources().openRawResource(R.raw.help);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns 0 or -1, collecting the whole resource in memory before it
			// is encoded in one call.
			for (int n; (n = in.read(buf)) > 0;) {
				text.write(buf, 0, n);
			}
			in.close();
			book.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(book);
			out.write(MyEncode.a7(text.toByteArray()));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file so the exists check above does not take it as
			// installed on the next launch.
			book.delete();
		}
	}
}
