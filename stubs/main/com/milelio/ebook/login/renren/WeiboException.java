package com.milelio.ebook.login.renren;

/**
 * Stand-in for the SDK's WeiboException, thrown when an API request fails.
 */
public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
