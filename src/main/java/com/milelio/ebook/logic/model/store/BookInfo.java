package com.milelio.ebook.logic.model.store;

/**
 * words_count, size and star start non-null so they can be shown before being filled. The other
 * String fields stay null until set.
 */
public class BookInfo {
	public String      id                   ;//	书籍逻辑id
	public String      name                 ;//	书名
	public String      author               ;//	作者
	public String      cover                ;//	封面URL
	public String      ecoin                ;//	价格（0为免费）
	public String      words_count          ="";//	字数
	public String      intro                ;//  书籍简介
	public String      size                 ="";//	书籍大小
	public String      star                 ="0";//	评价星数
	public String      press                ;//	出版社
	public String      press_date           ;//	出版时间
	public String      category             ;//	类别
	public String      comment_count        ;//	评论总数
	public boolean     canBuy               ;//是否能被购买
	public String      company_name         ;//供应商名称

}
