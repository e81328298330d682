/*
 * Drives the bookstore screens end to end under Robolectric. Each test either calls openStore or
 * boots the local bookstore server itself. openStore resets the app's static state, launches Main,
 * waits for HomeActivity and taps its store button. The test then taps lists, tabs, ads and
 * buttons and polls views until the expected rows or texts appear. The helpers find the shown tab
 * through HomeActivity's LocalActivityManager and read row names and texts from adapters and view
 * trees. Tests that change the server's books or ads through reflection restore them in finally
 * blocks, so later tests see the seeded data.
 */
package com.milelio.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.SortManager;
import com.milelio.ebook.logic.bookstore.RecommendManager;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.activity.store.BillboardActivity;
import com.milelio.ebook.ui.activity.store.SortActivity;
import com.milelio.ebook.ui.activity.store.book.CommentActivity;
import com.milelio.ebook.ui.activity.store.book.CommentEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The bookstore's browsing jobs from the shelf's store button, against the bookstore replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

	/**
	 * The bookstore replacement from AppHost.boot. books(), favourites() and the ad-hit check read
	 * or change its private data through it.
	 */
	private BookstoreServer server;
	/**
	 * Set by openStore. Its LocalActivityManager holds the store tab that is shown, which tab(),
	 * billboard() and back() all read.
	 */
	private HomeActivity home;

	// ------------------------------------------------------------------ jobs

	/** Job 1: the recommendation list, its ad gallery (pictures, left/right ads, the hit report). */
	@Test
	public void recommendListAndAdGallery() {
		// openStore has already waited for at least one recommended row.
		BaseActivity rec = openStore();
		ListView list = (ListView) rec.findViewById(R.id.list_recommend);
		// All three recommended books fit on the first page, so isEnd is already true.
		// footerLoadsMorePages shows that a page holds 10 rows.
		assertEquals(names("山城夜雨", "剑影江湖", "城市边缘"), rowNames(list));
		assertTrue(rec.isEnd);

		Gallery gallery = (Gallery) rec.findViewById(R.id.gallery);
		// Ad pictures load asynchronously, so this waits until the first gallery item has
		// drawables on both its left and right images.
		waitUntil(() -> gallery.getChildCount() > 0 && adPictures(gallery));
		tapAd(gallery, R.id.left_img);
		// The hit report is checked as raw JSON text in the server's log, where the left ad's id
		// appears as "601".
		waitUntil(() -> server.log.toString().contains("\"ads_id\":\"601\""));
		// The left ad opens the detail panel inside the recommend tab and hides the list. Back at
		// 76 brings the list back.
		assertEquals(View.VISIBLE, rec.findViewById(R.id.detail).getVisibility());
		waitUntil(() -> text(rec.findViewById(R.id.detail), R.id.name).equals("山城夜雨"));
		back();
		assertEquals(View.VISIBLE, list.getVisibility());

		// The right ad does not open a detail. It switches the home's current tab activity to
		// SortActivity.
		tapAd(gallery, R.id.right_img);
		waitUntil(() -> home.getLocalActivityManager().getCurrentActivity() instanceof SortActivity);
	}

	/** Job 2: the billboard's paid, free and latest lists; Back leaves a detail, then the tab. */
	@Test
	public void billboardListsAndBack() {
		openStore();
		// billboard() opens tab 1 if needed. The activity it returns holds sub-tabs, and its
		// current activity is the first one, the paid list.
		BaseActivity money = (BaseActivity) billboard().getCurrentActivity();
		// Row order is compared only after sorting here and for the free list. Only the latest
		// list at 99 has its order asserted.
		assertEquals(sorted(names("剑影江湖", "城市边缘", "古道行")), sorted(rowNames(list(money, R.id.list_paihang))));
		((android.widget.TabHost) billboard().findViewById(R.id.tabhost_approval)).getTabWidget().getChildTabViewAt(1).performClick();
		// The looper must run before the sub-tab switch takes effect and getCurrentActivity
		// returns the new one.
		AppHost.run(300);
		BaseActivity free = (BaseActivity) billboard().getCurrentActivity();
		// The free list loads after the switch, so this waits for its two rows before comparing
		// names.
		waitUntil(() -> rowNames(list(free, R.id.list_paihang)).size() == 2);
		assertEquals(sorted(names("山城夜雨", "春日散记")), sorted(rowNames(list(free, R.id.list_paihang))));
		((android.widget.TabHost) billboard().findViewById(R.id.tabhost_approval)).getTabWidget().getChildTabViewAt(2).performClick();
		AppHost.run(300);
		BaseActivity latest = (BaseActivity) billboard().getCurrentActivity();
		ListView l = list(latest, R.id.list_paihang);
		waitUntil(() -> rowNames(l).size() == 3);
		assertEquals(names("城市边缘", "春日散记", "山城夜雨"), rowNames(l));

		// In this test the detail panel lives in the billboard's window, not in the sub-tab's.
		clickRow(l, 0);
		View detail = billboard().findViewById(R.id.detail);
		waitUntil(() -> text(detail, R.id.name).equals("城市边缘"));
		// The first Back only hides the detail (INVISIBLE) and the store stays shown. The second
		// Back leaves the store for the shelf.
		back();
		assertEquals(View.INVISIBLE, detail.getVisibility());
		assertEquals(View.VISIBLE, home.store.getVisibility());
		back();
		assertEquals(View.VISIBLE, home.shelf.getVisibility());
		assertEquals(View.INVISIBLE, home.store.getVisibility());
	}

	/** Job 3: the category tree, a leaf's book list and its free list, and Back through the levels. */
	@Test
	public void categoryTreeAndBookLists() {
		openStore();
		// Tab index 2 is the category tab. In these tests index 1 is the billboard and index 3 is
		// search.
		BaseActivity sort = tab(2);
		// The same ListView shows the top level and then the sub-categories, so cats is checked
		// again after each click and each Back.
		ListView cats = list(sort, R.id.list_sort);
		waitUntil(() -> rowNames(cats).size() == 2);
		assertEquals(names("小说", "文学"), rowNames(cats));
		clickRow(cats, 0);
		// No wait is needed here: clickRow's 500 ms of looper time is enough for the child
		// categories to replace the rows.
		assertEquals(names("都市", "武侠"), rowNames(cats));
		// Clicking a leaf category fills the separate list_sort_book list with that category's
		// books.
		clickRow(cats, 0);
		ListView books = list(sort, R.id.list_sort_book);
		waitUntil(() -> rowNames(books).size() == 2);
		assertEquals(names("山城夜雨", "城市边缘"), rowNames(books));
		// right_tag switches to the category's free list, which has its own ListView.
		sort.findViewById(R.id.right_tag).performClick();
		ListView free = list(sort, R.id.list_sort_free_book);
		waitUntil(() -> rowNames(free).size() == 1);
		assertEquals(names("山城夜雨"), rowNames(free));
		// Back steps up one level at a time: from the free list to the sub-categories, then to the
		// top level.
		back();
		assertEquals(View.VISIBLE, cats.getVisibility());
		assertEquals(names("都市", "武侠"), rowNames(cats));
		back();
		assertEquals(names("小说", "文学"), rowNames(cats));
	}

	/** Job 4: hot tags while the box is empty; search by tag, Enter and button; an empty result says so. */
	@Test
	public void searchByTagEnterAndButton() {
		openStore();
		BaseActivity search = tab(3);
		ListView tags = list(search, R.id.list_tag);
		// The tag list is shown while the search box is empty. Its adapter may still be null when
		// the tab opens, hence the null check.
		waitUntil(() -> tags.getAdapter() != null && tags.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, tags.getVisibility());
		ListView results = list(search, R.id.list_search);

		// Row 1 is a tag. Clicking it searches by that tag and fills list_search.
		clickRow(tags, 1);
		waitUntil(() -> rowNames(results).size() == 2);
		assertEquals(names("山城夜雨", "城市边缘"), rowNames(results));

		EditText box = (EditText) search.findViewById(R.id.edit_search);
		box.setText("春日");
		// A search by Enter needs both the down and the up key event.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitUntil(() -> names("春日散记").equals(rowNames(results)));

		box.setText("没有这本书");
		// A query with no match, sent by the button, gives the result_null toast instead of rows.
		search.findViewById(R.id.searchbtn).performClick();
		waitUntil(() -> search.getString(R.string.result_null).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Job 5: the detail panel's fields, related books (a tap reloads), the ad slot; 1400 shows tip_nobook. */
	@Test
	public void bookDetailPanelAndNoSuchBook() {
		BaseActivity rec = openStore();
		ListView list = (ListView) rec.findViewById(R.id.list_recommend);
		// Row 1 of the recommend list is the book checked below, id 102.
		clickRow(list, 1);
		View d = rec.findViewById(R.id.detail);
		// The name, the size and the related-books row fill at different times, so the wait covers
		// all three before any assertion.
		waitUntil(() -> text(d, R.id.name).equals("剑影江湖") && text(d, R.id.size).contains("MB")
				&& ((ViewGroup) d.findViewById(R.id.hor_listview)).getChildCount() > 0);
		assertEquals("白石", text(d, R.id.author));
		assertTrue(text(d, R.id.money).contains("200"));
		assertEquals(4.0f, ((RatingBar) d.findViewById(R.id.rating)).getRating(), 0.01);
		assertTrue(text(d, R.id.desc).contains("少年习剑"));
		assertEquals(rec.getString(R.string.detail_buy), text(d, R.id.buy));
		assertEquals(View.VISIBLE, d.findViewById(R.id.shidu).getVisibility());
		assertTrue(((ViewGroup) d.findViewById(R.id.adLayout)).getChildCount() > 0);

		ViewGroup other = (ViewGroup) d.findViewById(R.id.hor_listview_other);
		assertTrue(other.getChildCount() > 0); // 古道行, by the same author
		// A tap on a related book reloads the same panel in place rather than opening a new one.
		other.getChildAt(0).performClick();
		waitUntil(() -> text(d, R.id.name).equals("古道行"));

		back();
		// Removing id 104 makes the third recommended row ask the server for a book it no longer
		// has.
		BookstoreServer.Book gone = books().remove("104");
		try {
			clickRow(list, 2);
			// dialogText collects every TextView text in the dialog, so the tip only has to appear
			// somewhere in it.
			waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& dialogText(ShadowDialog.getLatestDialog()).contains(rec.getString(R.string.tip_nobook)));
		} finally {
			// The book is put back even if the wait fails, since later tests expect the seeded
			// books.
			books().put("104", gone);
		}
	}

	/** Job 6: add to favourites from the detail after logging in through the login dialog. */
	@Test
	public void addToFavourites() {
		BaseActivity rec = openStore();
		clickRow((ListView) rec.findViewById(R.id.list_recommend), 1);
		View d = rec.findViewById(R.id.detail);
		waitUntil(() -> text(d, R.id.name).equals("剑影江湖"));
		// The first tap is made while logged out and brings up the login dialog. login() signs in,
		// and the second tap adds the favourite.
		d.findViewById(R.id.fav).performClick();
		login();
		d.findViewById(R.id.fav).performClick();
		waitUntil(() -> text(d, R.id.fav).equals(rec.getString(R.string.detail_fav_success)));
		// favourites() joins the book ids of every user's favourites with commas. 102 is the id of
		// the book opened from row 1.
		assertTrue(favourites().contains("102"));
	}

	/** Job 7: the comment list, and writing one (login needed, a star needed) that then shows. */
	@Test
	public void commentsListAndWrite() {
		BaseActivity rec = openStore();
		clickRow((ListView) rec.findViewById(R.id.list_recommend), 0);
		View d = rec.findViewById(R.id.detail);
		waitUntil(() -> text(d, R.id.name).equals("山城夜雨"));
		// The comment screen is started by intent. Robolectric only records that intent, so
		// start() builds the activity from it.
		d.findViewById(R.id.go_pinglun).performClick();
		ActivityController<CommentActivity> cc = start(CommentActivity.class);
		CommentActivity ca = cc.get();
		ListView cl = list(ca, R.id.list_comment);
		// This counts data rows by subtracting the list's footer. One seeded comment exists.
		waitUntil(() -> cl.getAdapter().getCount() - cl.getFooterViewsCount() == 1);

		// As with favourites, the first tap triggers login and the second opens
		// CommentEditActivity.
		ca.findViewById(R.id.edit).performClick();
		login();
		ca.findViewById(R.id.edit).performClick();
		ActivityController<CommentEditActivity> ec = start(CommentEditActivity.class);
		CommentEditActivity ed = ec.get();
		((EditText) ed.findViewById(R.id.title)).setText("雨");
		((EditText) ed.findViewById(R.id.content)).setText("读完了");
		// Sending without a star shows tip_please_rate, and the editor stays open.
		ed.findViewById(R.id.btn_send).performClick();
		AppHost.run(300);
		assertEquals(ed.getString(R.string.tip_please_rate), ShadowToast.getTextOfLatestToast());
		((RatingBar) ed.findViewById(R.id.rating)).setRating(4);
		ed.findViewById(R.id.btn_send).performClick();
		// With a rating the send succeeds and the editor finishes itself.
		waitUntil(ed::isFinishing);
		assertEquals(ed.getString(R.string.pinlun_success), ShadowToast.getTextOfLatestToast());
		// The comment list reloads on the pause and resume, and then shows the new comment as a
		// second row.
		cc.pause().resume();
		waitUntil(() -> cl.getAdapter().getCount() - cl.getFooterViewsCount() == 2);
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	/** Job 22: the footer loads the next page until the end; a tag search after an ended search pages again. */
	@Test
	public void footerLoadsMorePages() {
		// The server is booted before openStore so the extra books exist when the store first
		// loads.
		server = AppHost.boot();
		for (int i = 0; i < 11; i++) { // 14 recommended books, 12 with 江湖 in the name
			// Each copy takes book 102's fields under a new name that ends in its index.
			BookstoreServer.Book b = new BookstoreServer.Book(), src = server.book("102");
			// The ids run from 201 to 211, the same range the finally block removes.
			b.id = String.valueOf(201 + i);
			b.name = src.name + i;
			b.author = src.author;
			b.category = src.category;
			b.ecoin = src.ecoin;
			b.star = src.star;
			b.pressDate = src.pressDate;
			// This list marker puts the copy into the recommendation list.
			b.lists = ",recom,";
			b.chapters = src.chapters;
			books().put(b.id, b);
		}
		try {
			BaseActivity rec = openStore();
			ListView list = list(rec, R.id.list_recommend);
			// 14 recommended books give a first page of 10. isEnd stays false until the footer
			// loads the remaining 4.
			assertEquals(10, rowNames(list).size());
			assertFalse(rec.isEnd);
			// R.id.info is the footer view that loads the next page.
			rec.findViewById(R.id.info).performClick();
			waitUntil(() -> rowNames(list).size() == 14);
			assertTrue(rec.isEnd);

			BaseActivity search = tab(3);
			ListView results = list(search, R.id.list_search);
			EditText box = (EditText) search.findViewById(R.id.edit_search);
			box.setText("春日");
			search.findViewById(R.id.searchbtn).performClick();
			// A one-result search sets isEnd, which the tag search below must not inherit.
			waitUntil(() -> search.isEnd && rowNames(results).size() == 1);
			box.setText("");
			search.findViewById(R.id.searchbtn).performClick(); // an empty search shows the tags again
			ListView tags = list(search, R.id.list_tag);
			waitUntil(() -> tags.getVisibility() == View.VISIBLE);
			clickRow(tags, 0); // 江湖
			// The tag search starts again from page one with 10 of its 12 rows, so the footer can
			// still load more.
			waitUntil(() -> rowNames(results).size() == 10);
			search.findViewById(R.id.info).performClick();
			waitUntil(() -> rowNames(results).size() == 12);
		} finally {
			for (int i = 0; i < 11; i++) {
				books().remove(String.valueOf(201 + i));
			}
		}
	}

	/** Job 1: a right-hand ad whose link is neither a URL nor an id does nothing (it must not repeat the left one). */
	@Test
	public void badRightAdLinkDoesNothing() throws Exception {
		server = AppHost.boot();
		// site is the server's private JSON. Its "ads" object is keyed by slot, and slot "6" holds
		// the left and right ads.
		Field f = BookstoreServer.class.getDeclaredField("site");
		f.setAccessible(true);
		JSONObject ads = ((JSONObject) f.get(server)).getJSONObject("ads");
		JSONArray seeded = ads.getJSONArray("6");
		// The right ad is replaced by a modified copy, made from its JSON text, so the seeded
		// array itself is left untouched for the restore at 310.
		ads.put("6", new JSONArray().put(seeded.get(0)).put(new JSONObject(seeded.get(1).toString())
				.put("type", "1").put("url", "book-abc")));
		try {
			BaseActivity rec = openStore();
			Gallery gallery = (Gallery) rec.findViewById(R.id.gallery);
			// Unlike recommendListAndAdGallery, this waits only for gallery children, not for the
			// pictures.
			waitUntil(() -> gallery.getChildCount() > 0);
			tapAd(gallery, R.id.left_img);
			waitUntil(() -> text(rec.findViewById(R.id.detail), R.id.name).equals("山城夜雨"));
			back();
			tapAd(gallery, R.id.right_img);
			// A second of looper time gives any navigation from the bad link time to happen. The
			// detail must still be hidden afterwards.
			AppHost.run(1000);
			assertEquals(View.INVISIBLE, rec.findViewById(R.id.detail).getVisibility());
		} finally {
			ads.put("6", seeded);
		}
	}

	/** Jobs 5, 6: a buy tapped without a network gets no reply; the panel's buttons must still answer afterwards. */
	@Test
	public void buttonsAnswerAfterBuyWithoutNetwork() {
		BaseActivity rec = openStore();
		// Logging in first through the account button means buy and fav act at once instead of
		// asking for login.
		rec.findViewById(R.id.account).performClick();
		login();
		clickRow(list(rec, R.id.list_recommend), 0);
		View d = rec.findViewById(R.id.detail);
		// The buy button is enabled only after the detail has loaded.
		waitUntil(() -> text(d, R.id.name).equals("山城夜雨") && d.findViewById(R.id.buy).isEnabled());
		AppHost.run(500);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) rec
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be restored after the buy.
		android.net.NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the app sees no connection when buy is tapped.
		shadowOf(cm).setActiveNetworkInfo(null);
		d.findViewById(R.id.buy).performClick();
		AppHost.run(500);
		shadowOf(cm).setActiveNetworkInfo(net);
		// This closes the dialog the buy left open, so the fav tap reaches the panel.
		ShadowDialog.getLatestDialog().dismiss();
		d.findViewById(R.id.fav).performClick();
		waitUntil(() -> text(d, R.id.fav).equals(rec.getString(R.string.detail_fav_success)));
	}

	// ------------------------------------------------------------------ helpers

	/** The test methods share the app's statics: start each from a fresh process's state. */
	private BaseActivity openStore() {
		FusionCode.tabHost = null;
		FusionCode.hasLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.user_info = null;
		LogicFace.collect_date = null;
		LogicFace.isBookCityClicked = false;
		LogicFace.fromAd = false;
		LogicFace.isFromBook = false;
		LogicFace.isFromCommment = false;
		LogicFace.ad_Type = 0;
		LogicFace.detail_id = null;
		LogicFace.sort_id = null;
		// The managers are singletons that cache store data across tests, so they are cleared
		// along with the statics.
		FavoriteManager.getInstance().clear();
		SortManager.getInstance().kill();
		RecommendManager.getInstance().clear();
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		// AppHost.waitFor builds HomeActivity from the recorded intent, allowing up to 60 s for
		// the splash start.
		home = AppHost.waitFor(HomeActivity.class, 60000);
		home.findViewById(R.id.button_store).performClick();
		// After the store button, the current local activity is the recommend tab.
		BaseActivity rec = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		waitUntil(() -> rowNames((ListView) rec.findViewById(R.id.list_recommend)).size() > 0);
		return rec;
	}

	/**
	 * index counts tabs from 0. The result is null when the shown activity is not a BaseActivity.
	 */
	private BaseActivity tab(int index) {
		FusionCode.tabHost.getTabWidget().getChildTabViewAt(index).performClick();
		AppHost.run(500);
		Activity a = home.getLocalActivityManager().getCurrentActivity();
		return a instanceof BaseActivity ? (BaseActivity) a : null;
	}

	/**
	 * If the billboard is not already shown, this switches to tab 1 and waits until its first
	 * sub-tab's list has rows. Otherwise it returns the current one as it is.
	 */
	private BillboardActivity billboard() {
		Activity a = home.getLocalActivityManager().getCurrentActivity();
		if (!(a instanceof BillboardActivity)) {
			tab(1);
			a = home.getLocalActivityManager().getCurrentActivity();
			waitUntil(() -> rowNames(list((Activity) ((BillboardActivity) home.getLocalActivityManager()
					.getCurrentActivity()).getCurrentActivity(), R.id.list_paihang)).size() > 0);
		}
		return (BillboardActivity) a;
	}

	/** BACK pressed on the store tab that shows (the tab's window has the focus). */
	private void back() {
		// The key goes to the tab activity rather than to home, since the tab's window has the
		// focus.
		Activity tab = home.getLocalActivityManager().getCurrentActivity();
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.run(300);
	}

	/** Logs in through the login dialog the app has just shown. */
	private void login() {
		// A short run lets the login dialog appear before AppHost.signIn looks for it as the
		// latest dialog.
		AppHost.run(200);
		AppHost.signIn("reader@example.com", "123456");
		assertTrue(FusionCode.hasLogin);
	}

	/**
	 * This polls the recorded intents for up to 20 s. Intents for other classes are taken off the
	 * queue and dropped. The controller is returned so a caller can drive the lifecycle, as
	 * commentsListAndWrite does with pause and resume.
	 */
	private <T extends Activity> ActivityController<T> start(Class<T> type) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(type.getName())) {
				ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
				AppHost.run(300);
				return c;
			}
			AppHost.run(100);
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static void clickRow(ListView list, int row) {
		// row counts data rows only. For example, with one header view, row 0 is adapter position
		// 1.
		int pos = row + list.getHeaderViewsCount();
		// A fresh row view from the adapter stands in for the tapped view.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		AppHost.run(500);
	}

	/** The names of the data rows (category rows and tag rows included), in order. */
	private static List<String> rowNames(ListView list) {
		List<String> out = new ArrayList<String>();
		if (list.getAdapter() == null) {
			return out;
		}
		// n is the first footer's adapter position. With 1 header, 3 data rows and 1 footer, the
		// count is 5 and n is 4, so i runs from 1 to 3.
		int n = list.getAdapter().getCount() - list.getFooterViewsCount();
		for (int i = list.getHeaderViewsCount(); i < n; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Tag rows are bare TextViews, and category rows use sort_item_name. A row with
			// neither id would fail with a NullPointerException.
			View name = row instanceof TextView ? row : row.findViewById(R.id.name);
			name = name != null ? name : row.findViewById(R.id.sort_item_name);
			out.add(((TextView) name).getText().toString());
		}
		return out;
	}

	private static List<String> names(String... n) {
		return java.util.Arrays.asList(n);
	}

	private static List<String> sorted(List<String> in) {
		List<String> out = new ArrayList<String>(in);
		java.util.Collections.sort(out);
		return out;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog d) {
		return AppHostTexts.of(d.getWindow().getDecorView()).toString();
	}

	private static boolean adPictures(Gallery g) {
		// Only the first gallery child is checked, on both sides.
		return ((android.widget.ImageView) g.getChildAt(0).findViewById(R.id.left_img)).getDrawable() != null
				&& ((android.widget.ImageView) g.getChildAt(0).findViewById(R.id.right_img)).getDrawable() != null;
	}

	/** A finger down on one side of the selected ad, then the gallery's click. */
	private static void tapAd(Gallery g, int side) {
		View item = g.getSelectedView();
		View img = item.findViewById(side);
		// The touch goes to the chosen side's image before the item click. Which side is touched
		// decides which ad the click follows: left opens a detail, right the category tab.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		img.dispatchTouchEvent(down);
		g.performItemClick(item, g.getSelectedItemPosition(), g.getSelectedItemId());
		AppHost.run(800);
	}

	@SuppressWarnings("unchecked")
	private Map<String, BookstoreServer.Book> books() {
		try {
			Field f = BookstoreServer.class.getDeclaredField("books");
			f.setAccessible(true);
			// The map is the server's own, so puts and removes change what the server answers.
			return (Map<String, BookstoreServer.Book>) f.get(server);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String favourites() {
		try {
			Field f = BookstoreServer.class.getDeclaredField("favs");
			f.setAccessible(true);
			StringBuilder sb = new StringBuilder();
			for (Object list : ((Map<?, ?>) f.get(server)).values()) {
				for (Object fav : (List<?>) list) {
					Field b = fav.getClass().getDeclaredField("bookId");
					b.setAccessible(true);
					// Each favourite is written as its bookId followed by a comma, across every
					// user's list.
					sb.append(b.get(fav)).append(',');
				}
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitUntil(Callable<Boolean> cond) {
		// The condition is checked before the clock, so one that is already true returns at once.
		// Otherwise it is polled after each 100 ms of looper time, for up to 20 s of wall time.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in time");
				}
				AppHost.run(100);
			}
		} catch (AssertionError e) {
			// Timeouts and failed asserts inside cond pass through unchanged. Checked exceptions
			// from cond are wrapped in a RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static class AppHostTexts {
		/**
		 * Gathers the text of every TextView in the tree in depth-first order, including hidden
		 * and empty ones.
		 */
		static List<String> of(View v) {
			List<String> out = new ArrayList<String>();
			collect(v, out);
			return out;
		}

		private static void collect(View v, List<String> out) {
			if (v instanceof TextView) {
				out.add(((TextView) v).getText().toString());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					collect(((ViewGroup) v).getChildAt(i), out);
				}
			}
		}
	}
}
