/*
 * Registers a new account with an email, a password, its confirmation and an agreement checkbox.
 * After the check passes, a click sends RegistManager.regist. registHandler is registered once, in
 * onCreate. On a successful reply it stores the credentials in LogicFace.user_info and saves them
 * through SettingManager. It then marks the user as logged in in FusionCode and shows the name on
 * the account buttons. Finally it opens AccountActivity and closes this screen.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.RegistManager;
import com.milelio.ebook.logic.model.store.User;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.user.UserInfo;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

public class RegistActivity extends Activity{
	Button zhuce;
	EditText name;
	EditText pwd;
	EditText re_pwd;
	CheckBox isAgree;
	TextView protocl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();//初始化控件

			RegistManager.getInstance().registerHandler(registHandler);//注册handle
		}
	} 
	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
	}
	
	private void initView(){
		zhuce = (Button) findViewById(R.id.regist);
		name = (EditText) findViewById(R.id.edit_name);
		pwd = (EditText) findViewById(R.id.edit_pwd);
		re_pwd = (EditText) findViewById(R.id.re_edit_pwd);
		isAgree = (CheckBox) findViewById(R.id.agree);
		protocl = (TextView)findViewById(R.id.protocl);
		// LinkMovementMethod makes links inside the agreement text respond to taps.
		protocl.setMovementMethod(LinkMovementMethod.getInstance());//添加点击事件
		zhuce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = name.getText().toString().trim();
				String password = pwd.getText().toString().trim();
				String re_password = re_pwd.getText().toString().trim();
				// No request is sent unless every check passes; check shows the toast for the
				// failure.
				if (check(email, password, re_password)) {
					RegistManager.getInstance().regist(email, password);//发送注册命令
				}	
			}
		});
	}
	/**
	 * Checks run in order: empty fields, mismatch, agreement unchecked, email format, then
	 * password length. Only the first failure is toasted.
	 */
	private boolean check(String name,String pwd,String re_pwd){
		boolean isOk = false;
		if(name.equals("")||pwd.equals("")){
			ToastUtil.showShotToast(R.string.warning);
		}else if(!pwd.equals(re_pwd)){
			ToastUtil.showShotToast(R.string.regist_no_equal);
		}else if(!isAgree.isChecked()){
			ToastUtil.showShotToast(R.string.legal_warning);
		}else if(!Util.checkEmail(name)){
			ToastUtil.showShotToast(R.string.email_error);
		}else if(pwd.length()<6||pwd.length()>16){
			ToastUtil.showShotToast(R.string.pwd_error);
		}else{
			isOk = true;
		}
		
		return isOk;
	}

	private Handler registHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = null;
			switch (what) {

			case 300:// 成功
				RegistManager.getInstance().closeProgressDialog();//关闭进度框
				object = msg.obj;
				// A 300 code alone is not enough; the login state below is only changed when
				// doRegist returns true.
				boolean isSuccess = RegistManager.getInstance().doRegist(object);//处理注册成功后过程
				if(isSuccess){
					// user_info is created on demand, so the first registration on the device
					// still has an object to fill.
					if (LogicFace.user_info == null) {
						LogicFace.user_info = new UserInfo();
					}
					// The name and password are read from the fields again when the reply arrives,
					// not from the values sent.
					LogicFace.user_info.name = name.getText().toString().trim();
					LogicFace.user_info.pwd = pwd.getText().toString().trim();
					SettingManager.getInstance().addInfo(LogicFace.user_info);
					FusionCode.hasLogin = true;
					User temp = new User();
					temp.email = LogicFace.user_info.name;
					FusionCode.user = temp;
					// account_btn is used without a null check, while freeAccount_btn is checked
					// first.
					LogicFace.account_btn.setText(LogicFace.user_info.name);
					if(LogicFace.freeAccount_btn != null){
						LogicFace.freeAccount_btn.setText(LogicFace.user_info.name);
					}
					
					LogicFace.getInstance().hasNobook = true;
					Intent it = new Intent();
					it.setClass(RegistActivity.this, AccountActivity.class);
					startActivity(it);//跳入个人中心
					// Finishing after starting AccountActivity takes the registration form off the
					// back stack.
					finish();
				}
				break;
			case 500:
			case 520:
				// On timeout only the progress dialog is closed; the fields keep their text, so
				// the user can retry.
				RegistManager.getInstance().closeProgressDialog();//关闭进度框
				if(LogicFace.activityForToastShow instanceof RegistActivity){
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
