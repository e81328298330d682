/*
 * Links a user id to a book id for one hidden book.
 */
package com.milelio.ebook.logic.model.product;

/**
 * 用于隐藏书籍的实体类
 *
 */
public class HidedBookItem {
	
	public String user_id;
	public String book_id;
	
}
