/*
 * Shows a login form with name and password fields and three buttons, and passes the login and
 * register taps to the listener given at construction. The login tap reads both fields and hands
 * them on without validating anything here. The dialog does not close itself on login or register;
 * only the close button dismisses it directly.
 */
package com.milelio.ebook.ui.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.ebook.R;

/**
 * 登录弹框
 * 
 */
public class LoginDialog extends Dialog {
	private Button button_login, button_regist, button_close;
	private EditText edit_name, edit_pwd;
	/**
	 * Required: both click handlers call it without a null check.
	 */
	private LoginDialogListener listener;

	/**
	 * The int goes to Dialog as a theme, while the content layout is fixed in onCreate.
	 */
	public LoginDialog(Context cx, LoginDialogListener listener, int layout) {
		super(cx, layout);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// The content layout is fixed here rather than taken from the constructor's int, and every
		// findViewById below depends on it being set first.
		setContentView(R.layout.login_dialog);
		edit_name = (EditText) findViewById(R.id.login_dialog_name);
		edit_pwd = (EditText) findViewById(R.id.login_dialog_pwd);
		button_login = (Button) findViewById(R.id.login_dialog_login);
		button_regist = (Button) findViewById(R.id.login_dialog_regist);
		button_close = (Button) findViewById(R.id.login_dialog_close);

		button_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = edit_name.getText().toString().trim();
				// Only the name is trimmed; the password is passed with any leading or trailing
				// spaces, so those count as part of it.
				String pwd = edit_pwd.getText().toString();
				// Util.check（监听者调用）校验通过后保存 user_info 并提交 LoginManager.login，
				// 结果由 LoginManager 当前登记的 loginHandler 处理
				listener.onLoginClick(name, pwd);
			}
		});
		button_regist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onRegistClick();
			}
		});
		button_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
