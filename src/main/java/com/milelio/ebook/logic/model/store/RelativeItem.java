/*
 * Book entry with only name, cover and book id, used in RelativeBookItem's lists.
 */
package com.milelio.ebook.logic.model.store;

public class RelativeItem {
	
	public String name;
	public String cover ;
	public String book_id;
}
