package com.milelio.ebook.login.renren;

import android.content.Context;

import com.milelio.ebook.login.renren.listener.RenrenDialogListener;

/**
 * Stand-in for the Renren SDK's authorization dialog, a web page where the user signs in. The
 * page cannot be reached here: show() reports a load error at once, so the account stays unbound.
 */
public class RenrenDialog {
	private String mUrl;
	private RenrenDialogListener mListener;

	public RenrenDialog(Context context, String url, RenrenDialogListener listener) {
		mUrl = url;
		mListener = listener;
	}

	public void show() {
		mListener.onReceivedError(-1, "authorization page unavailable", mUrl);
	}
}
