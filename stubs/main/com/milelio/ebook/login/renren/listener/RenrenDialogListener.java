package com.milelio.ebook.login.renren.listener;

/**
 * Stand-in for the Renren SDK's authorization page callbacks (same shape as KaixinDialogListener).
 */
public interface RenrenDialogListener {
	public static int UNPROCCESS = 0;
	public static int PROCCESSED = 1;
	public static int DIALOG_PROCCESS = 2;

	public int onPageBegin(String url);

	public boolean onPageStart(String url);

	public void onPageFinished(String url);

	public void onReceivedError(int errorCode, String description, String failingUrl);
}
