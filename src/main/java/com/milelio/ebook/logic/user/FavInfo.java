/*
 * Holds one table_fav row as strings, without its user_id.
 */
package com.milelio.ebook.logic.user;

public class FavInfo {
	public String book_id;
	public String name;
	public String author;
	public String cover;
	public String price;
	public String memo;
	public String collect_date;
}
