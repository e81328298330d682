package com.milelio.ebook.logic.model;

/**
 * Bookmark record, with progress kept both as a percent string and as an offset.
 */
public class Bookmark {
  //书籍书签数据结构
	//书籍id
	public String bookId;
	//用户添加的书签名
    public String bookMarkName;
	//书签保存时间
    public String time;
    //书签百分比进度
    public String percent;
    //书签偏移量进度
    public int startPoint;
}
