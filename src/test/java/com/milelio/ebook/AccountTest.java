/*
 * Drives the app under Robolectric through the store's account button, the login dialog,
 * registration and the account centre tabs, and checks toasts, the static login fields and the
 * server's records. Every test begins with openStore, which resets the static login state, boots
 * the server through AppHost and launches Main before opening the store tab. openAccountCentre
 * adds a login and the account menu's look button on top of that. Asynchronous work is awaited by
 * pumping AppHost.run in loops; clickFor gives up after ten seconds and waitUntil after fifteen.
 * assertNoProgress follows many steps that could leave a progress dialog up.
 */
package com.milelio.ebook;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.BuyManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.service.database.DBHelper;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.account.AccountActivity;
import com.milelio.ebook.ui.activity.account.AccountDetailActivity;
import com.milelio.ebook.ui.activity.account.AccountInfoActivity;
import com.milelio.ebook.ui.activity.account.ChangPwdActivity;
import com.milelio.ebook.ui.activity.account.RegistActivity;
import com.milelio.ebook.ui.activity.dialog.AccountDialog;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;
import com.milelio.ebook.ui.activity.dialog.UnActivateDialog;
import com.milelio.ebook.ui.activity.store.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Logging in and out, auto-login, the unactivated account, registering and the account centre,
 * against the bookstore replacement. The methods share the app's statics: each starts from Main
 * with the login state of a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The server returned by AppHost.boot in openStore, used to add users, credit balances and
	 * check purchases.
	 */
	private BookstoreServer server;
	private HomeActivity home;
	private BaseActivity store;
	/**
	 * The store footer's account button; its text is the login label or the signed-in name.
	 */
	private Button account;

	/**
	 * A wrong password and an unknown user each give their own toast and no login. A correct login
	 * fills the user id and collect_date. The menu's exit puts back the logged-out defaults and
	 * the stored login source.
	 */
	@Test
	public void loginFromStoreFooterRejectsBadInputAndLogsOutClean() throws Exception {
		openStore();
		account.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		login("reader@example.com", "654321");
		assertToast(R.string.login_pwd_error);
		assertNoProgress();
		account.performClick();
		login("nobody@example.com", "123456");
		assertToast(R.string.user_no_exit);
		assertFalse(FusionCode.hasLogin);
		assertNull(LogicFace.user_info);
		assertEquals(store.getString(R.string.login), account.getText().toString());

		account.performClick();
		login("reader@example.com", "123456");
		// Waits on both fields, since the login flag and collect_date need not be set in the same
		// pump.
		waitUntil(() -> FusionCode.hasLogin && LogicFace.collect_date != null);
		assertToast(R.string.login_success);
		assertEquals("reader@example.com", account.getText().toString());
		// The first two characters of use_id are not checked; the rest must be "00" followed by
		// the server's id for this user.
		assertEquals("00" + server.userId("reader@example.com"), FusionCode.use_id.substring(2));
		assertNoProgress();

		account.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof AccountDialog);
		menu.findViewById(R.id.exit).performClick();
		assertFalse(FusionCode.hasLogin);
		assertNull(FusionCode.user);
		// Logout returns use_id to the same eight-zero value that openStore sets.
		assertEquals("00000000", FusionCode.use_id);
		assertEquals(store.getString(R.string.login), account.getText().toString());
		// -1 is the default passed in, so this passes only if user_from is absent or holds -1.
		assertEquals(-1, LogicFace.sPrefer.getInt("user_from", -1));
	}

	/**
	 * Saved preferences with source 0 and stored credentials make Main sign in on its own, with no
	 * dialog.
	 */
	@Test
	public void storedLoginLogsInAgainAtNextStart() throws Exception {
		// Written to the "ebook" preferences before launch, so start-up finds them.
		RuntimeEnvironment.getApplication().getSharedPreferences("ebook", 0).edit().putInt("user_from", 0)
				.putString("user_name", "reader@example.com").putString("user_pwd", "123456").commit();
		openStore();
		waitUntil(() -> FusionCode.hasLogin);
		assertEquals("reader@example.com", account.getText().toString());
		// 服务器与客户端的生日月份同为 1-12（种子用户 5 月；改资料的测试也留在 5 月）
		assertEquals("5", FusionCode.user.birthmonth);
		assertNoProgress();
	}

	/**
	 * Source 1 plus a row in table_thiparty takes the third-party login path. The account is keyed
	 * as from1 with the foreign id, and the nickname comes from screen_name.
	 */
	@Test
	public void storedSinaAccountLogsInWithItsOwnForm() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("ebook", 0).edit().putInt("user_from", 1).commit();
		ContentValues row = new ContentValues();
		row.put("from_where", 1);
		row.put("user_id", "sina-77");
		row.put("screen_name", "微博读者");
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insert("table_thiparty", row);
		db.closeDatabase();
		openStore();
		waitUntil(() -> FusionCode.hasLogin);
		// User/doLogin 带 from 与 exts、不带密码：服务器按 (from, 对方 id) 绑定
		assertEquals("00" + server.userId("from1:sina-77"), FusionCode.use_id.substring(2));
		assertEquals("微博读者", FusionCode.user.nickname);
		assertNoProgress();
	}

	/**
	 * An unactivated account shows UnActivateDialog instead of logging in, with no progress dialog
	 * left. Resend then shows the mail toast and closes the dialog.
	 */
	@Test
	public void unactivatedAccountClosesProgressAndResendsMail() throws Exception {
		openStore();
		// Added after openStore because openStore boots a new server.
		server.addUnactivatedUser("late@example.com", "123456");
		account.performClick();
		login("late@example.com", "123456");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof UnActivateDialog);
		assertNoProgress();
		assertFalse(FusionCode.hasLogin);
		d.findViewById(R.id.unactivate_resend).performClick();
		// The resend is asynchronous, so the toast is awaited instead of checked at once.
		waitUntil(() -> store.getString(R.string.account_email_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(d.isShowing());
	}

	/**
	 * Each of the first six register calls breaks one rule and expects that rule's toast. A valid
	 * form then creates the user, logs in, finishes RegistActivity and opens the account centre on
	 * the info tab.
	 */
	@Test
	public void registerChecksInputThenLogsInAndOpensAccountCentre() throws Exception {
		openStore();
		account.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_dialog_regist).performClick();
		RegistActivity reg = AppHost.waitFor(RegistActivity.class, 5000);
		CheckBox agree = (CheckBox) reg.findViewById(R.id.agree);
		agree.setChecked(true);
		register(reg, "", "123456", "123456", R.string.warning);
		register(reg, "new@example.com", "123456", "1234567", R.string.regist_no_equal);
		agree.setChecked(false);
		register(reg, "new@example.com", "123456", "123456", R.string.legal_warning);
		agree.setChecked(true);
		register(reg, "new@example", "123456", "123456", R.string.email_error);
		// Five characters fail with pwd_error, while the six-character passwords below pass.
		register(reg, "new@example.com", "12345", "12345", R.string.pwd_error);
		register(reg, "reader@example.com", "123456", "123456", R.string.user_exist);
		assertFalse(FusionCode.hasLogin);

		// A toast of 0 makes register click without waiting for any toast.
		register(reg, "new@example.com", "abcdef", "abcdef", 0);
		AccountActivity centre = AppHost.waitFor(AccountActivity.class, 5000);
		assertNotNull(server.userId("new@example.com"));
		assertTrue(FusionCode.hasLogin && reg.isFinishing());
		assertEquals("new@example.com", account.getText().toString());
		AccountInfoActivity info = (AccountInfoActivity) centre.getLocalActivityManager().getCurrentActivity();
		// Gives the info tab time to load the profile before its fields are read.
		AppHost.run(1000);
		assertEquals("new@example.com", ((TextView) info.findViewById(R.id.tag)).getText().toString());
		// 未填的生日显示为 1970-1-1
		assertEquals("1970-1-1", ((TextView) info.findViewById(R.id.edit_birthday)).getText().toString());
	}

	/**
	 * Edits nickname, phone, birthday and sex on the info tab, and checks that a tab round trip
	 * refills the fields with the saved values. It then changes the password through each failure
	 * case and back.
	 */
	@Test
	public void accountCentreEditsProfileAndChangesPassword() throws Exception {
		AccountActivity centre = openAccountCentre();
		AccountInfoActivity info = (AccountInfoActivity) centre.getLocalActivityManager().getCurrentActivity();
		EditText nick = (EditText) info.findViewById(R.id.edit_nick), tel = (EditText) info.findViewById(R.id.edit_tel);
		EditText birth = (EditText) info.findViewById(R.id.edit_birthday);
		assertEquals("读者", nick.getText().toString());
		assertEquals("1990-5-20", birth.getText().toString());
		// A one-character nickname is rejected with tip_nickname.
		nick.setText("小");
		clickFor(info, R.id.commit, R.string.tip_nickname);
		nick.setText("新的昵称");
		// Ten digits fail; the eleven set on the next step pass.
		tel.setText("1390000000");
		clickFor(info, R.id.commit, R.string.account_tel_error);
		tel.setText("13900000000");
		birth.performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(1988, 4, 3);
		// updateDate takes a zero-based month, so 1988, 4, 3 shows in the field as 1988-5-3.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		assertEquals("1988-5-3", birth.getText().toString());
		((RadioButton) info.findViewById(R.id.isWoman)).setChecked(true);
		clickFor(info, R.id.commit, R.string.account_change_success);
		// Blanking the fields and then switching tabs away and back shows that they are refilled
		// from the saved profile, not kept from typing.
		nick.setText("");
		birth.setText("");
		tab(centre, 1);
		tab(centre, 0);
		assertEquals("新的昵称", nick.getText().toString());
		assertEquals("1988-5-3", birth.getText().toString());
		assertTrue(((RadioButton) info.findViewById(R.id.isWoman)).isChecked());

		tab(centre, 1);
		ChangPwdActivity pwd = (ChangPwdActivity) centre.getLocalActivityManager().getCurrentActivity();
		// In turn: a five-character old password, a mismatched confirmation, a wrong old password,
		// then a valid change.
		changePwd(pwd, "12345", "abcdef", "abcdef", R.string.pwd_error);
		changePwd(pwd, "123456", "abcdef", "abcdeg", R.string.pwd_un_equal);
		changePwd(pwd, "000000", "abcdef", "abcdef", R.string.pwd_modify_fail);
		changePwd(pwd, "123456", "abcdef", "abcdef", R.string.pwd_modify_success);
		// A successful change also updates the stored preference and the in-memory user_info.
		assertEquals("abcdef", LogicFace.sPrefer.getString("user_pwd", null));
		assertEquals("abcdef", LogicFace.user_info.pwd);
		changePwd(pwd, "abcdef", "123456", "123456", R.string.pwd_modify_success); // 其余测试仍用原密码
	}

	/**
	 * Credits 500 and buys 102 and 104, then checks the balance tab against the server. The
	 * records tab must show three rows, newest first: 104's 150 and 102's 200 in column three,
	 * then the 500 deposit in column two. Each row is dated yyyy-MM-dd HH:mm.
	 */
	@Test
	public void balanceAndConsumptionRecordsShowEachEntryAndPageThroughAll() throws Exception {
		openStore();
		String uid = server.userId("reader@example.com");
		server.credit(uid, 500);
		account.performClick();
		login("reader@example.com", "123456");
		waitUntil(() -> FusionCode.hasLogin);
		BuyManager.getInstance().buy("102"); // the detail page's buy after its confirmation
		// Waiting for ownership before the next buy fixes the order the records list shows.
		waitUntil(() -> server.owns(uid, "102"));
		BuyManager.getInstance().buy("104");
		waitUntil(() -> server.owns(uid, "104"));
		account.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.look).performClick();
		AccountActivity centre = AppHost.waitFor(AccountActivity.class, 5000);
		AppHost.run(1000);
		tab(centre, 2);
		TextView money = (TextView) centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.money);
		// The field is the server balance followed by MONEY_UNIT.
		assertEquals(server.balance(uid) + FusionCode.MONEY_UNIT, money.getText().toString());

		// one page that is already the last: newest first, purchases in one column, the deposit in the other
		tab(centre, 3);
		AccountDetailActivity detail = (AccountDetailActivity) centre.getLocalActivityManager().getCurrentActivity();
		assertEquals(3, records(detail));
		ListView list = (ListView) detail.findViewById(R.id.list_detail);
		// at the end the footer says so once: later layouts must not set its text again (each set lays out anew)
		final int[] sets = { 0 };
		((TextView) list.findViewById(R.id.info)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				sets[0]++;
			}

			public void afterTextChanged(android.text.Editable s) {
			}
		});
		// A forced relayout must not touch the footer text, which was set once when the end was
		// reached.
		list.requestLayout();
		AppHost.run(500);
		assertEquals(0, sets[0]);
		// expected[i][0] is the two column and expected[i][1] the three column. An empty string
		// means a blank cell; any amount gets MONEY_UNIT appended.
		String[][] expected = { { "", "150" }, { "", "200" }, { "500", "" } };
		for (int i = 0; i < 3; i++) {
			// Index i is offset past the header views so that row i is the i-th record.
			android.view.View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
			assertTrue(((TextView) row.findViewById(R.id.one)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
			for (int col = 0; col < 2; col++) {
				String amount = expected[i][col];
				assertEquals(amount.isEmpty() ? "" : amount + FusionCode.MONEY_UNIT,
						((TextView) row.findViewById(col == 0 ? R.id.two : R.id.three)).getText().toString());
			}
		}
		// 32 more deposits make 35 records, which records has to page through to count.
		for (int i = 0; i < 32; i++) {
			server.credit(uid, 1);
		}
		tab(centre, 2);
		tab(centre, 3);
		// 每次回到本页都从第 1 页重新取：总数与是否到底也要重新取
		assertEquals(35, records(detail));
	}

	// ------------------------------------------------------------------ helpers

	private void openStore() {
		// The test methods share these statics, so each is reset to its logged-out value before
		// the app starts again.
		FusionCode.tabHost = null;
		FusionCode.hasLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.user_info = null;
		LogicFace.collect_date = null;
		LogicFace.account_btn = null;
		LogicFace.freeAccount_btn = null;
		FavoriteManager.getInstance().clear();
		// The server is replaced here, so the helpers and assertions use this test's instance.
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		// Allows up to a minute for Main to reach HomeActivity.
		home = AppHost.waitFor(HomeActivity.class, 60000);
		home.findViewById(R.id.button_store).performClick();
		// Lets the store tab load before its account button is looked up.
		AppHost.run(1000);
		store = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		account = (Button) store.findViewById(R.id.account);
	}

	/**
	 * Signs the seeded reader in and opens the account centre through the account menu's look
	 * button.
	 */
	private AccountActivity openAccountCentre() throws Exception {
		openStore();
		account.performClick();
		login("reader@example.com", "123456");
		waitUntil(() -> FusionCode.hasLogin);
		account.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.look).performClick();
		AccountActivity centre = AppHost.waitFor(AccountActivity.class, 5000);
		AppHost.run(1000);
		return centre;
	}

	/**
	 * Clicks the tab header at index and pumps for a second. As used here, 0 is info, 1 password,
	 * 2 balance and 3 records.
	 */
	private static void tab(AccountActivity centre, int index) {
		((TabHost) centre.findViewById(R.id.tabhost_approval)).getTabWidget().getChildTabViewAt(index).performClick();
		AppHost.run(1000);
	}

	/**
	 * A toast of 0 means none is expected, so the click skips clickFor's wait and assertions.
	 */
	private void register(RegistActivity reg, String name, String pwd, String again, int toast) {
		((EditText) reg.findViewById(R.id.edit_name)).setText(name);
		((EditText) reg.findViewById(R.id.edit_pwd)).setText(pwd);
		((EditText) reg.findViewById(R.id.re_edit_pwd)).setText(again);
		if (toast != 0) {
			clickFor(reg, R.id.regist, toast);
		} else {
			reg.findViewById(R.id.regist).performClick();
		}
	}

	private void changePwd(ChangPwdActivity a, String old, String pwd, String again, int toast) {
		((EditText) a.findViewById(R.id.edit_one)).setText(old);
		((EditText) a.findViewById(R.id.edit_two)).setText(pwd);
		((EditText) a.findViewById(R.id.edit_three)).setText(again);
		clickFor(a, R.id.commit, toast);
	}

	/** Clicks the button and waits for the toast. */
	static void clickFor(Activity a, int button, int toast) {
		// Clearing first keeps an identical earlier toast from satisfying the wait.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		// Pumps in 100 ms steps for up to ten seconds, then asserts, so a timeout fails showing
		// the expected text.
		long end = System.currentTimeMillis() + 10000;
		while (!a.getString(toast).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			AppHost.run(100);
		}
		assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
		assertNoProgress();
	}

	/** Scrolls the records list to its end until no more pages come; the number of rows. */
	private static int records(AccountDetailActivity detail) {
		ListView list = (ListView) detail.findViewById(R.id.list_detail);
		AppHost.run(1000);
		// Twelve one-screen scrolls with half a second each for page loads; this is all the paging
		// the helper does.
		for (int i = 0; i < 12; i++) {
			list.scrollListBy(list.getHeight());
			AppHost.run(500);
		}
		// The adapter count includes header and footer views, so both are subtracted to leave only
		// the records.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Fills in the latest dialog, which must be the login dialog. It clears toasts so assertToast
	 * sees only this attempt, then pumps 1.5 seconds without waiting for any condition.
	 */
	private void login(String name, String pwd) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.login_dialog_name)).setText(name);
		((EditText) d.findViewById(R.id.login_dialog_pwd)).setText(pwd);
		ShadowToast.reset();
		d.findViewById(R.id.login_dialog_login).performClick();
		AppHost.run(1500);
	}

	private void assertToast(int res) {
		// Reads only the latest toast, so it relies on the reset in login.
		assertEquals(store.getString(res), ShadowToast.getTextOfLatestToast());
	}

	/** No progress dialog is left showing (they cannot be cancelled, so they would block the screen). */
	static void assertNoProgress() {
		// Walks every dialog shown so far, dismissed ones included, and fails only on a
		// ProgressDialog that is still showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("progress left showing", d instanceof ProgressDialog && d.isShowing());
		}
	}

	/**
	 * Polls every 100 ms and fails with "timed out" once fifteen seconds have passed.
	 */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppHost.run(100);
		}
	}
}
