/*
 * Confirmation dialog where yes calls the listener's onLocalRefresh and then dismisses, and no
 * only dismisses. The listener runs while the dialog is still showing.
 */
package com.milelio.ebook.ui.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milelio.ebook.R;

public class LocalBookRefreshDialog extends Dialog {
	private LocBookRefreshDialogListener listener;
	private Button button_Ok, button_No;
	
	public LocalBookRefreshDialog(Context cx, LocBookRefreshDialogListener listener,
			int layout) {
		// The int argument goes to Dialog as its theme, and the content layout is always
		// localbook_refresh_dialog.
		super(cx, layout);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.localbook_refresh_dialog);
		button_Ok = (Button) findViewById(R.id.yes);
		button_No = (Button) findViewById(R.id.no);
		button_Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is set once in the constructor and cannot be replaced afterwards.
				listener.onLocalRefresh();
				LocalBookRefreshDialog.this.dismiss();
			}
		});
		button_No.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalBookRefreshDialog.this.dismiss();
			}
		});
	}
}
