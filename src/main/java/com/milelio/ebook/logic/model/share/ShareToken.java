package com.milelio.ebook.logic.model.share;

//第三方账号授权回调结果
public class ShareToken {
	//类型 0 新浪微博 1 腾讯微博
	public String type;
	//昵称
	public String nick_name;
	//token
	public String access_token;
	//openid
	public String open_id;
}
