/*
 * Holds an access token and its expiry string read from a Bundle; missing keys replace the empty
 * defaults with null.
 */
package com.milelio.ebook.login.renren;

import android.os.Bundle;

/**
 * 
 * 登录后的Token，含有Token和Token的过期时间
 * 
 */
public class Token {

	private String access_token = "";
	private String expires_in = "";

	public Token(Bundle bundle) {
		access_token = bundle.getString(Renren.TOKEN);
		expires_in = bundle.getString(Renren.EXPIRES);
	}

	public Token() {
	}

	public String getToken() {
		return access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}
}
