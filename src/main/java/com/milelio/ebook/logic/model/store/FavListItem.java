/*
 * Favorites list entry, usually filled from a FavInfo through init.
 */
package com.milelio.ebook.logic.model.store;

import com.milelio.ebook.logic.user.FavInfo;

public class FavListItem {
	public String book_id;
	public String name         ="";
	public String author       ="";
	public String cover        ="";
	public String price        ="";
	public String collect_date ="";
	public String memo         ; //描述
	public String status       ;
	
	/**
	 * fav must be non-null; status is not copied and keeps its prior value, and a null field in
	 * fav replaces the "" default with null.
	 */
	public void init(FavInfo fav){
		book_id = fav.book_id;
		name = fav.name ;
		author =  fav.author ;
		cover =  fav.cover ;
		price =  fav.price ;
		collect_date =  fav.collect_date ;
		memo  = fav.memo;
	}
}
