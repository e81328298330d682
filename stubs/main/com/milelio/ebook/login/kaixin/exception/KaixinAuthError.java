package com.milelio.ebook.login.kaixin.exception;

/**
 * Stand-in for the Kaixin SDK's KaixinAuthError, the error every authorization listener here
 * receives: an error code, its description and the page that failed.
 */
public class KaixinAuthError extends Exception {
	private String mError;
	private String mFailingUrl;

	public KaixinAuthError(String error, String description, String failingUrl) {
		super(description);
		mError = error;
		mFailingUrl = failingUrl;
	}
}
