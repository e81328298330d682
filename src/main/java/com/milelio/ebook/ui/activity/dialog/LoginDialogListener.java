package com.milelio.ebook.ui.activity.dialog;

/**
 * 登录dialog事件
 * 
 */
public interface LoginDialogListener {
	/**
	 * 登录，校验通过时由监听者置 FusionCode.isClickLogin 并关闭对话框
	 */
	public void onLoginClick(String name, String pwd);
	/**
	 * 注册
	 */
	public void onRegistClick();
}
