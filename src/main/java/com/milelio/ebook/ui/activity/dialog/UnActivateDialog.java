/*
 * Shows the prompt for an account that is not yet activated and turns each of its two buttons into
 * one call on the listener: onActivateClick(true) for close, onActivateClick(false) for resend.
 */
package com.milelio.ebook.ui.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milelio.ebook.R;

/**
 * 账号未激活弹框
 * 
 */
public class UnActivateDialog extends Dialog {
	private Button button_resend, button_close;
	private UnActivateDialogListener listener;

	/**
	 * Dialog takes the int as a theme resource, not a layout: onCreate always sets
	 * R.layout.unactivate_dialog. A null listener makes either button throw a NullPointerException
	 * when tapped.
	 */
	public UnActivateDialog(Context cx, UnActivateDialogListener listener, int layout) {
		super(cx, layout);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.unactivate_dialog);
		button_resend = (Button) findViewById(R.id.unactivate_resend);
		button_close = (Button) findViewById(R.id.unactivate_close);
		// Neither button dismisses the dialog; the listener does.
		button_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onActivateClick(true);
			}
		});
		button_resend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onActivateClick(false);
			}
		});
	}
}
