package com.milelio.ebook.logic.user;

/**
 * 保存的登录信息
 * 
 */
public class UserInfo {
	/**
	 * 邮箱（用户名）
	 */
	public String name;
	public String pwd;
	/**
	 * 账号来源：0 本站账号，1 新浪微博，2 腾讯微博，3 人人网，4 开心网
	 */
	public int from;
	/**
	 * 第三方账号资料，from 为 0 时为空
	 */
	public ThirdPartyInfo exts;
}
