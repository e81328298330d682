/*
 * Tracks which folder the import browser shows, as a stack of folder names below the
 * external-storage root. forward pushes a name, back pops one, release clears the stack, and
 * getPath joins root and names. Because there is a single shared instance, the position survives
 * as long as the process.
 */
package com.milelio.ebook.logic.bookshelf;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入浏览器的目录栈。根目录是 SD 卡；根目录的路径以 "/" 结尾，下级目录的路径不以 "/" 结尾。
 */
public class ActionManager {
	private static ActionManager instance;

	private String root;
	private List<String> names = new ArrayList<String>();

	private ActionManager() {
		// The root is normalized to end in "/" so the first name can be appended directly.
		root = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!root.endsWith("/"))
			root += "/";
	}

	public static ActionManager getInstance() {
		if (instance == null) {
			instance = new ActionManager();
		}
		return instance;
	}

	/**
	 * 进入下一级目录
	 */
	public void forward(String name) {
		names.add(name);
	}

	/**
	 * 回到上一级目录
	 */
	public void back() {
		// At the root, back does nothing, so the depth never goes negative.
		if (names.size() > 0)
			names.remove(names.size() - 1);
	}

	/**
	 * 当前深度，0 为根目录
	 */
	public int getIndex() {
		return names.size();
	}

	public String getPath() {
		// With root "/sdcard/" and names [a, b] this returns "/sdcard/a/b"; at depth 0 it returns
		// the root itself, trailing slash included.
		StringBuffer path = new StringBuffer(root);
		for (int i = 0; i < names.size(); i++) {
			if (i > 0)
				path.append("/");
			path.append(names.get(i));
		}
		return path.toString();
	}

	/**
	 * 回到根目录
	 */
	public void release() {
		names.clear();
	}
}
