/*
 * Recharges the user's account through Alipay in three stages: a click checks the amount and asks
 * RechargeManager for an order, the order is handed to MobileSecurePayer, and the payer's result
 * is reported back to the server with updateOrder. Each stage's reply comes to its own handler, in
 * this order: rechargeHandle, then alipayHandle, then updateHandle. Each handler is registered
 * with RechargeManager just before the request it answers. The click stores orderId, mount_yuan
 * and mount_fen, and the later handlers read them. The isClicked flag is shared across these steps
 * to block a second payment while one is under way.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.RechargeManager;
import com.milelio.ebook.logic.model.store.OrderItem;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;
import com.milelio.ebook.util.alipay.MobileSecurePayHelper;
import com.milelio.ebook.util.alipay.MobileSecurePayer;
import com.milelio.ebook.util.alipay.ResultChecker;

public class AlipayChargeActivity extends Activity {
	Button pay;
	EditText money_input;
	String mount_yuan;
	String mount_fen;
	String orderId;
	private boolean isClicked = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_cz);
		// A recreated instance with saved state is closed at once rather than rebuilt, so no
		// half-finished payment continues on a restored screen.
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

		// Clearing the flag here enables the pay button again each time the screen comes back to
		// the foreground.
		isClicked = false;
	}

	private void initView() {

		pay = (Button) findViewById(R.id.cz);
		money_input = (EditText) findViewById(R.id.edit_money);
		pay.setOnClickListener(payListener);
	}

	/**
	 * Receives the server's reply to updateOrder. Only code 300 passes its payload to
	 * doUpdateOrder, but the progress dialog is closed whatever the code.
	 */
	private Handler updateHandle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = null;
			switch (what) {

			case 300:// 成功
				object = msg.obj;
				RechargeManager.getInstance().doUpdateOrder(object);
				break;
			}

			RechargeManager.getInstance().closeProgressDialog();
		}
	};

	/**
	 * Receives the reply to getOrder. It keeps the order id for the later updateOrder call and
	 * builds the payer request from the amount in yuan and that id.
	 */
	private Handler rechargeHandle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = null;
			switch (what) {
			case 300:
				object = msg.obj;
				RechargeManager.getInstance().closeProgressDialog();
				OrderItem temp = null;
				temp = RechargeManager.getInstance().doOrder(object);
				if (temp != null) {
					if (temp.order_id != null) {
						orderId = temp.order_id;
						String info = LogicFace.getInstance().initPaySystem(
								mount_yuan, temp.order_id);
						MobileSecurePayer msp = new MobileSecurePayer();
						msp.pay(info, alipayHandle, 1, AlipayChargeActivity.this,
								getApplicationContext());
					} else {
						ToastUtil.showShotToast(R.string.account_order_error);
					}
				}
				break;
			// Codes 500 and 520 are treated as a connection timeout. The toast only shows while
			// this screen is still the toast target, and the button is unblocked.
			case 500:
			case 520:
				RechargeManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof AlipayChargeActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				isClicked = false;
				break;
			}
		}
	};

	private Handler alipayHandle = new Handler() {
		public void handleMessage(Message msg) {

			String strRet = (String) msg.obj;
			isClicked = false;
			// 移动支付客户端返回的结果使用如下格式进行描述： resultStatus={9000};memo={描述};result={签名的参数Map}

			// 获取返回参数中的交易状态和描述
			int statusStart = strRet.indexOf("{") + 1;
			// The status is the text between the first "{" and the first "}", so
			// "resultStatus={9000};..." gives "9000".
			int statusEnd = strRet.indexOf("}");
			String resultStatus = strRet.substring(statusStart, statusEnd);

			String memo_temp = "memo=";
			// Start skips the six characters of "memo={", and the end index sits on the closing
			// "}", so "memo={abc};result=" yields "abc".
			int imemoStart = strRet.indexOf("memo=") + 1;
			imemoStart += memo_temp.length();
			int imemoEnd = strRet.indexOf(";result=") - 1;
			memo_temp = strRet.substring(imemoStart, imemoEnd);

			ResultChecker resultChecker = new ResultChecker(strRet);
			String success = resultChecker.getSuccess();

			int retVal = resultChecker.checkSign();
			
			// Cases 0 and 1 always report failure ("0"). Case 2 reports success ("1") only when
			// the status is "9000" and success is "true". Any other value sends no update.
			switch (retVal) {
			case 0:
				if (memo_temp != null && !"".equals(memo_temp.trim()))
					Toast.makeText(AlipayChargeActivity.this, memo_temp,Toast.LENGTH_SHORT).show();
				RechargeManager.getInstance().registerHandler(updateHandle);
				RechargeManager.getInstance().updateOrder(orderId, "0",mount_fen);//失败
				break;
			case 1:
				if (memo_temp != null && !"".equals(memo_temp.trim()))
					Toast.makeText(AlipayChargeActivity.this, memo_temp,Toast.LENGTH_SHORT).show();
				RechargeManager.getInstance().registerHandler(updateHandle);
				RechargeManager.getInstance().updateOrder(orderId, "0",mount_fen);//失败
				break;
			case 2:
				if (resultStatus.equals("9000") && success.equals("true")) {
					RechargeManager.getInstance().registerHandler(updateHandle);
					RechargeManager.getInstance().updateOrder(orderId, "1",mount_fen);//成功
				}
				
				else {
					if (memo_temp != null && !"".equals(memo_temp.trim()))
						Toast.makeText(AlipayChargeActivity.this, memo_temp,Toast.LENGTH_SHORT).show();
					RechargeManager.getInstance().registerHandler(updateHandle);
					RechargeManager.getInstance().updateOrder(orderId, "0",mount_fen);//失败
				}
				

				break;
			default:
				break;
			}

		}
	};
	View.OnClickListener payListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignores clicks while a payment is already in progress.
			if(isClicked)return;
			isClicked = true;
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
					AlipayChargeActivity.this);
			// The amount is only read when the secure payer is present on the device.
			boolean isExist = mspHelper.detectMobile_sp();
			if (isExist) {
				String mount = money_input.getText().toString().trim();
				if(!mount.equals("")){
					boolean isRight = Util.checkMoney(mount);
					if(isRight){
						float temp = Float.parseFloat(mount);
						// Amounts below 5 yuan are refused.
						if(temp >= 5){
							int fen = Math.round(temp*100);//转换为分（四舍五入，截断会少一分）
							// For an input of "5", fen is 500, mount_yuan becomes "5.0" and
							// mount_fen becomes "500".
							mount_yuan = ""+fen/100.0f;//提交给支付宝的份额
							mount_fen = ""+fen;//提交给服务器的份额
							// rechargeHandle is registered before the request so that the order
							// reply reaches it.
							RechargeManager.getInstance().registerHandler(rechargeHandle);
							RechargeManager.getInstance().getOrder(fen,1);
						}else{
							ToastUtil.showShotToast(R.string.account_money_less);
							isClicked = false;
						}
					}else{
						ToastUtil.showShotToast(R.string.account_money_error);
						isClicked = false;
					}
				}else{
					ToastUtil.showShotToast(R.string.account_money_empty);
					isClicked = false;
				}
				
			}

		}
	};
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state handed to SavePower here is what makes onCreate close the recreated instance.
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
