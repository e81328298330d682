/*
 * Holds an image used on a page, its loaded bitmap and line span.
 */
package com.milelio.ebook.logic.model;

import android.graphics.Bitmap;

/**
 * 动态图片实体
 * 
 */
public class PageBitmapBean {
	public String filePath;
	public Bitmap bitmap;
	public int lines; // 图片占的行数

	// 横纵比例
	public int x;
	public int y;
}
