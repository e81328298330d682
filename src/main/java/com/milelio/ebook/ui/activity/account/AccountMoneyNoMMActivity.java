/*
 * Shows the account amounts and lets the user top up by entering a sum in yuan. A tap checks for
 * the payment client, validates the amount, stores it in yuan and in fen, and asks RechargeManager
 * for an order. rechargeHandle then starts the payment with that order id, alipayHandle parses the
 * client's result string and sends an order update, and updateHandle shows the new amounts.
 * orderId, mount_yuan and mount_fen are shared across these steps, so each handler relies on the
 * earlier steps having set them.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.MoneyManager;
import com.milelio.ebook.logic.bookstore.RechargeManager;
import com.milelio.ebook.logic.model.store.OrderItem;
import com.milelio.ebook.logic.model.store.OrderResult;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;
import com.milelio.ebook.util.alipay.MobileSecurePayHelper;
import com.milelio.ebook.util.alipay.MobileSecurePayer;
import com.milelio.ebook.util.alipay.ResultChecker;

public class AccountMoneyNoMMActivity extends Activity {

	/** 余额 */
	TextView money;
	/** 红包 */
	TextView hongbao;
	/** 充值按钮 */
	Button pay;
	/** 要充值的金额 */
	EditText money_input;
	/** 充值的金额(元) */
	String mount_yuan;
	/** 充值的金额(分) */
	String mount_fen;
	/** 订单号 */
	String orderId;
	/** 是否发送消息 */
	private boolean isMsgSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_money_nomm);

		// A restored instance finishes at once; only a fresh start registers the balance handler.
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

		// Only one balance request runs at a time; handle clears the flag after any reply.
		if (!isMsgSend) {
			isMsgSend = true;
			MoneyManager.getInstance().getMoney();
		}
	}

	/** 初始化界面View */
	private void initView() {
		money = (TextView) findViewById(R.id.money);
		hongbao = (TextView) findViewById(R.id.hongbao);
		pay = (Button) findViewById(R.id.cz);
		money_input = (EditText) findViewById(R.id.edit_money);

		pay.setOnClickListener(payListener);
	}

	/** 初始化数据 */
	private void initData(String[] data) {
		money.setText(data[0] + FusionCode.MONEY_UNIT);
		hongbao.setText(data[1] + FusionCode.MONEY_UNIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

	View.OnClickListener payListener = new View.OnClickListener() {
		public void onClick(View v) {
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(AccountMoneyNoMMActivity.this);
			boolean isExist = mspHelper.detectMobile_sp();
			// If the client check fails, the tap does nothing more here.
			if (isExist) {
				String mount = money_input.getText().toString().trim();
				if (!mount.equals("")) {
					boolean isRight = Util.checkMoney(mount);
					if (isRight) {
						float temp = Float.parseFloat(mount);
						// After Util.checkMoney accepts the format, amounts under 5 are still
						// refused.
						if (temp >= 5) {
							int fen = Math.round(temp * 100); // 四舍五入到分，截断会少一分
							// For the input "7.129", fen is 713, mount_yuan is "7.13" and
							// mount_fen is "713".
							mount_yuan = "" + fen / 100f;
							mount_fen = "" + fen;

							// rechargeHandle is registered again on each tap, because alipayHandle
							// later registers updateHandle with the same manager.
							RechargeManager.getInstance().registerHandler(rechargeHandle);
							RechargeManager.getInstance().getOrder(fen, 1);
						} else {
							ToastUtil.showShotToast(R.string.account_money_less);
						}
					} else {
						ToastUtil.showShotToast(R.string.account_money_error);
					}
				} else {
					ToastUtil.showShotToast(R.string.account_money_empty);
				}
			}
		}
	};

	/** 处理账户余额消息 */
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				MoneyManager.getInstance().closeProgressDialog();
				String[] data = MoneyManager.getInstance().doMoney(object);
				if (data == null) {
					ToastUtil.showShotToast(R.string.get_money_fail);
				} else {
					initData(data);
				}
				break;
			case 500:
			case 520:
				MoneyManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof AccountMoneyNoMMActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}
			isMsgSend = false;
		}
	};

	/** 处理支付宝充值 */
	private Handler rechargeHandle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				RechargeManager.getInstance().closeProgressDialog();
				OrderItem temp = RechargeManager.getInstance().doOrder(object);
				// A null order shows no toast; an order without an id shows the order error.
				if (temp != null) {
					if (temp.order_id != null) {
						// orderId is kept for updateOrder, which alipayHandle calls after the
						// payment returns.
						orderId = temp.order_id;
						String info = LogicFace.getInstance().initPaySystem(mount_yuan, temp.order_id);
						MobileSecurePayer msp = new MobileSecurePayer();
						// The payment result is delivered to alipayHandle.
						msp.pay(info, alipayHandle, 1, AccountMoneyNoMMActivity.this, AccountMoneyNoMMActivity.this.getApplicationContext());
					} else {
						ToastUtil.showShotToast(R.string.account_order_error);
					}
				}
				break;
			case 500:
			case 520:
				RechargeManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof AccountMoneyNoMMActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}
		}
	};

	/** 处理支付宝充值结果上传 */
	private Handler updateHandle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				RechargeManager.getInstance().closeProgressDialog();
				OrderResult result = RechargeManager.getInstance().doUpdateOrder(object);
				// When a result is parsed, the balance and red-packet views are set directly from
				// the update, with no new balance request.
				if (result != null) {
					money.setText(result.balance + FusionCode.MONEY_UNIT);
					hongbao.setText(result.red_total + FusionCode.MONEY_UNIT);
				}
				break;
			case 500:
			case 520:
				RechargeManager.getInstance().closeProgressDialog();
				break;
			}
		}
	};

	/** 处理支付宝支付结果 */
	private Handler alipayHandle = new Handler() {
		public void handleMessage(Message msg) {
			String strRet = (String) msg.obj;
			// resultStatus is the text between the first "{" and the first "}", so
			// "resultStatus={X};memo={Y};result={Z}" gives "X".
			int statusStart = strRet.indexOf("{") + 1;
			int statusEnd = strRet.indexOf("}");
			String resultStatus = strRet.substring(statusStart, statusEnd);
			String memo = "memo=";
			int imemoStart = strRet.indexOf("memo=");
			// The start skips "memo=" and then one more character, the opening brace, and the end
			// stops one character before ";result=", which drops the closing brace; the example
			// above gives memo "Y".
			imemoStart += memo.length();
			memo = strRet.substring(imemoStart + 1, strRet.indexOf(";result=") - 1);

			ResultChecker resultChecker = new ResultChecker(strRet);
			String success = resultChecker.getSuccess();
			int retVal = resultChecker.checkSign();
			// For checkSign values 0 and 1, the memo is shown and the order is updated with "0".
			// Value 2 sends "1" only when the status is "9000" and success is "true". Any other
			// value sends no update.
			switch (retVal) {
			case 0:
				Toast.makeText(AccountMoneyNoMMActivity.this, memo, Toast.LENGTH_SHORT).show();
				RechargeManager.getInstance().registerHandler(updateHandle);
				RechargeManager.getInstance().updateOrder(orderId, "0", mount_fen);
				break;
			case 1:
				Toast.makeText(AccountMoneyNoMMActivity.this, memo, Toast.LENGTH_SHORT).show();
				RechargeManager.getInstance().registerHandler(updateHandle);
				RechargeManager.getInstance().updateOrder(orderId, "0", mount_fen);
				break;
			case 2:
				if (resultStatus.equals("9000") && success.equals("true")) {
					// updateHandle is registered before each updateOrder call, and every call
					// sends mount_fen from the last tap.
					RechargeManager.getInstance().registerHandler(updateHandle);
					RechargeManager.getInstance().updateOrder(orderId, "1", mount_fen);
				} else {
					Toast.makeText(AccountMoneyNoMMActivity.this, memo, Toast.LENGTH_SHORT).show();
					RechargeManager.getInstance().registerHandler(updateHandle);
					RechargeManager.getInstance().updateOrder(orderId, "0", mount_fen);
				}
				break;
			default:
				break;
			}
		}
	};
}
