package com.milelio.ebook.login.sina;

import android.content.Context;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;
import com.milelio.ebook.login.renren.RenrenRunner;
import com.milelio.ebook.login.sina.listener.SinaAuthListener;

/**
 * Stand-in for the Sina Weibo SDK. No account is ever signed in: posting authorizes first, and
 * authorization always fails, so sharing ends as "not bound".
 */
public class SinaWeibo {
	private static SinaWeibo instance;

	public static synchronized SinaWeibo getInstance() {
		if (instance == null)
			instance = new SinaWeibo();
		return instance;
	}

	private SinaWeibo() {
	}

	public void authorize(Context context, SinaAuthListener listener) {
		listener.onAuthError(new KaixinAuthError("unavailable", "Sina Weibo sign-in is not available", null));
	}

	public void uploadMessage(Context context, String message, RenrenRunner.RequestListener listener,
			SinaAuthListener auth_listener, String picPath) {
		authorize(context, auth_listener);
	}
}
