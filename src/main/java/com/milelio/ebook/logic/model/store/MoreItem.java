package com.milelio.ebook.logic.model.store;

/**
 * All fields except id start as empty strings rather than null.
 */
public class MoreItem {
	
	public String id;
	public String sf = "";//描述
	public String bf = "";//普通
	public String link = ""; //点击后到URL地址 type为1时可为空 type为0时不能为空
	public String type = ""; //类型，0为图片网址 1为链接
}
