/*
 * Detail-page ad entry whose key is read according to type.
 */
package com.milelio.ebook.logic.model.store;

public class DetailAdItem {
	
	public String type;//类型，0为书籍，1为链接
	public String key;//	值。type为0时表示书籍逻辑id。type为1时表示点击后到URL地址
}
