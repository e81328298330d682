/*
 * Page-loading callbacks for a web dialog, plus three integer status codes named for unprocessed,
 * processed and dialog-handled states.
 */
package com.milelio.ebook.login.kaixin.listener;

public interface KaixinDialogListener {
	public static int UNPROCCESS = 0;
	public static int PROCCESSED = 1;
	public static int DIALOG_PROCCESS = 2;

	public int onPageBegin(String url);

	public boolean onPageStart(String url);

	public void onPageFinished(String url);

	public void onReceivedError(int errorCode, String description, String failingUrl);
}
