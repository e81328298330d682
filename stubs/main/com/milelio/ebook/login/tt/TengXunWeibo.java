package com.milelio.ebook.login.tt;

import android.content.Context;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;
import com.milelio.ebook.login.renren.RenrenRunner;
import com.milelio.ebook.login.tt.listener.TengXunAuthListener;

/**
 * Stand-in for the Tencent Weibo SDK. No account is ever signed in: posting authorizes first, and
 * authorization always fails, so sharing ends as "not bound".
 */
public class TengXunWeibo {
	private static TengXunWeibo instance;

	public static synchronized TengXunWeibo getInstance() {
		if (instance == null)
			instance = new TengXunWeibo();
		return instance;
	}

	private TengXunWeibo() {
	}

	public void authorize(Context context, TengXunAuthListener listener) {
		listener.onAuthError(new KaixinAuthError("unavailable", "Tencent Weibo sign-in is not available", null));
	}

	public void uploadMessage(Context context, String message, RenrenRunner.RequestListener listener,
			TengXunAuthListener auth_listener, String picPath) {
		authorize(context, auth_listener);
	}
}
