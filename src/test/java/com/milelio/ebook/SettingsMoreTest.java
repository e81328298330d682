/*
 * Checks the settings screen and the screens it opens by driving them through the real UI against
 * a freshly booted BookstoreServer. Outcomes are read from the server's request log, the latest
 * toast, the activities and services started, preferences and the app's shared statics. start()
 * boots the server and launches Main, and settings() then opens SettingActivity from the home
 * screen. Two tests call start() again mid-test so that they can prove saved state is read back at
 * the next start.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.ImgControlDBHelper;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.report.AdReportDBHelper;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.BookShareActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.HtmlActivity;
import com.milelio.ebook.ui.activity.bookshelf.ReActivity;
import com.milelio.ebook.ui.activity.dialog.AccountDialog;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;
import com.milelio.ebook.ui.activity.more.FeedBackActivity;
import com.milelio.ebook.ui.activity.more.HelpActivity;
import com.milelio.ebook.ui.activity.more.RecomAppActivity;
import com.milelio.ebook.ui.activity.more.SettingActivity;
import com.milelio.ebook.ui.activity.more.SettingMoreActivity;
import com.milelio.ebook.ui.activity.more.ShareSettingActivity;
import com.milelio.ebook.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the screens it opens, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMoreTest {

	/**
	 * Replaced on each start(), so a restarted test reads the new server's log.
	 */
	private BookstoreServer server;

	private HomeActivity start() {
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		// Waits up to 60 s for the home screen after launching Main.
		return AppHost.waitFor(HomeActivity.class, 60000);
	}

	private SettingActivity settings(HomeActivity home) {
		home.findViewById(R.id.btn_setting).performClick();
		return AppHost.waitFor(SettingActivity.class, 5000);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void back(Activity a) {
		// Both key events are sent because an activity acts on back only when the up follows a
		// tracked down.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private String toast() {
		// With no toast shown, this yields the text "null", so the comparisons simply fail.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void settingsAreSavedOnBackAndReadAtTheNextStart() {
		HomeActivity home = start();
		SettingActivity set = settings(home);
		assertTrue(text(set, R.id.textview_version).contains(FusionCode.version));

		// push notifications off: saved and sent to the server, the result shown
		ToggleButton notify = (ToggleButton) set.findViewById(R.id.notify);
		// Notifications are on by default. One click must both save false under "notify" and send
		// setnotification.
		assertTrue(notify.isChecked());
		notify.performClick();
		AppHost.run(1500);
		assertFalse(LogicFace.sPrefer.getBoolean("notify", true));
		assertTrue(server.log.toString(), server.log.toString().contains("user/setnotification"));
		assertEquals(str(R.string.setting_notify_success), toast());

		// no jump to the shelf after a download (on by default), and a 30-minute reading reminder
		ToggleButton jump = (ToggleButton) set.findViewById(R.id.download_set);
		assertTrue(jump.isChecked());
		jump.performClick();
		// This toast is checked with no AppHost.run, so it must appear at once on the click.
		assertEquals(str(R.string.setting_download_jump_off), toast());
		set.findViewById(R.id.switch_bottom_lay).performClick();
		// Item 2 of the reminder dialog is chosen, and the row then shows READTIPS[2].
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(FusionCode.READTIPS[2].toString(), text(set, R.id.time_setting_txt));
		// Leaving with back is what saves need_jump and tip_index into LogicFace.
		back(set);
		assertFalse(LogicFace.getInstance().need_jump);
		assertEquals(2, LogicFace.getInstance().tip_index);

		// the next start reads them back
		LogicFace.getInstance().need_jump = true;
		LogicFace.getInstance().tip_index = 0;
		home = start();
		assertFalse(LogicFace.getInstance().need_jump);
		assertEquals(2, LogicFace.getInstance().tip_index);
		set = settings(home);
		// The settings screen also shows the saved values: both toggles off and the reminder from
		// READTIPS[2].
		assertFalse(((ToggleButton) set.findViewById(R.id.notify)).isChecked());
		assertFalse(((ToggleButton) set.findViewById(R.id.download_set)).isChecked());
		assertEquals(FusionCode.READTIPS[2].toString(), text(set, R.id.time_setting_txt));
	}

	@Test
	public void accountRowLogsInThenShowsTheAccountAndLogsOut() {
		HomeActivity home = start();
		SettingActivity set = settings(home);
		assertEquals(str(R.string.account_setting_tip), text(set, R.id.account_setting_txt));

		// logged out: the screen closes with 9003 and home shows the login dialog
		set.findViewById(R.id.login_lay).performClick();
		// While logged out, the account row finishes the screen with result 9003 and does not open
		// anything itself.
		assertTrue(set.isFinishing());
		assertEquals(9003, shadowOf(set).getResultCode());
		((ShadowActivity) Shadow.extract(home)).receiveResult(new Intent(home, SettingActivity.class), 9003, null);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		AppHost.signIn("reader@example.com", "123456");
		assertTrue(FusionCode.hasLogin);

		// logged in: the row shows the account, its dialog logs out
		set = settings(home);
		assertEquals("reader@example.com", text(set, R.id.account_setting_txt));
		set.findViewById(R.id.login_lay).performClick();
		Dialog account = ShadowDialog.getLatestDialog();
		assertTrue(account instanceof AccountDialog);
		// The account dialog's exit button logs out: use_id returns to "00000000", the row shows
		// the tip again and the stored info becomes null.
		account.findViewById(R.id.exit).performClick();
		assertFalse(FusionCode.hasLogin);
		assertEquals("00000000", FusionCode.use_id);
		assertEquals(str(R.string.account_setting_tip), text(set, R.id.account_setting_txt));
		assertEquals(null, SettingManager.getInstance().getInfo());
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsText() {
		SettingActivity set = settings(start());
		set.findViewById(R.id.other_middle_one_lay).performClick();
		FeedBackActivity fb = AppHost.waitFor(FeedBackActivity.class, 5000);
		((EditText) fb.findViewById(R.id.edit_msg)).setText("   ");
		fb.findViewById(R.id.btn_send).performClick();
		AppHost.run(500);
		assertEquals(str(R.string.feed_back_error), toast());
		assertFalse(server.log.toString().contains("user/feedback"));

		((EditText) fb.findViewById(R.id.edit_msg)).setText("字太小");
		fb.findViewById(R.id.btn_send).performClick();
		AppHost.run(1500);
		// The sent text must appear verbatim in the log, after which a success toast is shown and
		// the screen closes.
		assertTrue(server.log.toString(), server.log.toString().contains("字太小"));
		assertEquals(str(R.string.send_message_success), toast());
		assertTrue(fb.isFinishing());
	}

	@Test
	public void aboutShowsTheTipAndPromosAndCachesIconsUntilTheStampExpires() throws Exception {
		SettingActivity set = settings(start());
		set.findViewById(R.id.other_bottom_lay).performClick();
		SettingMoreActivity about = AppHost.waitFor(SettingMoreActivity.class, 5000);
		// Gives the screen 1500 ms to load the about text and the promo list from the server.
		AppHost.run(1500);
		assertTrue(text(about, R.id.textview_about).contains("本地测试书城"));
		LinearLayout list = (LinearLayout) about.findViewById(R.id.adlist);
		assertEquals(1, list.getChildCount());

		// the icon is cached on the SD card, and the cache's start time is now
		String url = "http://img.bookshop.example/ad/701.png";
		// The cache path is SD_PATH + STORE_COVER_PATH + the file name that Util derives from the
		// URL.
		File icon = new File(FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH + Util.getImgFileName(url));
		assertTrue(icon.exists());
		// The cache's start time is stored as epoch milliseconds and must fall within the last
		// minute.
		long stamp = Long.parseLong(new ImgControlDBHelper().getStart_time());
		assertTrue(System.currentTimeMillis() - stamp < 60000);

		// a tap reports it and opens its link
		list.getChildAt(0).performClick();
		// A tap starts an activity whose data is the promo's link, and it also sends a
		// dorecomappstats report.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://wap.bookshop.example/help.html", web.getDataString());
		AppHost.run(1000);
		assertTrue(server.log.toString().contains("report/dorecomappstats"));

		// at the next start the cache is kept while the stamp lasts and cleared once it has passed
		icon.setLastModified(0);
		String[] stamps = { "86400", "0" };
		for (String s : stamps) {
			// The ImageManager singleton is cleared by reflection, so each launch builds a new one
			// and runs its cache check again.
			Field instance = ImageManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			// With "86400" the file must keep its time of 0, so it was kept. With "0" its time
			// must be above 0, so it was fetched again. The file exists in both cases.
			SystemInitManager.getInstance().getSwictNode().coverRefetchStamp = s;
			AppHost.launch(SettingMoreActivity.class, null);
			AppHost.run(1500);
			assertTrue(icon.exists());
			assertEquals(s, s.equals("0"), icon.lastModified() > 0);
		}
		// After the expired stamp, the cache's start time has moved past the first stamp.
		assertTrue(Long.parseLong(new ImgControlDBHelper().getStart_time()) > stamp);
	}

	@Test
	public void recommendedAppTapIsReportedAndKeptUntilAccepted() {
		SettingActivity set = settings(start());
		set.findViewById(R.id.other_top_lay).performClick();
		RecomAppActivity apps = AppHost.waitFor(RecomAppActivity.class, 5000);
		AppHost.run(1500);
		GridView grid = (GridView) apps.findViewById(R.id.recomapp);
		assertEquals(1, grid.getAdapter().getCount());
		String icon = "http://img.bookshop.example/app/3401b.png";
		assertTrue(new File(FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH + Util.getImgFileName(icon)).exists());
		// The icon view is found by a tag equal to its URL and must hold a drawable from the
		// cached file.
		assertNotNull(((ImageView) grid.findViewWithTag(icon)).getDrawable());

		// the server can't be reached: the browser opens, the report is kept
		String port = System.getProperty("http.proxyPort");
		// Proxy port 1 makes the report request fail. The old value is restored in finally so that
		// later requests work.
		System.setProperty("http.proxyPort", "1");
		try {
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			AppHost.run(1500);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://wap.bookshop.example/app/notes.html", web.getDataString());
		// The failed report is kept as one pending item of type "1".
		assertEquals(1, new AdReportDBHelper().getAllItems("1").size());

		// the next tap sends both, and the accepted reports are dropped
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppHost.run(1500);
		// The last request must be a report in which id 3401 occurs twice; splitting on it gives 3
		// parts, so both taps went in one request.
		String sent = server.log.get(server.log.size() - 1);
		assertTrue(sent, sent.startsWith("report/dorecomappstats") && sent.split("3401").length == 3);
		// Once the server accepts it, the pending report table is empty.
		assertEquals(0, new AdReportDBHelper().getAllItems("1").size());
	}

	@Test
	public void helpRowOpensTheHelpBook() {
		SettingActivity set = settings(start());
		set.findViewById(R.id.other_middle_two_lay).performClick();
		AppHost.waitFor(HelpActivity.class, 5000);
		Intent book = null;
		// The help screen starts the book asynchronously, so the test polls up to 30 times, 100 ms
		// apart.
		for (int i = 0; i < 30 && book == null; i++) {
			AppHost.run(100);
			book = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
		// The help book is opened as book id "0".
		assertEquals("0", book.getStringExtra("bookid"));
	}

	@Test
	public void mmPageOpensInTheViewerAndTheClickIsReported() {
		SettingActivity set = settings(start());
		set.findViewById(R.id.other_middle_zero_lay).performClick();
		HtmlActivity page = AppHost.waitFor(HtmlActivity.class, 5000);
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The viewer loads MM_URL with its title bar shown and reports the click under id 3701.
		assertEquals(FusionCode.MM_URL, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.relative_title_html).getVisibility());
		AppHost.run(1500);
		assertTrue(server.log.toString(), server.log.toString().contains("report/dorecomappstats"));
		assertTrue(server.log.toString().contains("3701"));
		back(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void localHtmlBookOpensInTheViewer() throws Exception {
		HomeActivity home = start();
		File file = new File(FusionCode.SD_PATH, "page.html");
		file.getParentFile().mkdirs();
		// Writes a small UTF-8 HTML file under SD_PATH to be imported as a local book.
		Files.write(file.toPath(), "<html><body>你好</body></html>".getBytes("UTF-8"));
		home.findViewById(R.id.button_local).performClick();
		((ShadowActivity) Shadow.extract(home)).receiveResult(new Intent(home, ReActivity.class), 9001,
				new Intent().putExtra("filepath", file.getPath()));
		AppHost.run(500);
		GridView shelf = (GridView) home.findViewById(R.id.grid_shelves);
		shelf.performItemClick(null, 0, 0);
		HtmlActivity page = AppHost.waitFor(HtmlActivity.class, 5000);
		assertEquals("file://" + file.getPath(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.relative_title_html).getVisibility());
	}

	@Test
	public void sharingAndBindingEndNotBound() {
		HomeActivity home = start();
		// the reader's share button hands on the selected passage
		BookShareActivity share = AppHost.launch(BookShareActivity.class,
				new Intent(home, BookShareActivity.class).putExtra("content", "山城的雨"));
		assertEquals("山城的雨", text(share, R.id.editText_content));
		int[] platforms = { R.id.button_wb_xl, R.id.button_wb_tx, R.id.button_wb_rr, R.id.button_wb_kx };
		for (int platform : platforms) {
			// Each platform is chosen and sent without binding. Each must fail authorisation, stay
			// unbound and leave the share screen open.
			share.findViewById(platform).performClick();
			share.findViewById(R.id.button_send).performClick();
			AppHost.run(200);
			assertEquals(str(R.string.wb_auth_fail), toast());
			assertEquals(str(R.string.reading_wb_nobind), text(share, R.id.textview_username));
		}
		assertFalse(share.isFinishing());

		SettingActivity set = settings(home);
		set.findViewById(R.id.share_lay).performClick();
		ShareSettingActivity accounts = AppHost.waitFor(ShareSettingActivity.class, 5000);
		int[] binds = { R.id.share_setting_sina_bind, R.id.share_setting_tencent_bind,
				R.id.share_setting_renren_bind, R.id.share_setting_kaixin_bind };
		int[] nicks = { R.id.share_setting_sina_nick, R.id.share_setting_tencent_nick,
				R.id.share_setting_renren_nick, R.id.share_setting_kaixin_nick };
		for (int i = 0; i < 4; i++) {
			// Each of the four bind buttons must fail authorisation and leave its nick showing
			// unbound.
			accounts.findViewById(binds[i]).performClick();
			AppHost.run(200);
			assertEquals(str(R.string.wb_auth_fail), toast());
			assertEquals(str(R.string.share_setting_unbind), text(accounts, nicks[i]));
		}
		// After all four failures, no share account has been stored.
		assertEquals(0, SettingManager.getInstance().getAccounts().size());
	}
}
