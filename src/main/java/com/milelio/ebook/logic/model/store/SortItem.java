/*
 * Category entry with a parent id; every field defaults to "" rather than null.
 */
package com.milelio.ebook.logic.model.store;

public class SortItem {
	public String parentId = "";
	public String id = "";
	public String name = "";
	public String icon = "";
	public String flag = "";//类型 0 按原版本解析 1 只解析name和flag字段
}
