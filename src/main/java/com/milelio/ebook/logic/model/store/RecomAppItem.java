/*
 * Entry with an id, a url, big and small image urls and a title, all strings.
 */
package com.milelio.ebook.logic.model.store;

public class RecomAppItem {

	public String id;
	public String url;
	public String big_img_url;
	public String small_img_url;
	public String title;
}
