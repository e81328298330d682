/*
 * Pairs matched text with its position; keyWords is not set by the constructor.
 */
package com.milelio.ebook.logic.model;

/**
 * 搜索实体类
 */
public class SearchResultItem {
	public String content;
	public int position;
	public String keyWords;

	public SearchResultItem(String content, int position) {
		super();
		this.content = content;
		this.position = position;
	}

}
