/*
 * Presses the store's buy and trial buttons under Robolectric and follows the results onto the
 * home shelf. It checks the shelf manager's node statuses, toasts, and the server's ownership and
 * balances. openStore resets the statics and waits for the recommendation list. openBook opens a
 * book's detail panel from that list or from the search tab. Gate puts a local HTTP proxy in front
 * of the bookstore server by swapping the http.proxyPort system property, so one test can make the
 * book file fail, announce a large size or arrive slowly.
 */
package com.milelio.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.adapter.BookShelfAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.Callable;

/**
 * Buying from the store's detail panel, the full download to the shelf (failure and retry, the
 * non-WiFi prompt, pause and resume) and trial reading, against the bookstore replacement. The
 * methods share the app's statics: each starts from Main with the login state reset and uses its
 * own book.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyDownloadTest {

	private BookstoreServer server;
	private HomeActivity home;
	/**
	 * Reassigned by openBook when it switches to the search tab.
	 */
	private BaseActivity store;

	/**
	 * Paid book 102: the first click asks for login. A confirmed buy with no money shows
	 * detail_money_less and changes nothing. After a 500 credit the buy charges 200 (500 - 200 =
	 * 300), the book reaches status 18 on the shelf, and tapping it opens the reader.
	 */
	@Test
	public void paidBookNeedsLoginConfirmationAndBalanceThenDownloadsAndOpens() throws Exception {
		openStore();
		openBook("102");
		click(R.id.buy);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		signIn();
		String uid = server.userId("reader@example.com");

		click(R.id.buy);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message names the book.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("剑影江湖"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> store.getString(R.string.detail_money_less).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.owns(uid, "102"));
		// A failed purchase leaves no shelf node.
		assertNull(node("102"));

		server.credit(uid, 500);
		click(R.id.buy);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> node("102") != null && node("102").status == 18);
		assertTrue(server.owns(uid, "102"));
		assertEquals(300, server.balance(uid));
		assertEquals(android.view.View.VISIBLE, home.shelf.getVisibility());

		tapShelf("102");
		BookActivity reader = AppHost.waitFor(BookActivity.class, 20000);
		assertEquals("102", reader.getIntent().getStringExtra("bookid"));
	}

	/**
	 * Feeds receipts straight into the store's buyHandler, one for another user and one for a book
	 * other than the open 104. Neither may create a shelf node, and the buy button keeps its
	 * label.
	 */
	@Test
	public void receiptForAnotherUserOrBookStartsNoDownload() throws Exception {
		openStore();
		openBook("104");
		click(R.id.buy);
		signIn();
		// buyHandler is private, so it is read by reflection.
		android.os.Handler buyHandler = (android.os.Handler) field(BaseActivity.class, "buyHandler").get(store);
		for (String[] r : new String[][] { { "00009999", "104" }, { FusionCode.use_id, "105" } }) {
			// The data field is the receipt JSON, DES-encrypted under the key MyEncode.a1 returns.
			String data = com.milelio.ebook.util.DES.encryptDES(new org.json.JSONObject().put("user_id", r[0])
					.put("book_id", r[1]).toString(), com.milelio.ebook.util.MyEncode.a1());
			buyHandler.obtainMessage(300, new org.json.JSONObject().put("result", "1000").put("data", data)).sendToTarget();
			AppHost.run(500);
			assertNull(node("104"));
			assertNull(node("105"));
		}
		assertEquals(store.getString(R.string.detail_buy), ((android.widget.Button) store.findViewById(R.id.buy)).getText().toString());
	}

	/**
	 * Free book 101 through Gate: a 500 reply leaves node status 2. The retry against a 6 MB
	 * announcement raises the not-WiFi prompt at status 9. Trickle mode is paused after at least
	 * 1000 bytes, and the resume must send a Range starting at the kept length.
	 */
	@Test
	public void downloadRetriesAsksOffWifiPausesAndResumesWithRange() throws Exception {
		Gate gate = new Gate();
		openStore();
		openBook("101");
		click(R.id.buy);
		signIn();
		// openStore sets this to true; the check below expects the store still showing after the
		// buy.
		LogicFace.getInstance().need_jump = false;
		// From here on the app's traffic goes through Gate, until finally restores the proxy port.
		gate.open();
		try {
			gate.mode = "fail";
			click(R.id.buy); // a free book: bought at once, no confirmation
			assertEquals(store.getString(R.string.shop_download_tip), ShadowToast.getTextOfLatestToast());
			assertEquals(android.view.View.VISIBLE, home.store.getVisibility());
			assertTrue(server.owns(server.userId("reader@example.com"), "101"));
			waitUntil(() -> node("101") != null && node("101").status == 2);

			tapShelf("101"); // failed: the retry dialog
			gate.mode = "big";
			// In big mode the retry sees a 6 MB length, and the not-WiFi prompt is awaited next.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> home.getString(R.string.tip_not_wifi).equals(String.valueOf(
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			assertEquals(9, node("101").status);

			gate.mode = "trickle";
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Trickle sends its first 1000 bytes at once, so this waits for that part and for
			// status 1.
			waitUntil(() -> new File(node("101").savePath).length() >= 1000 && node("101").status == 1);
			tapShelf("101"); // pause
			waitUntil(() -> node("101").status == 9);
			long kept = new File(node("101").savePath).length();
			// The partial file must be non-empty and shorter than the whole book.
			assertTrue(kept > 0 && kept < gate.book.length);

			gate.mode = "pass";
			tapShelf("101"); // resume
			waitUntil(() -> node("101").status == 18);
			// The resume asks for the bytes from the kept length on; for example, 1234 bytes kept
			// gives "bytes=1234-".
			assertEquals("bytes=" + kept + "-", gate.range);
		} finally {
			gate.close();
		}
	}

	/**
	 * A trial read of 105 starts BookActivity with from 1 and the bookId extra, without putting
	 * the book on the shelf. The reader's end-of-trial buy then shows the login dialog once the
	 * store resumes.
	 */
	@Test
	public void trialDownloadsOpensReaderAndItsEndLeadsToBuying() throws Exception {
		openStore();
		openBook("105");
		click(R.id.shidu);
		Intent started;
		long end = System.currentTimeMillis() + 15000;
		// Polls the started-activity queue every 100 ms for up to fifteen seconds.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			AppHost.run(100);
		}
		assertNotNull(started);
		assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("from", 0));
		assertEquals("105", started.getStringExtra("bookId"));
		assertFalse(LogicFace.isTryingBook);
		assertNull(node("105")); // not on the shelf

		// the trial reader's "buy" at its end: buying runs when the store comes back
		LogicFace.getInstance().buyFromTryHandler.sendEmptyMessage(0);
		AppHost.run(200);
		// Pausing and resuming home's embedded activities plays the store coming back, which is
		// when the queued buy runs.
		home.getLocalActivityManager().dispatchPause(false);
		home.getLocalActivityManager().dispatchResume();
		AppHost.run(300);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
	}

	// ------------------------------------------------------------------ helpers

	private void openStore() throws Exception {
		// Resets the login, reading and trial flags and need_jump, boots the server, launches
		// Main, switches to the store tab and waits for the recommendation list to fill.
		FusionCode.tabHost = null;
		FusionCode.hasLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.user_info = null;
		LogicFace.collect_date = null;
		LogicFace.isBookCityClicked = false;
		LogicFace.isTryingBook = false;
		LogicFace.isReadingBook = false;
		LogicFace.getInstance().need_jump = true;
		FavoriteManager.getInstance().clear();
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		home = AppHost.waitFor(HomeActivity.class, 60000);
		home.findViewById(R.id.button_store).performClick();
		store = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) store.findViewById(R.id.list_recommend);
		// openBook scans this list at once, so it must hold entries first.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
	}

	/**
	 * Clicks the recommended row whose book_id matches. Failing that, it searches for the book's
	 * name on tab4 and clicks the first result.
	 */
	private void openBook(String id) throws Exception {
		ListView list = (ListView) store.findViewById(R.id.list_recommend);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof BookListItem && ((BookListItem) o).book_id.equals(id)) {
				list.performItemClick(null, i, i);
				AppHost.run(1500);
				return;
			}
		}
		// not in the recommendations: the same panel, opened from the search tab
		FusionCode.tabHost.setCurrentTabByTag("tab4");
		AppHost.run(500);
		// The search tab is a different embedded activity, so store is replaced for later clicks.
		store = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		EditText box = (EditText) store.findViewById(R.id.edit_search);
		box.setText(server.book(id).name);
		store.findViewById(R.id.searchbtn).performClick();
		ListView found = (ListView) store.findViewById(R.id.list_search);
		waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() > 1);
		found.performItemClick(null, 0, 0);
		AppHost.run(1500);
	}

	private void click(int id) {
		// Each click is followed by 1.5 seconds of pumping, with no condition checked.
		store.findViewById(id).performClick();
		AppHost.run(1500);
	}

	private void signIn() {
		AppHost.signIn("reader@example.com", "123456");
		// The login must be complete on return, because callers press buy right after.
		assertTrue(FusionCode.hasLogin);
	}

	private void tapShelf(String id) {
		// Finds the shelf grid item whose bookId matches and clicks it; the test fails if the book
		// is not on the shelf.
		GridView grid = (GridView) home.findViewById(R.id.grid_shelves);
		BookShelfAdapter adapter = (BookShelfAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Slots may yield no book item, so a null is skipped.
			if (adapter.getBookItem(i) != null && id.equals(adapter.getBookItem(i).bookId)) {
				grid.performItemClick(null, i, i);
				AppHost.run(300);
				return;
			}
		}
		fail("book " + id + " not on the shelf");
	}

	private static MyBookNode node(String id) {
		return BookShelfManager.getInstance().getMyBookNode(id);
	}

	/**
	 * Makes a declared field readable, including a private one.
	 */
	private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Polls every 100 ms and fails with "condition not reached" after fifteen seconds.
	 */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			AppHost.run(100);
		}
	}

	/**
	 * A proxy in front of the bookstore replacement: API and image requests pass through; the
	 * book file can fail (500), announce 6 MB, or arrive a byte at a time. Records the Range header.
	 */
	private class Gate {
		/**
		 * Written by the test and read by the handler threads, hence volatile. The values used are
		 * pass, fail, big and trickle.
		 */
		volatile String mode = "pass";
		volatile String range;
		/**
		 * Filled from the first book-file request, so trickle can replay it and the test can
		 * compare its length.
		 */
		byte[] book;
		HttpServer http;
		/**
		 * The proxy port in effect before open; close puts it back.
		 */
		String oldPort;

		void open() throws Exception {
			// Port 0 picks a free port; the backlog is 20.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 20);
			http.createContext("/", this::handle);
			// A cached pool lets a slow trickle response run alongside other requests.
			http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			http.start();
			oldPort = System.getProperty("http.proxyPort");
			// Points the app's HTTP traffic at this server by changing http.proxyPort.
			System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		}

		void close() {
			// Switching to pass first ends any trickle loop still writing.
			mode = "pass";
			System.setProperty("http.proxyPort", oldPort);
			http.stop(0);
		}

		/**
		 * Sends the request on through the bookstore server, used here as an HTTP proxy.
		 */
		private HttpURLConnection upstream(String url) throws Exception {
			return (HttpURLConnection) new java.net.URL(url).openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
		}

		private void handle(HttpExchange ex) {
			try {
				String url = ex.getRequestURI().toString();
				// Proxy requests carry absolute URIs, so the host separates book-file requests
				// from API and image traffic.
				boolean file = BookstoreServer.DL_HOST.equals(ex.getRequestURI().getHost());
				if (file && book == null) {
					book = upstream(url).getInputStream().readAllBytes();
				}
				// Keeps the last Range header any file request sent.
				if (file && ex.getRequestHeaders().getFirst("Range") != null) {
					range = ex.getRequestHeaders().getFirst("Range");
				}
				if (file && mode.equals("fail")) {
					ex.sendResponseHeaders(500, -1);
				} else if (file && mode.equals("big")) {
					// Announces 6 MB and sends no body; the finally block then closes the
					// exchange.
					ex.sendResponseHeaders(200, 6 * 1024 * 1024);
				} else if (file && mode.equals("trickle")) {
					ex.sendResponseHeaders(200, book.length);
					OutputStream out = ex.getResponseBody();
					// Sends the first 1000 bytes at once, then one byte every 100 ms while the
					// mode stays trickle, so a pause stops it partway.
					out.write(book, 0, 1000);
					out.flush();
					for (int i = 1000; i < book.length && mode.equals("trickle"); i++) {
						Thread.sleep(100);
						out.write(book[i]);
						out.flush();
					}
				} else {
					HttpURLConnection c = upstream(url);
					c.setRequestMethod(ex.getRequestMethod());
					// Forwards this request's own Range to the server, so a resumed download gets
					// only the remaining bytes.
					if (range != null && file) {
						c.setRequestProperty("Range", ex.getRequestHeaders().getFirst("Range"));
					}
					byte[] body = ex.getRequestBody().readAllBytes();
					if (body.length > 0) {
						c.setDoOutput(true);
						c.getOutputStream().write(body);
					}
					int code = c.getResponseCode();
					// Error replies are read from getErrorStream, which may be null.
					InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
					byte[] reply = in == null ? new byte[0] : in.readAllBytes();
					if (c.getHeaderField("Content-Range") != null) {
						ex.getResponseHeaders().set("Content-Range", c.getHeaderField("Content-Range"));
					}
					// -1 tells HttpServer that no body follows.
					ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
					if (reply.length > 0) {
						ex.getResponseBody().write(reply);
					}
				}
			} catch (Exception e) {
				// the app closed the connection
			} finally {
				// Ends the exchange whether the reply completed or failed partway.
				ex.close();
			}
		}
	}
}
