/*
 * Tops up the account through UnionPay in a chain of asynchronous steps. A click validates the
 * amount and asks RechargeManager for an order, whose reply goes to rechargeHandle. The order id
 * is then submitted, and the submit reply reaches submitHandler, which passes it to the UnionPay
 * paymain screen. When the user comes back, onResume parses UPOMP's XML result and confirms the
 * order. A second later toastHandler reports success or failure and sends updateOrder, whose reply
 * goes to updateHandle; orderId and mount_fen carry values from the click to these later steps.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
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
import com.unionpay.upomp.tbow.activity.UPOMP;
import com.unionpay.upomp.tbow.paymain;
import com.unionpay.upomp.tbow.utils.MyBaseActivity;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

// 银联充值
public class UnionPayActivity extends Activity {
	Button pay;
	EditText money_input;
	/**
	 * Set on the first click and cleared by onResume, by any rechargeHandle message and by every
	 * validation failure, so a second click in between is ignored.
	 */
	private boolean isClicked = false;
	/**
	 * Filled from the payment result XML in onResume and read in its finally block after parsing.
	 */
	private String respCode = null;
	private String respDesc = null;
	String orderId;
	String mount_yuan;
	String mount_fen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_cz);
		// A recreated instance (non-null bundle) finishes instead of building its views.
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
		
		// UPOMP holds the result of the payment screen; only a string containing "UpPay.Rsp" is
		// parsed, so ordinary resumes skip this block.
		String payResutl = UPOMP.getPayResult();
		if(payResutl!=null&&payResutl.contains("UpPay.Rsp")){
			System.out.println("payResutl : "+payResutl);
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体；解析器不支持时忽略
			try {
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			try {
				Document document = saxReader.read(new ByteArrayInputStream(payResutl.getBytes("UTF-8")));
				Element root = document.getRootElement();
				List<?> children = root.elements(); // content() 还含文本节点
				String merchantOrderId = null;
				String merchantOrderTime = null;
				for (Iterator<?> i = children.iterator(); i.hasNext();) {
					Element elm = (Element) i.next();
					if("respCode".equals(elm.getName())){
						respCode = elm.getText();
					}
					if("respDesc".equals(elm.getName())){
						respDesc = elm.getText();
					}
					if("merchantOrderId".equals(elm.getName())){
						merchantOrderId = elm.getText();
					}
					if("merchantOrderTime".equals(elm.getName())){
						merchantOrderTime = elm.getText();
					}
				}
				// Runs even when some of the four elements were absent, in which case null is
				// passed for them.
				RechargeManager.getInstance().confirmOrder(merchantOrderId, merchantOrderTime);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The finally block runs even if reading or confirmOrder threw. "0000" is the only
				// success code; anything else, including null, sends message 1 with respDesc. Both
				// are delayed by 1000 ms, so the toast and updateOrder happen a second after
				// onResume.
				if (respCode != null && "0000".equals(respCode)) {
					toastHandler.sendEmptyMessageDelayed(0, 1000);
					
				} else {
					toastHandler.sendMessageDelayed(toastHandler.obtainMessage(1, respDesc), 1000);
				}
			}
		}
	}

	private void initView() {
		pay = (Button) findViewById(R.id.cz);
		pay.setText(R.string.account_money_union);
		money_input = (EditText) findViewById(R.id.edit_money);
		pay.setOnClickListener(payListener);
	}

	View.OnClickListener payListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (!isClicked) {
				isClicked = true;
			} else {
				return;
			}
			String mount = money_input.getText().toString().trim();
			if (mount.equals("")) {
				ToastUtil.showShotToast(R.string.account_money_empty);
				isClicked = false;
				return;
			} else {
				// Util.checkMoney decides the format before parseFloat runs. The minimum of 5 is
				// checked on the unrounded float, so "4.996" is rejected although it would round
				// to 500 fen.
				boolean isRight = Util.checkMoney(mount);
				if (isRight) {
					float temp = Float.parseFloat(mount);
					if (temp >= 5) {
						// The amount is rounded to fen, so "12.5" gives 1250 fen and mount_yuan
						// "12.5".
						int fen = Math.round(temp * 100);
						mount_yuan = fen / 100.0f + "";
						mount_fen = fen + "";
						RechargeManager.getInstance().registerHandler(rechargeHandle);
						// The handler is registered before getOrder so the order reply reaches
						// rechargeHandle; the amount goes in fen, and 7 is passed unchanged.
						RechargeManager.getInstance().getOrder(fen, 7);
					} else {
						ToastUtil.showShotToast(R.string.account_money_less);
						isClicked = false;
						return;
					}
				} else {
					ToastUtil.showShotToast(R.string.account_money_error);
					isClicked = false;
					return;
				}
			}
		}
	};
	private Handler rechargeHandle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			// Cleared for every reply, so the button works again once the order request answers,
			// even while submitOrder is still pending.
			isClicked = false;
			switch (what) {
			case 300:
				OrderItem temp = RechargeManager.getInstance().doOrder(object);
				if (temp == null || temp.order_id == null) RechargeManager.getInstance().closeProgressDialog(); // 无订单：不再有回复
				if (temp != null) {
					if (temp.order_id != null) {
						orderId = temp.order_id;
						// submitOrder takes its own handler argument, so its reply goes to
						// submitHandler and not to rechargeHandle.
						RechargeManager.getInstance().submitOrder(orderId , mount_fen , submitHandler);
					} else {
						ToastUtil.showShotToast(R.string.account_order_error);
					}
				}
				break;
			case 500:
				RechargeManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof UnionPayActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			case 520:
				RechargeManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof UnionPayActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}
		};
	};
	/**
	 * The string in a 300 reply is passed to callUnionPay as the payment data; the progress dialog
	 * is closed after any code.
	 */
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				String temp = (String) object;
				callUnionPay( temp );
				break;
			}
			RechargeManager.getInstance().closeProgressDialog();
		};
	};
	private Handler updateHandle = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				RechargeManager.getInstance().doUpdateOrder(object);
				break;
			}
			RechargeManager.getInstance().closeProgressDialog();
		};
	};

	/**
	 * Message 0 marks the order "1" and message 1 marks it "0", both with the orderId and
	 * mount_fen saved at click time; updateHandle is registered first so that it receives the
	 * reply.
	 */
	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			switch (msg.what) {
			case 0:
				Toast.makeText(UnionPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				RechargeManager.getInstance().registerHandler(updateHandle);
				RechargeManager.getInstance().updateOrder(orderId,"1",mount_fen);
				break;
			case 1:
				Toast.makeText(UnionPayActivity.this, "支付失败" + (String) obj, Toast.LENGTH_SHORT).show();
				RechargeManager.getInstance().registerHandler(updateHandle);
				RechargeManager.getInstance().updateOrder(orderId,"0",mount_fen);
				break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState , true);
	}
	
	private void callUnionPay(String tn) {
		// The package name is set before paymain is started; the tn string goes in the "xml"
		// extra, and the result is read back through UPOMP.getPayResult in onResume.
		MyBaseActivity.setPackageName("com.milelio.ebook");
		Intent intent = new Intent(UnionPayActivity.this, paymain.class);
		Bundle bundle = new Bundle();
		bundle.putString("xml", tn);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
