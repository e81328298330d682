/*
 * Shows two amounts for the account and opens a separate charge screen for each of four rows.
 * onCreate registers the handler with the money manager, onResume requests the amounts, and the
 * handler fills both text views from the array doMoney returns. isMsgSend allows one request to be
 * pending at a time, and the handler clears it after any reply.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.MoneyManager;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

public class AccountMoneyActivity extends Activity implements View.OnClickListener {

	/** 余额 */
	TextView money;
	/** 红包 */
	TextView hongbao;
	/** 支付宝充值 */
	private RelativeLayout alipay;
	/** 手机充值卡 */
	private RelativeLayout phonecard;
	/** 短信充值 */
	private RelativeLayout smspay;
	/** 银联充值 */
	private RelativeLayout unionPay;
	/** 是否发送消息 */
	private boolean isMsgSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_money);

		// A restored instance finishes at once, so the handler is registered only on a fresh
		// start.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			initView();

			MoneyManager.getInstance().registerHandler(handle);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
		// The keyboard is hidden through the parent activity, not through this one.
		Util.hidekeyboard(getParent());

		if (!isMsgSend) {
			isMsgSend = true;
			MoneyManager.getInstance().getMoney();
		}
	}

	/** 初始化界面View */
	private void initView() {
		money = (TextView) findViewById(R.id.money);
		hongbao = (TextView) findViewById(R.id.hongbao);

		alipay = (RelativeLayout) findViewById(R.id.alipay_lay);
		phonecard = (RelativeLayout) findViewById(R.id.phonecard_lay);
		smspay = (RelativeLayout) findViewById(R.id.sms_lay);
		unionPay = (RelativeLayout) findViewById(R.id.unionpay_lay);

		alipay.setOnClickListener(this);
		phonecard.setOnClickListener(this);
		smspay.setOnClickListener(this);
		unionPay.setOnClickListener(this);
	}

	/** 初始化数据 */
	private void initData(String[] data) {
		// data must hold at least two entries: index 0 goes to the balance view and index 1 to the
		// red-packet view, each followed by the money unit.
		money.setText(data[0] + FusionCode.MONEY_UNIT);
		hongbao.setText(data[1] + FusionCode.MONEY_UNIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

	public void onClick(View v) {
		int id = v.getId();
		// Each row id maps to its own charge activity; clicks on any other view are ignored.
		switch (id) {
		case R.id.alipay_lay:
			LogicFace.getInstance().startActivity(this, AlipayChargeActivity.class, null, null);
			break;
		case R.id.unionpay_lay:
			LogicFace.getInstance().startActivity(this, UnionPayActivity.class, null, null);
			break;
		case R.id.phonecard_lay:
			LogicFace.getInstance().startActivity(this, PhoneCardChargeActivity.class, null, null);
			break;
		case R.id.sms_lay:
			LogicFace.getInstance().startActivity(this, SMSChargeActivity.class, null, null);
			break;
		}
	}

	/** 处理账户余额消息 */
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				MoneyManager.getInstance().closeProgressDialog();
				String[] data = MoneyManager.getInstance().doMoney(object);
				// A null result from doMoney leaves the old amounts on screen and shows a failure
				// toast.
				if (data == null) {
					ToastUtil.showShotToast(R.string.get_money_fail);
				} else {
					initData(data);
				}
				break;
			case 500:
			case 520:
				MoneyManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof AccountMoneyActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}
			// The flag is cleared for every code, so the next onResume asks again.
			isMsgSend = false;
		}
	};
}
