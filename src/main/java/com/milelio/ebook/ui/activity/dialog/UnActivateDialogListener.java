package com.milelio.ebook.ui.activity.dialog;

/**
 * 账号未激活dialog事件
 * 
 */
public interface UnActivateDialogListener {
	/**
	 * true 关闭，false 关闭并重发激活邮件
	 */
	public void onActivateClick(boolean exitValue);
}
