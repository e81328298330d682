/*
 * Called by LocalBookRefreshDialog's yes button, just before it dismisses.
 */
package com.milelio.ebook.ui.activity.dialog;

public interface LocBookRefreshDialogListener {
	public void onLocalRefresh();
}
