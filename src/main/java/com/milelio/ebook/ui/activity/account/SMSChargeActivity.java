/*
 * Lets the user top up by mobile-phone SMS charge. A click reads the phone number and amount,
 * check_phonesms validates them, a confirmation dialog fills in a template, and confirming
 * registers phonesms_handle with MobileSmsPayManager before calling recharge. Replies arrive as
 * Handler messages: code 300 carries a result string shown in a success or failure dialog, and 500
 * and 520 give a timeout toast. Dialogs are built on LogicFace.currentActivity, which onResume
 * sets to this activity, and a recreated instance finishes at once instead of rebuilding its
 * views.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.smspay.MobileSmsPayManager;

// 移动话费充值
public class SMSChargeActivity extends Activity {
	EditText phone__input;
	EditText phone_money_input;
	Button yd_sms_cz;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_cz);
		// A non-null bundle means the activity is being recreated after onSaveInstanceState; it
		// then closes without wiring the views, so initView runs only on a fresh start.
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These statics are shared with other screens: dialogs here are built on currentActivity,
		// and the handler toasts only while activityForToastShow is this class.
		LogicFace.currentActivity = this;
		LogicFace.activityForToastShow = this;
	}

	private void initView() {
		yd_sms_cz = (Button) findViewById(R.id.sms_cz);
		phone__input = (EditText) findViewById(R.id.phonenum_edit);
		phone_money_input = (EditText) findViewById(R.id.phonemoney_edit);
		yd_sms_cz.setOnClickListener(yd_sms_Listener);
	}

	/**
	 * Receives MobileSmsPayManager replies after recharge; closeProgressDialog runs at the end for
	 * every code, and codes other than 300, 500 and 520 do nothing else.
	 */
	private Handler phonesms_handle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				String temp = (String) object;
				// Only the exact string "success" counts as success; any other text shows the
				// failure dialog.
				if(temp.equals("success")){
					showSMSResultDialog(true);
				}else{
					showSMSResultDialog(false);
				}
				break;
			case 500:
				if (LogicFace.activityForToastShow instanceof SMSChargeActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			case 520:
				if (LogicFace.activityForToastShow instanceof SMSChargeActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
				
			}
			MobileSmsPayManager.getInstance().closeProgressDialog();
		};
	};
	
	private void showSMSResultDialog( boolean isOk ){
		if(isOk){
			AlertDialog.Builder builder = new AlertDialog.Builder(LogicFace.currentActivity).setTitle(R.string.order_result_success).setMessage(R.string.phonesms_result_body).setPositiveButton(R.string.account_commit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(LogicFace.currentActivity).setTitle(R.string.order_result_fail).setMessage(R.string.phonesms_result_error_body).setPositiveButton(R.string.account_commit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	View.OnClickListener yd_sms_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String temp1 = phone__input.getText().toString().trim();
			String temp2 = phone_money_input.getText().toString().trim();
			if(check_phonesms(temp1, temp2)) {
				showPhoneSMSConfirmDialog(temp1, temp2);
			}
		}
	};
	
	private void showPhoneSMSConfirmDialog( String phone , String money  ){
		String body = getResources().getString(R.string.phonesms_body);
		// The longest marker goes first: if "##" were replaced first, "####" would become the user
		// name twice and the phone number would never appear.
		body = body.replaceAll("####", phone);
		body = body.replaceAll("###", money);
		body = body.replaceAll("##", LogicFace.user_info.name);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LogicFace.currentActivity).setTitle(R.string.phonesms_confirm).setMessage(body).setPositiveButton(R.string.phonecard_commit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The handler is registered before recharge so that the reply is delivered to
				// phonesms_handle.
				MobileSmsPayManager.getInstance().registerHandler(phonesms_handle);
				MobileSmsPayManager.getInstance().recharge(phone, money);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.account_cancle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private boolean check_phonesms( String num , String money ){
		if (num.equals("") || money.equals("")) {
			ToastUtil.showShotToast(R.string.ydsms_commit_error);
			return false;
		}
		// Only a lower bound is checked: "1380000000" (10 digits) is rejected, while 11 or more
		// characters pass.
		if (num.length() < 11) {
			ToastUtil.showShotToast(R.string.account_tel_error);
			return false;
		}
		// The amount is read as a whole number, so "4" is rejected and "5" passes.
		if (Integer.parseInt(money) < 5) {
			ToastUtil.showShotToast(R.string.account_money_less);
			return false;
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The outgoing bundle is also handed to SavePower; on recreation onCreate sees the
		// non-null bundle and finishes.
		SavePower.getInstance().SaveActivity(outState , true);
	}
}
