package com.milelio.ebook.ui.activity.dialog;

/**
 * 换账号dialog事件
 * 
 */
public interface AccountDialogListener {
	/**
	 * 查看
	 */
	public void onLookClick();
	/**
	 * 更换邮箱
	 */
	public void onExitClick();
}
