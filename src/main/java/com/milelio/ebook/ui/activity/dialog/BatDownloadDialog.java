/*
 * Asks whether to download, showing a count in its message, and reports the answer to the listener
 * as true or false. Neither button dismisses the dialog; that is left to the listener.
 */
package com.milelio.ebook.ui.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelio.ebook.R;

public class BatDownloadDialog extends Dialog {

	private BatDownloadDialogListener listener;
	private Button button_Ok, button_No;
	private TextView textView_tip;
	private int size;
	private LinearLayout lay;

	public BatDownloadDialog(Context cx, BatDownloadDialogListener listener,
			int layout, int size) {
		super(cx, layout);
		this.listener = listener;
		this.size = size;
		
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.bat_download_dialog);
		button_Ok = (Button) findViewById(R.id.yes);
		button_No = (Button) findViewById(R.id.no);
		textView_tip = (TextView) findViewById(R.id.info);
		// The "##" placeholder in the string resource is replaced by size, so a size of 5 shows 5
		// in its place.
		textView_tip.setText(getContext()
				.getText(R.string.tip_download_left).toString()
				.replace("##", size + ""));

		button_Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDowload(true);
			}
		});
		button_No.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDowload(false);
			}
		});
	}
}
