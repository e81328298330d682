package com.milelio.ebook.logic.model.share;

/**
 * 用于查询是否已关联分享账号的实体类
 *
 */
public class ShareAccount {
	//已关联，则表示分享账号的类型（1新浪微博 2 腾讯微博），否则为空
	public String type;
	//已关联，则表示昵称，否则为空
	public String nick_name;
}
