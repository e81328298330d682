package com.milelio.ebook.login.sina.listener;

import android.os.Bundle;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;

/**
 * Stand-in for the Sina Weibo SDK's authorization callbacks (same shape as the other platforms').
 */
public interface SinaAuthListener {
	public void onAuthComplete(Bundle values);

	public void onAuthError(KaixinAuthError error);

	public void onAuthCancel(Bundle values);

	public void onAuthCancelLogin();
}
