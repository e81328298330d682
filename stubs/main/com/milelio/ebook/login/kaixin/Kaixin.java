package com.milelio.ebook.login.kaixin;

import android.content.Context;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;
import com.milelio.ebook.login.kaixin.listener.KaixinAuthListener;
import com.milelio.ebook.login.renren.RenrenRunner;

/**
 * Stand-in for the Kaixin SDK. No account is ever signed in: posting authorizes first, and
 * authorization always fails, so sharing ends as "not bound".
 */
public class Kaixin {
	private static Kaixin instance;

	public static synchronized Kaixin getInstance() {
		if (instance == null)
			instance = new Kaixin();
		return instance;
	}

	private Kaixin() {
	}

	public void authorize(Context context, KaixinAuthListener listener) {
		listener.onAuthError(new KaixinAuthError("unavailable", "Kaixin sign-in is not available", null));
	}

	public void sendMessage(Context context, RenrenRunner.RequestListener listener, KaixinAuthListener auth_listener,
			String message, String picPath) {
		authorize(context, auth_listener);
	}
}
