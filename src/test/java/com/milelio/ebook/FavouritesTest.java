/*
 * Covers the shelf's favourites window. The tests sign in through the login dialog the window
 * raises, then create and delete favourites on the server by calling the app's own request
 * classes. They open a favourite's detail screen and hand its result back to home, and remove
 * favourites by long press, including one removal that fails on the server. The tests share static
 * app state such as FusionCode.hasLogin, FusionCode.use_id and the FavoriteManager singleton, so
 * sign-in is skipped once done and the removal test first clears favourites left by other tests.
 * All waiting polls a condition while AppHost runs the app in 100 ms slices, for up to 15 s.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.model.store.FavListItem;
import com.milelio.ebook.service.json.book.DeleteFavoriteRequest;
import com.milelio.ebook.service.json.book.FavoriteBookRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.activity.store.book.ProductDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The shelf's favourites window against the bookstore replacement. Favourites made or removed
 * "on another device" are the app's own favourite requests sent by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * Home activity of the current start; set by start() and used by every step that taps on the
	 * shelf.
	 */
	private HomeActivity home;

	@Test
	public void favouritesWindowSyncsAndOpensDetailsThatReturn9002And9000() throws Exception {
		start();
		signInFromFavourites();
		// Both favourites exist on the server before the window opens, so its first sync must list
		// both.
		request(new FavoriteBookRequest(), "101");
		request(new FavoriteBookRequest(), "103");

		home.findViewById(R.id.button_favorite).performClick();
		AppHost.run(2000);
		assertTrue(HomeActivity.bookShelf.favWindow.isShowing());
		assertTrue(shown().containsAll(Arrays.asList("101", "103")));

		ProductDetailActivity detail = open("101");
		assertEquals("101", detail.getIntent().getStringExtra("id"));
		// Deleted while the detail screen is open, so only the sync that runs when the detail
		// returns can drop 103 from the window.
		request(new DeleteFavoriteRequest(), "103"); // status "0" on the next sync
		// Back is sent as a down and then an up event; this is what must leave the detail
		// finishing before back() asserts it.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		back(detail); // 9002: dates asked again, the list synced
		AppHost.run(2000);
		assertTrue(shown().contains("101"));
		assertFalse(shown().contains("103"));

		detail = open("101");
		AppHost.run(2000);
		detail.findViewById(R.id.buy).performClick(); // free book: read
		AppHost.run(500);
		back(detail); // 9000: window closed, the book goes onto the shelf
		assertFalse(HomeActivity.bookShelf.favWindow.isShowing());
		assertTrue(BookShelfManager.getInstance().myBookId.contains("101"));
		// Reads ybBookNodes.get(0), so the book added here is expected at the head of that list.
		waitUntil(() -> BookShelfManager.getInstance().ybBookNodes.get(0).status == 18); // downloaded, ready
	}

	@Test
	public void aFavouriteListedAgainStaysFavourited() throws Exception {
		start();
		signInFromFavourites();
		request(new FavoriteBookRequest(), "105");
		syncFromScratch(); // stores it
		syncFromScratch(); // lists it again
		// Clearing collect_date before each sync makes both replies carry the whole list, so the
		// second parse meets 105 as an entry already stored; the favourite must survive that
		// repeat.
		assertTrue(FavoriteManager.getInstance().hasFav("105"));
	}

	@Test
	public void aLongPressedFavouriteIsRemovedAfterConfirmingAndCanBeAddedAgain() throws Exception {
		BookstoreServer server = AppHost.boot();
		FusionCode.tabHost = null; // the store's tabs are built again, as on a first start
		start();
		signInFromFavourites();
		// Clears favourites that other tests left for the same user, so the window below holds
		// exactly 102 and 104, in that order.
		for (String id : server.favIds(FusionCode.use_id)) {
			request(new DeleteFavoriteRequest(), id); // other tests' favourites
		}
		request(new FavoriteBookRequest(), "102");
		request(new FavoriteBookRequest(), "104");
		home.findViewById(R.id.button_favorite).performClick();
		AppHost.run(2000);
		assertEquals(Arrays.asList("102", "104"), shown());

		// The real id is kept so it can be restored as soon as the failing removal has been sent;
		// removeByLongPress idles the looper first, so the request is under way before the swap
		// back.
		String user = FusionCode.use_id;
		FusionCode.use_id = "99999999"; // the server answers "no such user"
		// Reset so the toast awaited below can only come from this removal.
		ShadowToast.reset();
		removeByLongPress("104");
		FusionCode.use_id = user;
		waitUntil(() -> home.getString(R.string.connect_timeout).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("102", "104"), shown());
		assertTrue(server.favIds(user).contains("104"));

		removeByLongPress("104");
		waitUntil(() -> shown().equals(Arrays.asList("102")));
		assertFalse(server.favIds(user).contains("104"));
		assertFalse(FavoriteManager.getInstance().hasFav("104"));
		// fav_empty must stay hidden while any favourite is listed and turn visible once the last
		// one is gone.
		View empty = HomeActivity.bookShelf.favWindow.getContentView().findViewById(R.id.fav_empty);
		assertEquals(View.GONE, empty.getVisibility());
		removeByLongPress("102");
		waitUntil(() -> shown().isEmpty());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertTrue(server.favIds(user).isEmpty() && FavoriteManager.getInstance().getAllFromDb().isEmpty());

		HomeActivity.bookShelf.favWindow.getContentView().findViewById(R.id.fav_close).performClick();
		home.findViewById(R.id.button_store).performClick();
		// Store pages run as embedded activities, so the recommend page is taken from home's
		// LocalActivityManager.
		BaseActivity rec = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		ListView recommend = (ListView) rec.findViewById(R.id.list_recommend);
		waitUntil(() -> recommend.getCount() > 1);
		int pos = 1 + recommend.getHeaderViewsCount(); // 剑影江湖 (102)
		// Passes a real row view built by the adapter and the list's own item id, so the listener
		// gets what a real tap would give it.
		recommend.performItemClick(recommend.getAdapter().getView(pos, null, recommend), pos, recommend.getItemIdAtPosition(pos));
		View detail = rec.findViewById(R.id.detail);
		// The detail pane fills in asynchronously; waiting for the title makes sure the fav button
		// acts on book 102.
		waitUntil(() -> "剑影江湖".equals(((TextView) detail.findViewById(R.id.name)).getText().toString()));
		detail.findViewById(R.id.fav).performClick();
		// Adding the favourite again must reach both the server and FavoriteManager's local store.
		waitUntil(() -> server.favIds(user).contains("102") && FavoriteManager.getInstance().hasFav("102"));
	}

	// ------------------------------------------------------------------ steps

	private void start() {
		AppHost.boot();
		AppHost.launch(Main.class, null);
		home = AppHost.waitFor(HomeActivity.class, 60000);
	}

	/** Logged out, the favourites button asks for a login; signs in through that dialog. */
	private void signInFromFavourites() {
		// Sign-in state is static and survives between tests, so the login dialog appears only in
		// the first test that needs it.
		if (FusionCode.hasLogin) {
			return;
		}
		home.findViewById(R.id.button_favorite).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		// While logged out, the window must not open behind the login dialog.
		assertFalse(HomeActivity.bookShelf.favWindow.isShowing());
		AppHost.signIn("reader@example.com", "123456");
		assertTrue(FusionCode.hasLogin);
	}

	private List<String> shown() {
		return shownInOrder();
	}

	private List<String> shownInOrder() {
		// Ids are read in adapter order, so the assertions compare order as well as content.
		ListView list = (ListView) HomeActivity.bookShelf.favWindow.getContentView().findViewById(R.id.fav_list);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((FavListItem) list.getItemAtPosition(i)).book_id);
		}
		return ids;
	}

	private ProductDetailActivity open(String id) {
		ListView list = (ListView) HomeActivity.bookShelf.favWindow.getContentView().findViewById(R.id.fav_list);
		// Rows are looked up by id each time because removals and syncs shift positions.
		int row = shownInOrder().indexOf(id);
		list.performItemClick(null, row, row);
		return AppHost.waitFor(ProductDetailActivity.class, 10000);
	}

	/** Long-presses the book in the window and confirms the question asked. */
	private void removeByLongPress(String id) {
		ListView list = (ListView) HomeActivity.bookShelf.favWindow.getContentView().findViewById(R.id.fav_list);
		int row = shownInOrder().indexOf(id);
		// Calls the long-click listener directly, passing the row as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work so the removal the confirm started is sent before the
		// caller restores use_id.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The finished detail hands its result back to HOME, as the system would. */
	private void back(ProductDetailActivity detail) {
		assertTrue(detail.isFinishing());
		ShadowActivity d = (ShadowActivity) Shadow.extract(detail);
		((ShadowActivity) Shadow.extract(home)).receiveResult(detail.getIntent(), d.getResultCode(), d.getResultIntent());
		AppHost.run(300);
	}

	/** One of the app's favourite requests for the signed-in user, waited for. */
	private static void request(Object req, String id) throws Exception {
		// A one-element array lets the anonymous handler set a flag that the enclosing method can
		// read.
		final boolean[] done = new boolean[1];
		// Any message on this handler counts as the reply; its content is not looked at.
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				done[0] = true;
			}
		};
		// The two request classes are handled separately: adding takes a single id, deleting takes
		// a list of ids.
		if (req instanceof FavoriteBookRequest) {
			((FavoriteBookRequest) req).setHandler(h);
			((FavoriteBookRequest) req).getJSONResponse(id);
		} else {
			((DeleteFavoriteRequest) req).setHandler(h);
			((DeleteFavoriteRequest) req).getJSONResponse(Arrays.asList(id));
		}
		waitUntil(() -> done[0]);
	}

	/** The list asked for from the start (no stored date, as after logging out) and parsed. */
	private static void syncFromScratch() throws Exception {
		// Cleared before the request is built, so the full list comes back even if an earlier sync
		// stored a date.
		LogicFace.collect_date = null;
		final boolean[] done = new boolean[1];
		FavoriteManager.getInstance().getData(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Does with the reply what the window would: parse it into FavoriteManager and
				// close its progress dialog.
				FavoriteManager.getInstance().parseList(msg.obj);
				FavoriteManager.getInstance().closeProgressDialog();
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
	}

	private static void waitUntil(Callable<Boolean> cond) throws Exception {
		// Polls every 100 ms of app time for up to 15 s of wall time, then checks once more so a
		// timeout fails with a message.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.call() && System.currentTimeMillis() < end) {
			AppHost.run(100);
		}
		assertTrue("timed out", cond.call());
	}
}
