/*
 * Changes the signed-in user's password. A click checks the old, new and confirmation fields
 * through ChangePwdManager.check, then sends changePwd with the old and new values. pwdHandler
 * receives the reply. The hasClick flag blocks repeat requests until a reply with code 300, 500 or
 * 520 arrives. newpwd is captured at click time because the handler needs it after the request has
 * left.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.ChangePwdManager;
import com.milelio.ebook.util.ToastUtil;

public class ChangPwdActivity extends Activity {
	Button commit;
	EditText oldPwd;
	EditText newPwd;
	EditText again;
	private boolean hasClick;
	private String newpwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepwd);
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();//初始化控件

			// The handler is registered only on a fresh start; restored instances finish before
			// reaching this point.
			ChangePwdManager.getInstance().registerHandler(pwdHandler);//注册handle
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;

	}

	private void initView(){
		oldPwd = (EditText) findViewById(R.id.edit_one);
		newPwd = (EditText) findViewById(R.id.edit_two);
		again = (EditText) findViewById(R.id.edit_three);
		commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hasClick is set only after check passes, so after a validation error the button
				// still responds.
				if(!hasClick){
					String temp1 = oldPwd.getEditableText().toString().trim();
					String temp2 = newPwd.getEditableText().toString().trim();
					// The confirmation field's value is kept in a field, because pwdHandler passes
					// it to doModify later.
					newpwd = again.getEditableText().toString().trim();
					if(ChangePwdManager.getInstance().check(temp1, temp2, newpwd)){	
						hasClick = true;//防止多次点击
						ChangePwdManager.getInstance().changePwd(temp1, temp2);//发送修改密码命名
					}
				}	
			}
		});
	}
	
	private Handler pwdHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = null;

			switch (what) {
			case 300:// 成功

				hasClick = false;
			    ChangePwdManager.getInstance().closeProgressDialog();//关闭进度框
				object = msg.obj;
				// LogicFace.user_info must be set here, since its name goes to doModify along with
				// the stored new password.
				ChangePwdManager.getInstance().doModify(object,LogicFace.user_info.name,newpwd);//修改密码
				break;
			case 500:
			case 520:
				// On a timeout the flag is cleared, so the user can resend.
				hasClick = false;
				ChangePwdManager.getInstance().closeProgressDialog();//关闭进度框
				if(LogicFace.activityForToastShow instanceof ChangPwdActivity){
					ToastUtil.showShotToast(R.string.connect_timeout);	
				}
				break;
			}
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
