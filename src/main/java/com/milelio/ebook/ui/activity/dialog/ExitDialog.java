/*
 * Asks a yes or no exit question and passes the answer to the listener as true or false. Neither
 * button closes the dialog, so the listener must dismiss it when needed.
 */
package com.milelio.ebook.ui.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.milelio.ebook.R;

public class ExitDialog extends Dialog {

	private ExitDialogListener listener;
	private Button button_Ok, button_No;

	private LinearLayout lay;

	public ExitDialog(Context cx, ExitDialogListener listener, int layout) {
		// The int argument is the Dialog theme id, not a layout; the layout is fixed in onCreate.
		super(cx, layout);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.exit_dialog);
		button_Ok = (Button) findViewById(R.id.yes);
		button_No = (Button) findViewById(R.id.no);
		button_Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onExitClick(true);
			}
		});
		button_No.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onExitClick(false);
			}
		});
	}
}
