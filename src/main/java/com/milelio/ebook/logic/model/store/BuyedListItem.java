/*
 * Purchased-book entry; numbers are kept as strings except free, an int whose default of 0 marks
 * the book as paid.
 */
package com.milelio.ebook.logic.model.store;

public class BuyedListItem {
	public String book_id;
	public String name         ="";
	public String author       ="";
	public String cover        ="";
	public String ecoin        ="0";
	public String buy_date     ="";
	public String category     ;//类别
	public String display      ="1";//是否显示，1显示书籍， 2显示资源
	public int    free         ;//0收费 1免费
	public String syn_time     ="0";//上次同步阅读记录的时间，单位为秒
}
