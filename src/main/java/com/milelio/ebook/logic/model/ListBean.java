/*
 * Builds one file-browser row from a File: its name, whether it can be read, and a size label
 * unless type is 0.
 */
package com.milelio.ebook.logic.model;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.util.Util;

import java.io.File;

public class ListBean {
	//浏览器列表
	// 文件名
	public String name = "";

	// 文件大小
	public String size = "";

	// 设备名
	public String devName = "";

	// 文件属性，为0时不计算大小
	public int type = 0;

	// 是否是可读文件
	public boolean canRead = false;

	public ListBean(File file, int _type) {

		type = _type;
		name = file.getName();
		try {
			if (file.canRead())
				canRead = true;

		} catch (Exception e) {
			e.printStackTrace();
			canRead = false;
		}
		if (_type != 0) {
			// Under 1024 bytes the size uses a localized unit, under 1 MiB it shows KB, and above
			// that MB. For example, 2621440 / 1048576 = 2.5 before Util.round.
			float len = file.length();
			if (len < 1024)
				size = "" + (int) len + LogicFace.currentActivity.getText(R.string.explorer_zj);
			else {
				if (len < 1024 * 1024)
					size = Util.round(len / 1024) + "KB";
				else
					size = Util.round(len / (1024 * 1024)) + "MB";
			}

		}

	}

}
