package com.google.ads;

/**
 * Stand-in for the Google (AdMob) ads SDK's AdRequest: a request object with no content, passed
 * to AdView.loadAd, which loads nothing.
 */
public class AdRequest {

	/**
	 * Stand-in for the SDK's error codes; only the type is named by the code.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	public AdRequest() {
	}
}
