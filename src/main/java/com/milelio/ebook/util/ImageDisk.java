/*
 * Checks for cached cover images in three places and decodes them into bitmaps: the store-cover
 * folder on external storage, the app's private cover folder, and any caller-given path. The
 * store-cover folder can be emptied as a whole. getIntance returns disk_instance only when that
 * field is set; otherwise it builds a new instance.
 */
package com.milelio.ebook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.database.FileHelper;

import java.io.File;

/**
 * 图片硬盘缓存
 */
public class ImageDisk {
	private static ImageDisk disk_instance;

	private ImageDisk() {

	}

	public static ImageDisk getIntance() {
		if (disk_instance == null) {
			return new ImageDisk();
		}
		return disk_instance;
	}

	public boolean contains(String md5_name) {
		File f = new File(FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH + md5_name);
		return FileHelper.isFileExist(f);
	}

	public boolean containsShelfCover(String md5_name) {
		File f = new File("/data/data/com.milelio.ebook/cover/" + md5_name);
		return FileHelper.isFileExist(f);
	}

	public boolean containsInstallCover(String path) {
		File f = new File(path);
		return FileHelper.isFileExist(f);
	}

	public Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public void clearCacheFold() {
		FileHelper.delAllFile(FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH);
	}
}
