/*
 * Book comment; star defaults to "0" and user_name to "", while the other fields start as null.
 */
package com.milelio.ebook.logic.model.store;

public class CommentItem {
	public String      user_id        ;//	用户id
	public String      content        ;//	评论内容
	public String      sendtime       ;//	评论时间
	public String      user_name      ="";//	用户呢称(没有昵称则使用"我)
	public String      star           ="0";//	用户评价星数（取值范围为0 – 5）
	public String      title          ;//标题
	public String      nickname       ;//昵称
}
