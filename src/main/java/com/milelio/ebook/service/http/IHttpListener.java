/*
 * Callbacks a download target receives: start, progress, success, error, cancellation and pause.
 */
package com.milelio.ebook.service.http;

public interface IHttpListener {
	
	void startDownloadCallback();
	
	void successDownloadCallback();
	
	void onProgressChanged(long getLength, long totalLength);
	
	void onError(int responseCode, String ex);
	
	void canceledCallback();
	
	void pausedCallback();

}
