/*
 * Pairs a url with tag text; both stay null until assigned.
 */
package com.milelio.ebook.logic.model.store;

public class SearchTagItem {
	
	public String url; //点击后到的链接
	public String tag; //描述
}
