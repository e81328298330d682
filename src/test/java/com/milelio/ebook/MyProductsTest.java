/*
 * Drives the app end to end under Robolectric against an in-process bookstore server. openStore
 * clears the shared statics, boots the server and app, and waits for the store tab to load. call
 * posts DES-encrypted User commands straight to the server to make purchases or read the buy list;
 * the tests then sign in and act on the dialogs and product lists that follow. Progress comes only
 * from advancing the host with AppHost.run, which waitUntil repeats in 100 ms steps until a
 * condition holds or 15 s of wall time pass.
 */
package com.milelio.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.host.ShadowMyEncode;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.GetBuyManager;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.dialog.BatDownloadDialog;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.util.DES;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The bought books: offered for download after login, and the "my products" tab. Books are bought
 * as from another device, through the server's own buyBook; the methods share the app's statics
 * and run in name order (the second sees the first one's shelf).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyProductsTest {

	/**
	 * Set by openStore from AppHost.boot and used to look up the user id that purchases are made
	 * for.
	 */
	private BookstoreServer server;
	/**
	 * The activity hosting the tabs; its shelf view and download-all button are checked after
	 * downloads.
	 */
	private HomeActivity home;
	/**
	 * The store tab's child activity, whose list footer holds the login button used by the first
	 * test.
	 */
	private BaseActivity store;

	/**
	 * Two books are bought for the account before login, so the offer after sign-in must read the
	 * tip with "##" replaced by "2"; in the choice list that follows, book 103's row is clicked to
	 * leave it out, so only 101 must reach status 18 while 103 never gets a shelf node.
	 */
	@Test
	public void a_afterLoginBoughtBooksOffShelfAreOfferedForDownload() throws Exception {
		openStore();
		String uid = server.userId("reader@example.com");
		buyElsewhere(uid, "101");
		buyElsewhere(uid, "103");
		store.findViewById(R.id.account).performClick(); // the list footer's login button
		signIn();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BatDownloadDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.tip_download_left).replace("##", "2"),
				((TextView) offer.findViewById(R.id.info)).getText().toString());
		offer.findViewById(R.id.yes).performClick();
		AppHost.run(300);

		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = choice.getListView();
		assertEquals(2, items.getCount());
		// The choice list's row order is not fixed, so the row holding book 103's title (the one
		// the search in the second test keeps) is found: index 0 if it is first, else 1.
		int skip = "春日散记".equals(items.getItemAtPosition(0)) ? 0 : 1;
		items.performItemClick(items.getChildAt(skip), skip, skip); // leave 103 out
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits on the shelf node rather than on the dialog, because the download goes on after
		// the choice closes.
		waitUntil(() -> node("101") != null && node("101").status == 18);
		assertNull(node("103"));
		assertEquals(View.VISIBLE, home.shelf.getVisibility());
	}

	/**
	 * Runs after the first test by name order, so 101 may already be on the shelf; that is why the
	 * right list is compared with the left list minus the shelf's ids rather than with fixed ids.
	 */
	@Test
	public void b_productsTabListsSyncsSearchesHidesOpensAndDownloadsAll() throws Exception {
		openStore();
		String uid = server.userId("reader@example.com");
		buyElsewhere(uid, "101");
		buyElsewhere(uid, "103");
		FusionCode.tabHost.setCurrentTabByTag("tab5");
		AppHost.run(500);
		BaseActivity products = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		// Before login the tab shows its gray cover and the no-login tip; btn_first leads to the
		// login.
		assertEquals(View.VISIBLE, products.findViewById(R.id.gray).getVisibility());
		assertEquals(home.getString(R.string.product_nologin_tip),
				((TextView) products.findViewById(R.id.product_tip)).getText().toString());
		products.findViewById(R.id.btn_first).performClick();
		signIn();
		// The after-login download offer may or may not appear here; answering no keeps 103 off
		// the shelf for the download-all step at the end.
		if (ShadowDialog.getLatestDialog() instanceof BatDownloadDialog) {
			ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
		}
		ListView left = (ListView) products.findViewById(R.id.list_left);
		ListView right = (ListView) products.findViewById(R.id.list_right);
		// Both purchases must have arrived through the sync before the two lists are compared.
		waitUntil(() -> ids(left).contains("101") && ids(left).contains("103"));
		List<String> offShelf = ids(left);
		offShelf.removeAll(BookShelfManager.getInstance().myBookId);
		assertEquals(offShelf, ids(right));
		assertTrue(offShelf.contains("103"));
		// cached in table_product
		List<String> cached = new ArrayList<String>();
		// Synced rows are also stored locally, so every id shown on the left must be among the
		// cached products.
		for (BuyedListItem i : GetBuyManager.getInstance().getAllProducts()) {
			cached.add(i.book_id);
		}
		assertTrue(cached.containsAll(ids(left)));
		// a failed sync page ends the request (no crash), so the tab can sync again
		java.lang.reflect.Field f = products.getClass().getDeclaredField("handler");
		f.setAccessible(true);
		java.lang.reflect.Field started = products.getClass().getDeclaredField("hasStart");
		started.setAccessible(true);
		started.setBoolean(products, true);
		((android.os.Handler) f.get(products)).obtainMessage(300, LogicFace.getInstance().product_req_id, 0,
				new JSONObject().put("result", "1001")).sendToTarget();
		AppHost.run(200);
		assertFalse(started.getBoolean(products));

		// local search in the shown list
		((EditText) products.findViewById(R.id.edit_search)).setText("散记");
		// The search text matches only book 103's title, so it alone remains; the empty search
		// afterwards brings the full list back for the next steps.
		products.findViewById(R.id.searchbtn).performClick();
		assertEquals(java.util.Arrays.asList("103"), ids(left));
		((EditText) products.findViewById(R.id.edit_search)).setText("");
		products.findViewById(R.id.searchbtn).performClick();

		// a long press hides a book, on the server too
		int pos = ids(left).indexOf("101");
		left.getOnItemLongClickListener().onItemLongClick(left, null, pos, pos);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(1000);
		assertFalse(ids(left).contains("101"));
		// hiddenOnServer lists ids whose server row has display "0", so the hide must have reached
		// the server, not only the local list.
		assertTrue(hiddenOnServer(uid).contains("101,"));

		// a tap opens the detail panel
		left.performItemClick(null, 0, 0);
		AppHost.run(1500);
		assertEquals(View.VISIBLE, products.findViewById(R.id.detail).getVisibility());
		assertEquals("春日散记", ((TextView) products.findViewById(R.id.name)).getText().toString());
		products.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		AppHost.run(300);

		// "download all" offers the books that are not on the shelf
		View all = home.getDownBtn();
		assertEquals(View.VISIBLE, all.getVisibility());
		all.performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ids(right).size(), choice.getListView().getCount());
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> node("103") != null && node("103").status == 18);
		assertEquals(View.VISIBLE, home.shelf.getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	private void openStore() throws Exception {
		// App statics outlive a test method here, so login state, the tab host and the managers'
		// caches are cleared before the server and app start again; without this the second test
		// would begin signed in.
		FusionCode.tabHost = null;
		FusionCode.hasLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.user_info = null;
		LogicFace.collect_date = null;
		LogicFace.isBookCityClicked = false;
		LogicFace.getInstance().hasNobook = false;
		GetBuyManager.getInstance().resetNum();
		FavoriteManager.getInstance().clear();
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		// Waits up to 60 s for the home activity, then opens the store; more than two recommend
		// rows is taken as the store having loaded.
		home = AppHost.waitFor(HomeActivity.class, 60000);
		home.findViewById(R.id.button_store).performClick();
		store = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) store.findViewById(R.id.list_recommend);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
	}

	private void signIn() {
		// A failed login stops the test here through the assertion rather than at a later timeout.
		AppHost.signIn("reader@example.com", "123456");
		assertTrue(FusionCode.hasLogin);
	}

	/** A purchase made on another device: the server's own User/buyBook call. */
	private static String call(String opt, JSONObject data) throws Exception {
		// Builds the request the way the app does: cmd User, the given option, the app version and
		// ts "0", with the data JSON DES-encrypted under the sync key; it is posted as a form body
		// whose APIDATA field is URL-encoded, and the reply's data field is decrypted with the
		// same key and returned as text.
		JSONObject req = new JSONObject().put("cmd", "User").put("opt", opt).put("cv", FusionCode.version)
				.put("ts", "0").put("data", DES.encryptDES(data.toString(), ShadowMyEncode.KEY_SYNC));
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + BookstoreServer.API_HOST + "/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("API=android&VER=1&APIDATA=" + URLEncoder.encode(req.toString(), "UTF-8")).getBytes("UTF-8"));
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		return DES.decryptDES(reply.getString("data"), ShadowMyEncode.KEY_SYNC);
	}

	private static void buyElsewhere(String uid, String bookId) throws Exception {
		// The reply is not checked; a missing purchase shows up later when a wait times out.
		call("buyBook", new JSONObject().put("user_id", uid).put("book_id", bookId));
	}

	private static String hiddenOnServer(String uid) throws Exception {
		// Reads the first 50 rows of the buy list and returns each hidden id followed by a comma,
		// e.g. "101," when only 101 is hidden, so contains("101,") cannot match an id such as
		// 1010.
		String list = call("getBuyList", new JSONObject().put("user_id", uid).put("page", 1).put("perpage", 50));
		StringBuilder out = new StringBuilder();
		org.json.JSONArray rows = new JSONObject(list).getJSONArray("list");
		for (int i = 0; i < rows.length(); i++) {
			if ("0".equals(rows.getJSONObject(i).optString("display"))) {
				out.append(rows.getJSONObject(i).getString("book_id")).append(',');
			}
		}
		return out.toString();
	}

	private static List<String> ids(ListView list) {
		// Only BuyedListItem rows are collected, so any other adapter items are skipped; the
		// list's order is kept.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof BuyedListItem) {
				out.add(((BuyedListItem) o).book_id);
			}
		}
		return out;
	}

	private static com.milelio.ebook.logic.model.MyBookNode node(String id) {
		// Null while the book has no shelf node, which the waits and assertNull rely on.
		return BookShelfManager.getInstance().getMyBookNode(id);
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock while each round advances the host by 100 ms; fail throws,
		// which ends the loop after about 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			AppHost.run(100);
		}
	}
}
