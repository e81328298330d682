/*
 * Shows FusionCode.user.email with look, change and cancel buttons. Look and change go to the
 * listener without closing the dialog, so the listener must dismiss it; cancel only dismisses.
 */
package com.milelio.ebook.ui.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;

/**
 * 换账号弹框
 * 
 */
public class AccountDialog extends Dialog {
	private Button button_look, button_exit, button_cancle;
	private TextView name;
	private AccountDialogListener listener;

	public AccountDialog(Context cx, AccountDialogListener listener, int layout) {
		// The third argument is passed to Dialog as its theme id, not a layout; the content layout
		// is fixed in onCreate.
		super(cx, layout);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.account_dialog);
		button_look = (Button) findViewById(R.id.look);
		button_exit = (Button) findViewById(R.id.exit);
		button_cancle = (Button) findViewById(R.id.cancle);
		name = (TextView) findViewById(R.id.name);

		name.setText(FusionCode.user.email);
		
		button_look.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onLookClick();
			}
		});
		button_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onExitClick();
			}
		});
		button_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 更换邮箱后更新dialog中的邮箱内容
	 */
	public void setName() {
		// Before onCreate has run, name is still null and this call does nothing.
		if (name != null) {
			name.setText(FusionCode.user.email);
		}
	}
}
