/*
 * Callbacks for the outcome of an authorization attempt: success with data, error, cancel with
 * data, or cancelled login.
 */
package com.milelio.ebook.login.kaixin.listener;

import android.os.Bundle;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;

public interface KaixinAuthListener {
	public void onAuthComplete(Bundle bundle);

	public void onAuthError(KaixinAuthError error);

	public void onAuthCancel(Bundle bundle);

	public void onAuthCancelLogin();
}
