package com.milelio.ebook.login.renren;

import java.util.ArrayList;

/**
 * Stand-in for the SDK's WeiboParameters: request parameters kept in the order they were added.
 */
public class WeiboParameters {
	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}
}
