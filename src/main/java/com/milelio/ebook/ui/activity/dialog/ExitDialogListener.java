/*
 * Receives the exit answer: true for yes, false for no.
 */
package com.milelio.ebook.ui.activity.dialog;

public interface ExitDialogListener {
	public void onExitClick(boolean yes);
}
