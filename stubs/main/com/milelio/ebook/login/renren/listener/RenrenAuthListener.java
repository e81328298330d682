package com.milelio.ebook.login.renren.listener;

import android.os.Bundle;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;

/**
 * Stand-in for the Renren SDK's authorization callbacks (same shape as KaixinAuthListener).
 */
public interface RenrenAuthListener {
	public void onAuthComplete(Bundle values);

	public void onAuthError(KaixinAuthError error);

	public void onAuthCancel(Bundle values);

	public void onAuthCancelLogin();
}
