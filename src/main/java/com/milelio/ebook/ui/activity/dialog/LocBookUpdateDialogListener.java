/*
 * Called by LocalBookUpdateDialog's yes button, just before it dismisses.
 */
package com.milelio.ebook.ui.activity.dialog;

public interface LocBookUpdateDialogListener {
	public void onLocalLogin();
}
