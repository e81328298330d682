/*
 * Timeout and connection-error callbacks; ConnectionTask passes its request id as the result.
 */
package com.milelio.ebook.service.http;

public interface IStatusListener {
	
	public void onTimeOut(int code, String result);
	
	public void onConnError(int code, String result);
}
