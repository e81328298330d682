/*
 * Shows the signed-in user's profile (email, nickname, mobile, birth date and sex) and sends edits
 * back. onCreate registers two handlers, one with the info manager and one with the change
 * manager. onResume asks for the profile, and infoHandler fills the form through initData when a
 * reply arrives. The birth field opens a date dialog whose picker writes into the shared year,
 * month and day fields, which the commit button later copies into the User it submits. isMsgSend
 * and hasClick each allow only one fetch or submit in flight; each is cleared only by its handler
 * or by a failed check.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.AccountInfoManager;
import com.milelio.ebook.logic.bookstore.ChangeInfoManager;
import com.milelio.ebook.logic.model.store.User;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ToastUtil;

public class AccountInfoActivity extends Activity {

	/** 修改按钮 */
	Button commit;
	/** 邮箱地址 */
	TextView name;
	/** 昵称信息 */
	EditText nick_name;
	/** 生日 */
	EditText birth;
	/** 手机号码 */
	EditText tel;
	/** 男 */
	RadioButton man;
	/** 女 */
	RadioButton woman;
	/** 布局加载器 */
	LayoutInflater inflator;
	/** 是否正在点击 */
	private boolean hasClick;
	/** 是否发送消息 */
	private boolean isMsgSend;
	/** 年,月,日 */
	private int year, month, day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_info);

		// A restored instance is closed instead of rebuilt, so the views and handlers below are
		// set up only on a fresh start.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			initView();

			AccountInfoManager.getInstance().registerHandler(infoHandler);
			ChangeInfoManager.getInstance().registerHandler(changeHandler);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;

		// isMsgSend stays true until infoHandler handles a reply, so coming back to the screen
		// while a fetch is pending sends no second request.
		if (!isMsgSend) {
			isMsgSend = true;
			AccountInfoManager.getInstance().getInfo(FusionCode.use_id);
		}
	}

	/** 初始化界面View */
	private void initView() {
		name = (TextView) findViewById(R.id.tag);
		nick_name = (EditText) findViewById(R.id.edit_nick);
		birth = (EditText) findViewById(R.id.edit_birthday);
		tel = (EditText) findViewById(R.id.edit_tel);
		man = (RadioButton) findViewById(R.id.isMan);
		woman = (RadioButton) findViewById(R.id.isWoman);

		commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// hasClick blocks repeated submits; it is cleared by a failed check here or by
				// changeHandler once the change request answers.
				if (!hasClick) {
					hasClick = true;

					User temp = new User();
					temp.nickname = nick_name.getText().toString().trim();
					// The trimmed nickname must be 2 to 12 characters long; a one-letter name or a
					// 13-character name stops here with a toast.
					if (temp.nickname.length() < 2 || temp.nickname.length() > 12) {
						ToastUtil.showShotToast(R.string.tip_nickname);
						hasClick = false;
						return;
					}

					if (man.isChecked()) {
						temp.sex = "1";
					} else {
						temp.sex = "2";
					}
					// These are the values the date dialog last stored in the shared fields.
					temp.birthyear = "" + year;
					temp.birthmonth = "" + month;
					temp.birthday = "" + day;
					temp.birth = birth.getText().toString().trim();
					temp.mobile = tel.getText().toString().trim();
					// Only an 11-character mobile string is sent, and hasClick then stays set
					// until changeHandler runs.
					if (temp.mobile.length() == 11) {
						ChangeInfoManager.getInstance().changeInfo(temp);
					} else {
						ToastUtil.showShotToast(R.string.account_tel_error);
						hasClick = false;
					}
				}
			}
		});
	}

	/** 初始化数据 */
	private void initData() {
		name.setText(FusionCode.user.email);
		nick_name.setText(FusionCode.user.nickname);
		tel.setText(FusionCode.user.mobile);

		StringBuffer sb = new StringBuffer();
		// Values of zero or below fall back to 1970, 1 and 1; for example, year "0", month "5" and
		// day "12" give "1970-5-12".
		try {
			sb.append(Integer.parseInt(FusionCode.user.birthyear) <= 0 ? 1970 : FusionCode.user.birthyear)
					.append("-" + (Integer.parseInt(FusionCode.user.birthmonth) <= 0 ? 1 : FusionCode.user.birthmonth))
					.append("-" + (Integer.parseInt(FusionCode.user.birthday) <= 0 ? 1 : FusionCode.user.birthday));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// The year may already be in the buffer when a later field fails to parse, so the
			// buffer is emptied before the fallback date is written.
			sb.setLength(0);
			sb.append("1970-1-1");
		}
		birth.setText(sb.toString());
		birth.setOnClickListener(dateClick);

		// Any sex value other than "1" checks the woman button.
		boolean isMan = (FusionCode.user.sex.equals("1")) ? true : false;
		if (isMan) {
			man.setChecked(true);
			woman.setChecked(false);
		} else {
			man.setChecked(false);
			woman.setChecked(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

	/** 递归禁用日期选择器中的文本控件 */
	private void setDisabledTextViews(ViewGroup dp) {
		int n = dp.getChildCount();
		for (int x = 0; x < n; x++) {
			View v = dp.getChildAt(x);
			// TextView is tested first, so text fields (EditText included) are disabled, and only
			// other containers are searched recursively.
			if (v instanceof TextView) {
				v.setEnabled(false);
			} else if (v instanceof ViewGroup) {
				setDisabledTextViews((ViewGroup) v);
			}
		}
	}

	/** 点击日期选择按钮 */
	View.OnClickListener dateClick = new View.OnClickListener() {
		public void onClick(View v) {
			View dateLayout = inflator.inflate(R.layout.datapicker, null);
			DatePicker dataPicker = (DatePicker) dateLayout.findViewById(R.id.datepicker);

			String temp = birth.getText().toString();
			// The field text must have the form year-month-day, which is how initData and the OK
			// listener write it.
			String[] data = temp.split("-");

			year = Integer.parseInt(data[0]);
			// DatePicker months run from 0 to 11, so "1970-1-1" becomes init(1970, 0, 1); the OK
			// listener adds the 1 back.
			month = Integer.parseInt(data[1]) - 1;
			day = Integer.parseInt(data[2]);

			dataPicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
					// The shared fields change as the user moves the picker, before OK is pressed.
					year = y;
					month = monthOfYear;
					day = dayOfMonth;
				}
			});

			setDisabledTextViews(dataPicker);

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					birth.setText(year + "-" + (month + 1) + "-" + day);

					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener cancleListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			DialogUtil.customDialogue(AccountInfoActivity.this, dateLayout, R.string.account_commit, R.string.account_cancle, okListener, cancleListener);
		}
	};

	/** 处理账户基本信息获取消息 */
	private Handler infoHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;

			// Only code 300 hands the reply to doInfo. Codes 500 and 520 show the timeout toast if
			// this screen is still the toast target, and other codes match no case.
			switch (what) {
			case 300:
				AccountInfoManager.getInstance().closeProgressDialog();
				AccountInfoManager.getInstance().doInfo(object);
				break;
			case 500:
			case 520:
				AccountInfoManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof AccountInfoActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}

			// initData runs after every message, whatever its code, and clearing isMsgSend lets
			// the next onResume fetch again.
			initData();
			isMsgSend = false;
		}
	};

	/** 处理信息修改消息 */
	private Handler changeHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				// hasClick is cleared only for these three codes; any other code leaves it set.
				hasClick = false;
				ChangeInfoManager.getInstance().closeProgressDialog();
				ChangeInfoManager.getInstance().doChange(object);
				break;
			case 500:
			case 520:
				hasClick = false;
				ChangeInfoManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof AccountInfoActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}
		}
	};
}
