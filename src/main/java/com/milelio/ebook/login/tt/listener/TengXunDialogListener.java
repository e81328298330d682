/*
 * Defines three page-processing status codes, alongside callbacks for when loading a URL starts,
 * begins and finishes, and for when it fails with an error code.
 */
package com.milelio.ebook.login.tt.listener;

public interface TengXunDialogListener {

	//页面未处理
	public static final int UNPROCCESS = 0;
	
	//页面处理完毕
	public static final int PROCCESSED = 1;
	
	//页面处理中
	public static final int DIALOG_PROCCESS = 2;
	
	public boolean onPageStart(String url);
	
	public int onPageBegin(String url);
	
	public void onPageFinished(String url);

	public void onReceivedError(int errorCode, String description, String failingUrl);

}
