/*
 * Holds one file range as three strings: start, end and leng.
 */
package com.milelio.ebook.logic.model;

/**
 * 文件断点类
 */
public class UploadFragment {
	public String start;
	public String end;
	public String leng;
}
