/*
 * Book list entry; every field except book_id and online_status starts as "" or "0", so fields
 * left unfilled are not null.
 */
package com.milelio.ebook.logic.model.store;

public class BookListItem {
	public String book_id;
	public String name         ="";
	public String author       ="";
	public String cover        ="";
	public String ecoin        ="0";
	public String star         ="0";
	public String online_status;
	public String comment_count="0";

	public BookListItem() {
		star = "0";
	}
}
