/*
 * Drives each recharge screen through the running app and checks the toasts, dialogs, server
 * request log and balance it leaves. open() boots the server, logs in and reaches the money tab.
 * pay(), clickFor() and confirmAndExpectFailure() fill fields, press a button and check the
 * outcome. JUnit builds a new instance for every test, so money is null at each test's first
 * open(), which resets the shared statics and boots again. A second open() in the same test reuses
 * the cached tab. waitUntil() polls until the app has caught up.
 */
package com.milelio.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TabHost;


import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.RechargeManager;
import com.milelio.ebook.logic.model.store.OrderResult;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.account.AccountActivity;
import com.milelio.ebook.ui.activity.account.AlipayChargeActivity;
import com.milelio.ebook.ui.activity.account.PhoneCardChargeActivity;
import com.milelio.ebook.ui.activity.account.SMSChargeActivity;
import com.milelio.ebook.ui.activity.account.UnionPayActivity;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.unionpay.upomp.tbow.paymain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Recharge from the account centre's money tab by Alipay, UnionPay, phone card and SMS: the input
 * checks, and each payment ends unpaid through the stand-ins and the replacement's pay pages with
 * the balance unchanged. The methods share the app's statics: each starts from Main logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	/**
	 * Assigned by AppHost.boot() in open(). It is null until the first open() of a test.
	 */
	private BookstoreServer server;
	/**
	 * The money-tab activity cached by open(). Later rows in the same test are clicked on it
	 * without logging in again.
	 */
	private Activity money;

	@Test
	public void alipayChecksAmountAndEndsUnpaidWithTheAmountInWholeFen() throws Exception {
		Activity a = open(R.id.alipay_lay, AlipayChargeActivity.class);
		// The three refusals come in order: an empty field, a malformed number, and an amount too
		// small at 4.99. Each is matched by its toast.
		pay(a, "", R.string.account_money_empty);
		pay(a, "8.1.1", R.string.account_money_error);
		pay(a, "4.99", R.string.account_money_less);
		// A toast id of 0 means pay() only clicks and asserts nothing, because the outcome arrives
		// later.
		pay(a, "8.11", 0);
		// Both conditions are required so that the log check below runs only after the updateorder
		// request has been recorded.
		waitUntil(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()) && log().contains("updateorder"));
		// 8.11 元是 811 分（截断会得 810）；结果为未付
		assertTrue(log(), log().matches("(?s).*user/updateorder \\{[^}]*\"result\":\"0\"[^}]*\"amount\":\"811\".*"));
		assertNoProgress();
		// The unpaid order must leave the logged-in reader's balance at 0.
		assertEquals(0, server.balance(server.userId("reader@example.com")));
	}

	@Test
	public void unionPayClosesProgressWithoutOrderAndReportsThePluginsFailure() throws Exception {
		UnionPayActivity a = open(R.id.unionpay_lay, UnionPayActivity.class);
		pay(a, "20000", 0); // 超过单笔上限：服务器不建订单，进度框也要关
		waitUntil(() -> log().contains("createorder"));
		// After the createorder request is seen, the app gets a further 500 ms before the progress
		// check.
		AppHost.run(500);
		assertNoProgress();
		pay(a, "12.5", 0);
		// Waits up to 10 s for the payment plugin's activity to start.
		AppHost.waitFor(paymain.class, 10000);
		// Pausing and then resuming the charge screen mimics coming back from the plugin. After
		// that the test expects the result toast and the order requests.
		AppHost.instrumentation().callActivityOnPause(a);
		AppHost.instrumentation().callActivityOnResume(a);
		waitUntil(() -> log().contains("updateorder"));
		// 插件的结果（带缩进的 XML）读出描述与订单时间，并向服务器确认
		assertEquals("支付失败未支付", ShadowToast.getTextOfLatestToast());
		// The order id is LO followed by digits, and the order time has exactly 14 digits.
		assertTrue(log(), log().matches("(?s).*determine\\.php\\?merchantOrderId=LO\\d+&merchantOrderTime=\\d{14}.*"));
		// 12.5 yuan is sent as 1250 fen.
		assertTrue(log(), log().matches("(?s).*user/updateorder \\{[^}]*\"result\":\"0\"[^}]*\"amount\":\"1250\".*"));
		assertNoProgress();
		assertEquals(0, server.balance(server.userId("reader@example.com")));
	}

	@Test
	public void phoneCardAndSmsCheckInputAndEndInTheFailureDialog() throws Exception {
		PhoneCardChargeActivity card = open(R.id.phonecard_lay, PhoneCardChargeActivity.class);
		// Pressing charge before a card type is chosen gives the type error.
		clickFor(card, R.id.phone_cz, R.string.phonecard_type_error);
		card.findViewById(R.id.phone_select).performClick();
		// Item 1 of the choice dialog selects 20 yuan, as the next assertion shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("20" + card.getString(R.string.yuan), text(card, R.id.phone_select));
		set(card, R.id.phone_edit_account, "1234567890123456");
		// A 16-digit card number is refused, and the 17-digit one set next passes on to the
		// password check.
		clickFor(card, R.id.phone_cz, R.string.phonecard_account_error);
		set(card, R.id.phone_edit_account, "12345678901234567");
		set(card, R.id.phone_pwd_edit, "12345678901234567");
		// A 17-digit password is refused, and the 18-digit one set next is accepted.
		clickFor(card, R.id.phone_cz, R.string.phonecard_pwd_error);
		set(card, R.id.phone_pwd_edit, "123456789012345678");
		// The request code is the account, the amount and the password joined: "12345678901234567"
		// + "20" + "123456789012345678".
		confirmAndExpectFailure(card, R.id.phone_cz, "wapdhkcz.php?code=1234567890123456720123456789012345678");

		// The card screen is closed before the SMS row is opened on the same cached money tab.
		card.finish();
		SMSChargeActivity sms = open(R.id.sms_lay, SMSChargeActivity.class);
		// With both fields empty, the commit error comes first.
		clickFor(sms, R.id.sms_cz, R.string.ydsms_commit_error);
		set(sms, R.id.phonenum_edit, "1390000000");
		set(sms, R.id.phonemoney_edit, "10");
		// A 10-digit phone number is refused, and 4 is then refused as too small.
		clickFor(sms, R.id.sms_cz, R.string.account_tel_error);
		set(sms, R.id.phonenum_edit, "13900000000");
		set(sms, R.id.phonemoney_edit, "4");
		clickFor(sms, R.id.sms_cz, R.string.account_money_less);
		set(sms, R.id.phonemoney_edit, "10");
		// The SMS request carries only the 11-digit phone number as its code.
		confirmAndExpectFailure(sms, R.id.sms_cz, "cmpaysms.php?code=13900000000");
		assertEquals(0, server.balance(server.userId("reader@example.com")));
	}

	@Test
	public void updateOrderGivesEachRedBagItsOwnCountAndExpiry() throws Exception {
		// The two bags have their own balances (100 and 200) and expiries, unlike the parent's
		// expiry of 1900000000.
		JSONObject data = new JSONObject("{\"balance\":\"800\",\"redbag\":{\"balance\":\"300\",\"expire\":\"1900000000\","
				+ "\"total\":\"300\",\"list\":[{\"id\":\"1\",\"balance\":\"100\",\"expire\":\"1800000000\"},"
				+ "{\"id\":\"2\",\"balance\":\"200\",\"expire\":\"1900000000\"}]}}");
		OrderResult r = RechargeManager.getInstance().parseUpdateData(data);
		// Each list entry's own balance becomes its count, and its own expiry is kept instead of
		// the parent's.
		assertEquals("100", r.redBugs.get(0).count);
		assertEquals("1800000000", r.redBugs.get(0).expire);
		assertEquals("200", r.redBugs.get(1).count);
		// red_total is taken from the redbag's total field, here "300".
		assertEquals("300", r.red_total);
	}

	// ------------------------------------------------------------------ helpers

	/** From Main: the store footer's account button, log in, the account centre, its money tab, a row. */
	private <T extends Activity> T open(int row, Class<T> type) throws Exception {
		if (money == null) {
			// Static fields outlive a test instance, so the logged-out state is restored here
			// before boot. Otherwise an earlier test's login would carry over.
			FusionCode.tabHost = null;
			FusionCode.hasLogin = false;
			FusionCode.use_id = "00000000";
			FusionCode.user = null;
			LogicFace.user_info = null;
			LogicFace.account_btn = null;
			FavoriteManager.getInstance().clear();
			server = AppHost.boot();
			AppHost.launch(Main.class, null);
			HomeActivity home = AppHost.waitFor(HomeActivity.class, 60000);
			home.findViewById(R.id.button_store).performClick();
			AppHost.run(1000);
			// The store tab runs as a child activity in home's LocalActivityManager, so its views
			// are found there.
			BaseActivity store = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
			store.findViewById(R.id.account).performClick();
			// While logged out, the account button opens the login dialog, which is taken as the
			// latest dialog.
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.login_dialog_name)).setText("reader@example.com");
			((EditText) d.findViewById(R.id.login_dialog_pwd)).setText("123456");
			d.findViewById(R.id.login_dialog_login).performClick();
			waitUntil(() -> FusionCode.hasLogin);
			// Pressed again after login, the account button shows a dialog whose look button opens
			// the account centre.
			store.findViewById(R.id.account).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.look).performClick();
			AccountActivity centre = AppHost.waitFor(AccountActivity.class, 5000);
			((TabHost) centre.findViewById(R.id.tabhost_approval)).getTabWidget().getChildTabViewAt(2).performClick();
			AppHost.run(1000);
			money = centre.getLocalActivityManager().getCurrentActivity();
		}
		money.findViewById(row).performClick();
		// Waits up to 5 s for the row's activity of the requested type.
		return AppHost.waitFor(type, 5000);
	}

	private void pay(Activity a, String amount, int toast) {
		set(a, R.id.edit_money, amount);
		if (toast != 0) {
			clickFor(a, R.id.cz, toast);
		} else {
			// The toast record is cleared so that a later check sees only toasts raised by this
			// click.
			ShadowToast.reset();
			a.findViewById(R.id.cz).performClick();
		}
	}

	/**
	 * Presses the button, confirms with the positive button, then expects a new alert titled
	 * order_result_fail. It also expects the payment page in the log and no progress left showing.
	 */
	private void confirmAndExpectFailure(Activity a, int button, String page) throws Exception {
		a.findViewById(button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialogs are compared by identity, so the wait ends only when a different alert has
		// become the latest.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals(a.getString(R.string.order_result_fail),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(log(), log().contains(page));
		assertNoProgress();
	}

	private String log() {
		// Holds the log's monitor while rendering it, so the copy matches any writer that locks
		// the same object.
		synchronized (server.log) {
			return server.log.toString();
		}
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * If the click raises no toast, the latest toast text is null and the assertion fails.
	 */
	private static void clickFor(Activity a, int button, int toast) {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		AppHost.run(300);
		assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private static void assertNoProgress() {
		// Any ProgressDialog that is still showing fails the test, whether or not other dialogs
		// are open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("progress left showing", d instanceof ProgressDialog && d.isShowing());
		}
	}

	private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The 15 s deadline is wall-clock time, and the app is stepped by AppHost.run(100) between
		// checks.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppHost.run(100);
		}
	}
}
