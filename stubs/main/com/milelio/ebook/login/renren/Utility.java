package com.milelio.ebook.login.renren;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in for the SDK's Utility. No platform account can be reached from here: openUrl fails
 * with a WeiboException, and there are no platform cookies to clear.
 */
public class Utility {

	public static String openUrl(Context context, String url, String method, WeiboParameters params)
			throws WeiboException {
		throw new WeiboException("offline: " + url);
	}

	/**
	 * k=v&k=v, URL-encoded, in the order the parameters were added.
	 */
	public static String encodeUrl(WeiboParameters params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.keys.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			String value = params.values.get(i);
			sb.append(URLEncoder.encode(params.keys.get(i))).append('=')
					.append(URLEncoder.encode(value == null ? "" : value));
		}
		return sb.toString();
	}

	/**
	 * The parameters of the query and of the #fragment (where a token answer puts them).
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int q = url.indexOf('?');
		int f = url.indexOf('#');
		if (q >= 0) {
			decodeInto(values, url.substring(q + 1, f > q ? f : url.length()));
		}
		if (f >= 0) {
			decodeInto(values, url.substring(f + 1));
		}
		return values;
	}

	private static void decodeInto(Bundle values, String s) {
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.putString(URLDecoder.decode(pair.substring(0, eq)), URLDecoder.decode(pair.substring(eq + 1)));
			}
		}
	}

	public static void clearCookies(Context context) {
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}
}
