/*
 * Receives the download choice: true for yes, false for no.
 */
package com.milelio.ebook.ui.activity.dialog;

public interface BatDownloadDialogListener {
	public void onDowload(boolean isDownload);
}
