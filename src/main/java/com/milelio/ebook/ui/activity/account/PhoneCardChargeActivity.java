/*
 * Recharges the account with a phone card. The user picks a face value from a single-choice
 * dialog, then enters a 17-character card number and an 18-character password. A confirmation
 * dialog shows these values, and its OK button calls PhoneCardManager.recharge. phonecard_handle
 * then shows a success or failure dialog. card_num holds the raw value from PHONECARD_VALUE, while
 * select_input shows that value followed by the yuan suffix. The dialogs are built on
 * LogicFace.currentActivity, which onResume points at this screen.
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
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.phonecard.PhoneCardManager;

public class PhoneCardChargeActivity extends Activity {

	EditText select_input;//面值
	EditText phonecard_account_input;//帐号
	EditText phonecard_pwd_input;//密码
	Button phone_card_cz;//充值按钮
	String card_num;//充值面值
	/**
	 * Like the other account screens, a restored instance is closed instead of rebuilt.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonecard_cz);
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
	}

	private void initView() {
		select_input = (EditText) findViewById(R.id.phone_select);
		phonecard_account_input = (EditText) findViewById(R.id.phone_edit_account);
		phonecard_pwd_input = (EditText) findViewById(R.id.phone_pwd_edit);
		phone_card_cz = (Button) findViewById(R.id.phone_cz);
		select_input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCardChoiceDialog();// 显示选择面值对话框
			}
		});

		phone_card_cz.setOnClickListener(phonecard_Listener);
	}
	
	/**
	 * 描述：显示选择面值对话框
	 */
	private void showCardChoiceDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LogicFace.currentActivity).setTitle(
					R.string.phonecard_title).setSingleChoiceItems(
					FusionCode.PHONECARD_TYPE, -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes PHONECARD_VALUE, so it must line up entry by entry
							// with the PHONECARD_TYPE labels shown in the dialog.
							card_num = (String) FusionCode.PHONECARD_VALUE[which];
							Integer money = Integer.parseInt((String) FusionCode.PHONECARD_VALUE[which]);
							// The value is parsed to an Integer and then concatenated back, so
							// only the number plus the yuan suffix is displayed.
							select_input.setText(money + getResources().getString(R.string.yuan));
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	View.OnClickListener phonecard_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String temp1 = select_input.getText().toString().trim();
			String temp2 = phonecard_account_input.getText().toString().trim();
			String temp3 = phonecard_pwd_input.getText().toString().trim();
			// Validation uses the displayed face-value text, not card_num. A value counts as
			// chosen once select_input is non-empty.
			if(check_phonecard(temp1, temp2, temp3)){
				showPhoneCardConfirmDialog(temp2,temp3);
			}
		}
	};
	private Handler phonecard_handle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = null;
			switch (what) {

			case 300:
				object = msg.obj;
				// Only the exact string "success" counts as a successful recharge; any other text
				// shows the failure dialog.
				if(((String) object).equals("success")){
					showResultDialog(true);
				}else{
					showResultDialog(false);
				}
				break;
			case 500:
			case 520:
				if(LogicFace.activityForToastShow instanceof PhoneCardChargeActivity){
					ToastUtil.showShotToast(R.string.connect_timeout);	
				}
				break;
			}
			// The progress dialog is closed for every message code, including codes not handled
			// above.
			PhoneCardManager.getInstance().closeProgressDialog();//关闭进度框
		}
	};
	
	/**
	 * 描述:判断输入内容是否符合要求
	 * @param type 充值类型
	 * @param account 充值卡号
	 * @param pwd 充值密码
	 * @return boolean
	 */
	private boolean check_phonecard(String type,String account,String pwd){
		boolean isOk = false;
		// Checks run in order (face value, card number, password), and only the first failure is
		// toasted. The lengths must match exactly, so a 16-character card number is refused.
		if(type.equals("")){
			ToastUtil.showShotToast(R.string.phonecard_type_error);
		}else if(account.equals("") ||account.length()!=17){
			ToastUtil.showShotToast(R.string.phonecard_account_error);
		}else if(pwd.equals("")||pwd.length()!=18){
			ToastUtil.showShotToast(R.string.phonecard_pwd_error);
		}else{
			isOk = true;
		}
		return isOk;
	}
	
	/**
	 * 描述：显示成功和失败对话框
	 */
	private void showResultDialog(boolean isOk){
		
		if(isOk){
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LogicFace.currentActivity).setTitle(
							R.string.order_result_success).setMessage(R.string.card_order_result_body)
					
					.setPositiveButton(R.string.account_commit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			
			builder.setCancelable(true);
			builder.create().show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LogicFace.currentActivity).setTitle(
							R.string.order_result_fail)
					
					.setPositiveButton(R.string.account_commit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			
			builder.setCancelable(true);
			builder.create().show();
		}
		
	}
	
	private void showPhoneCardConfirmDialog(final String temp2,final String temp3){
		String body = getResources().getString(R.string.card_order_body);
		// Markers are replaced longest first, because "##" is a prefix of the longer markers.
		// Replacing it first would break "#####" and "####" into leftover "#" characters. Both
		// "###" and "##" receive the face-value text.
		body = body.replaceAll("#####", phonecard_pwd_input.getText().toString().trim());
		body = body.replaceAll("####", phonecard_account_input.getText().toString().trim());
		body = body.replaceAll("###", select_input.getText().toString().trim());
		body = body.replaceAll("##", select_input.getText().toString().trim());
		AlertDialog.Builder builder = new AlertDialog.Builder(
				LogicFace.currentActivity).setTitle(
						R.string.phonecard_confirm)
						.setMessage(body)
				.setPositiveButton(R.string.phonecard_commit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The handler is registered just before recharge so the reply
								// reaches it. The card number and password come from the click,
								// but card_num is read from the field when confirmed.
								PhoneCardManager.getInstance().registerHandler(phonecard_handle);
								PhoneCardManager.getInstance().recharge(temp2, card_num, temp3);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.account_cancle,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.setCancelable(true);
		builder.create().show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
	
	
}
