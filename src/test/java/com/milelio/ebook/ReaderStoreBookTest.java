/*
 * Opens store and local books in BookActivity against the in-process server and checks what the
 * reader does around them. openStore and openBook reach a store book's page, longer stretches a
 * served book over several pages, openLocal writes a one-chapter epub and imports it through the
 * local-file button, and read opens a book from the shelf grid. The reader's java.util.Timer tasks
 * run on real time, so pending reads the next task and its delay out of the timer and the tests
 * call run on it themselves. settle, tap and key advance the host clock while drawing frames so
 * animations finish, and close plays the lifecycle calls that follow finish().
 */
package com.milelio.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.SyncBookProgressLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.model.SyncBookProgress;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.ImageTouchActivity;
import com.milelio.ebook.ui.activity.TipsActivity;
import com.milelio.ebook.logic.model.PageBitmapBean;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.adapter.BookShelfAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Store books in the reader: progress sync with the server, trial reading, the reminder, ads, image zoom. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStoreBookTest {

	/**
	 * Set by openStore; gives user ids, progress records, balances and the served books that
	 * longer edits.
	 */
	private BookstoreServer server;
	/**
	 * Set by openStore or startHome; holds the shelf grid and the local-file button.
	 */
	private HomeActivity home;
	/**
	 * The store tab's child activity, where openBook and click find the book list and the book
	 * page's buttons.
	 */
	private BaseActivity store;

	/**
	 * Book 101 is free, so the second buy click both buys and downloads it. Three taps near the
	 * lower right corner move on through the book, and on leaving, the server's chapter_id,
	 * start_p and start_pos must equal the first line's htmlName, tagPCount and pSize - 1. Setting
	 * currentPageStart to 0 then makes the local position differ, so reopening must offer a jump
	 * whose message contains "0.0%"; accepting it lands in the same chapter and paragraph.
	 */
	@Test
	public void progressGoesToTheServerAndAnotherStartOffersTheJump() throws Exception {
		openStore();
		longer("101");
		openBook("101");
		click(R.id.buy);
		signIn();
		click(R.id.buy); // free: bought and downloaded at once
		waitUntil(() -> node("101") != null && node("101").status == 18);
		String uid = server.userId("reader@example.com");

		BookActivity book = read("101");
		// message() reads the latest dialog, so no dialog at all also passes this check.
		assertFalse(message().contains("%")); // the server has no progress yet: no jump offered
		adRound(book); // a free store book shows ads
		for (int i = 0; i < 3; i++) {
			tap(book, LogicFace.screenWidth - 30, LogicFace.screenHeight - 60);
		}
		PageFactoryNode first = firstLine(book);
		key(book, KeyEvent.KEYCODE_BACK);
		close(book);
		waitUntil(() -> server.progress(uid, "101") != null);
		JSONObject p = server.progress(uid, "101");
		assertEquals(first.htmlName + ":" + first.tagPCount + ":" + (first.pSize - 1),
				p.getInt("chapter_id") + ":" + p.getInt("start_p") + ":" + p.getInt("start_pos"));

		// Changes only the local node, so the server's saved position is now ahead of it.
		node("101").currentPageStart = 0; // on another phone the book is still at its start
		book = read("101");
		waitUntil(() -> message().contains("0.0%"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(1500);
		settle(book);
		PageFactoryNode now = firstLine(book);
		assertEquals(first.htmlName + ":" + first.tagPCount, now.htmlName + ":" + now.tagPCount);
	}

	@Test
	public void jumpIsOfferedForAnotherParagraphOrFiftyCharactersOn() {
		SyncBookProgressLogic sync = SyncBookProgressLogic.getInstance();
		PageFactoryNode here = new PageFactoryNode(0, "文字", "3", 7, 10, 0, 0, null, null);
		assertFalse(sync.needJump(here, new SyncBookProgress(3, 7, 10)));
		assertFalse(sync.needJump(here, new SyncBookProgress(3, 7, 59)));
		assertTrue(sync.needJump(here, new SyncBookProgress(3, 7, 60)));
		assertTrue(sync.needJump(here, new SyncBookProgress(3, 8, 10)));
		assertTrue(sync.needJump(here, new SyncBookProgress(13, 7, 10)));
	}

	/**
	 * Book 104 is read as a trial (the reader's "from" extra is 1), and tapping past the free
	 * chapter brings the lastpage_try dialog, whose yes closes the reader. The store then asks to
	 * buy a book with the expected name; crediting 500 and expecting 350 afterwards means the
	 * purchase took 150. Once bought, the book reopens with no ad timer task and no ad view.
	 */
	@Test
	public void trialEndOffersBuyingWhichTheStoreCarriesOut() throws Exception {
		openStore();
		openBook("104");
		click(R.id.buy);
		signIn();
		String uid = server.userId("reader@example.com");
		click(R.id.shidu);
		// Home is paused by hand, as the system would when the reader starts over it.
		AppHost.instrumentation().callActivityOnPause(home);
		BookActivity book = AppHost.waitFor(BookActivity.class, 15000);
		settle(book);
		assertEquals(1, book.getIntent().getIntExtra("from", 0));
		adRound(book); // trials show ads
		tap(book, LogicFace.screenWidth - 30, LogicFace.screenHeight - 60); // past the free chapter
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(book.getString(R.string.lastpage_try), shadowOf(end).getMessage().toString());
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(300);
		assertTrue(book.isFinishing());
		close(book);
		// The buy confirmation is checked after home resumes, once the reader has closed.
		AppHost.instrumentation().callActivityOnResume(home);
		AppHost.run(1000);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("城市边缘"));
		server.credit(uid, 500);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> node("104") != null && node("104").status == 18);
		assertEquals(350, server.balance(uid));
		book = read("104"); // bought: no ads
		assertNull(pending(book, "advTimer", new long[1]));
		assertNull(book.adView);
	}

	/**
	 * With tip_index 2 the first reminder must be due in more than 29 and at most 30 minutes.
	 * Running it by hand and pausing the reader brings up TipsActivity; after back, a different
	 * task must be pending with over 29 minutes left, so the full interval starts again. Screen
	 * off must leave no task pending and screen on must schedule one.
	 */
	@Test
	public void reminderShowsOverTheReaderAfterTheIntervalAndBackRestartsIt() throws Exception {
		startHome();
		LogicFace.getInstance().tip_index = 2; // 30 minutes, as chosen in the settings
		BookActivity book = openLocal("tips.epub", "<p>提醒</p>");
		long[] due = new long[1];
		TimerTask reminder = pending(book, "tipTimer", due);
		assertTrue(String.valueOf(due[0]), due[0] > 29 * 60000 && due[0] <= 30 * 60000);
		reminder.run(); // what the timer does when the time is up
		AppHost.instrumentation().callActivityOnPause(book);
		TipsActivity tips = AppHost.waitFor(TipsActivity.class, 5000);
		settle(tips);
		key(tips, KeyEvent.KEYCODE_BACK);
		assertTrue(tips.isFinishing());
		TimerTask next = pending(book, "tipTimer", due);
		assertTrue(next != null && next != reminder && due[0] > 29 * 60000);
		// screen off stops the reminder, screen on starts the whole interval again
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.run(200);
		assertNull(pending(book, "tipTimer", due));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.run(200);
		assertNotNull(pending(book, "tipTimer", due));
	}

	/**
	 * The page holds exactly one image bean, and a tap on its center opens the zoom activity with
	 * the path of an existing file. Value 0 of the image matrix is its x scale; pinching from 100
	 * to 200 pixels apart must double it, e.g. 0.5 to 1.0.
	 */
	@Test
	public void tappingAPageImageOpensItForZooming() throws Exception {
		startHome();
		BookActivity book = openLocal("pictures.epub", "<p>前面的文字</p><p><img src=\"a.png\"/></p><p>后面的文字</p>");
		assertEquals(1, book.pagefactory.bitmapBeans.size());
		PageBitmapBean img = book.pagefactory.bitmapBeans.get(0);
		tap(book, img.x + img.bitmap.getWidth() / 2, img.y + img.bitmap.getHeight() / 2);
		AppHost.instrumentation().callActivityOnPause(book);
		ImageTouchActivity zoom = AppHost.waitFor(ImageTouchActivity.class, 5000);
		settle(zoom);
		assertTrue(new File(zoom.getIntent().getStringExtra("path")).isFile());
		ImageView view = (ImageView) zoom.findViewById(R.id.imageView_touch);
		float[] m = new float[9];
		view.getImageMatrix().getValues(m);
		float before = m[0];
		assertTrue(before > 0);
		pinch(view, 100, 200);
		view.getImageMatrix().getValues(m);
		assertEquals(before * 2, m[0], 0.01);
		key(zoom, KeyEvent.KEYCODE_BACK);
		assertTrue(zoom.isFinishing());
	}

	/** Two fingers going apart from d0 to d1 pixels. */
	private static void pinch(View v, float d0, float d1) {
		// The fingers lie on a horizontal line through the view's center, so only their distance
		// changes.
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		// First finger down alone, second finger down, one move, second finger up; the second
		// finger's down and up carry pointer index 1 shifted into the action.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int i = 0; i < actions.length; i++) {
			// The first two events use d0 and the rest d1, e.g. 100 then 200 put the fingers at cx
			// ∓ 50 and then cx ∓ 100; the first event carries one pointer and the others two.
			float d = (i < 2 ? d0 : d1) / 2;
			MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			pc[0].x = cx - d;
			pc[0].y = pc[1].y = cy;
			pc[1].x = cx + d;
			long t = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(t, t, actions[i], i == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Imports a small epub with one chapter (body given as xhtml) and an image a.png, and opens it from the shelf. */
	private void startHome() {
		// Local books need no server state, so the booted server is not kept.
		AppHost.boot();
		AppHost.launch(Main.class, null);
		home = AppHost.waitFor(HomeActivity.class, 60000);
	}

	/**
	 * Writes the epub under SD_PATH: the mimetype, a container pointing at OEBPS/content.opf, a
	 * package listing the ncx, the chapter and the image with the chapter as its only spine item,
	 * the chapter body after an h1, and a blank 120×90 PNG as a.png. The local-file button's
	 * started activity is then answered with request code 9001 and the file path; after 3 s the
	 * shelf node whose savePath is this file is opened, or an AssertionError is thrown.
	 */
	private BookActivity openLocal(String name, String body) throws Exception {
		File f = new File(FusionCode.SD_PATH, name);
		f.getParentFile().mkdirs();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		put(z, "mimetype", "application/epub+zip".getBytes("UTF-8"));
		put(z, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container><rootfiles><rootfile full-path=\"OEBPS/content.opf\""
				+ " media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes("UTF-8"));
		put(z, "OEBPS/content.opf", ("<?xml version=\"1.0\"?><package version=\"2.0\"><metadata><dc:title>" + name
				+ "</dc:title><dc:creator>A</dc:creator></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"c\" href=\"c.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"img\" href=\"a.png\" media-type=\"image/png\"/>"
				+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c\"/></spine></package>").getBytes("UTF-8"));
		put(z, "OEBPS/toc.ncx", ("<?xml version=\"1.0\"?><ncx><navMap><navPoint id=\"n\" playOrder=\"1\"><navLabel><text>一</text></navLabel>"
				+ "<content src=\"c.xhtml\"/></navPoint></navMap></ncx>").getBytes("UTF-8"));
		put(z, "OEBPS/c.xhtml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>t</title></head><body><h1>一</h1>" + body
				+ "</body></html>").getBytes("UTF-8"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG-compressed bitmap gives the page image a fixed size, which the tap in the
		// image test aims at.
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		put(z, "OEBPS/a.png", png.toByteArray());
		z.close();
		home.findViewById(R.id.button_local).performClick();
		ShadowActivity sh = Shadow.extract(home);
		sh.receiveResult(sh.getNextStartedActivity(), 9001, new Intent().putExtra("filepath", f.getAbsolutePath()));
		AppHost.run(3000);
		for (MyBookNode n : BookShelfManager.getInstance().myBookNodes) {
			if (f.getAbsolutePath().equals(n.savePath)) {
				return read(n.bookId);
			}
		}
		throw new AssertionError("not imported: " + name);
	}

	private static void put(ZipOutputStream z, String name, byte[] data) throws Exception {
		// Each call writes one whole entry and closes it before the next is opened.
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
	}

	/** The task a java.util.Timer field holds next (null if none) and in how many ms it is due: the Timer keeps real time, so the test runs the task itself. */
	private static TimerTask pending(Object owner, String field, long[] dueIn) throws Exception {
		// Returns null when the field holds no Timer. Otherwise the timer's private queue and its
		// task array are read through Unsafe, slot 1 being taken as the next task (null when none
		// is queued); dueIn is written only when a task exists.
		Field tf = owner.getClass().getDeclaredField(field);
		tf.setAccessible(true);
		Timer timer = (Timer) tf.get(owner);
		if (timer == null) {
			return null;
		}
		Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
		Object queue = u.getObject(timer, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
		Object task = ((Object[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
		if (task != null) {
			dueIn[0] = u.getLong(task, u.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime"))) - System.currentTimeMillis();
		}
		return (TimerTask) task;
	}

	// ------------------------------------------------------------------ helpers

	/** One round of the ad schedule (site.json: first after 30 s, shown for 10 s, 3 times). */
	private static void adRound(BookActivity b) throws Exception {
		// The delay must be over 25 s and at most 30 s, leaving room for time spent since the
		// timer was set. Running the task once shows the ad, so adView must be set, and the times
		// field must read 2 after this first of the 3 rounds.
		long[] due = new long[1];
		TimerTask ad = pending(b, "advTimer", due);
		assertTrue(String.valueOf(due[0]), ad != null && due[0] > 25000 && due[0] <= 30000);
		ad.run();
		AppHost.run(3000); // shown, then hidden after 10 s on the looper's clock
		assertNotNull(b.adView);
		Field times = BookActivity.class.getDeclaredField("times");
		times.setAccessible(true);
		assertEquals(2, times.getInt(b));
	}

	private static String message() {
		// Returns "" while no dialog exists, so contains checks give false instead of failing on
		// null.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static PageFactoryNode firstLine(BookActivity b) {
		// The position the progress sync takes from the current page's lines, used to compare with
		// the server record.
		return SyncBookProgressLogic.getInstance().getFirstNode(b.pagefactory.m_lines);
	}

	/** Thirty paragraphs a chapter, so the book takes several pages. */
	private void longer(String id) {
		// Each chapter array keeps element 0 and gets 30 generated paragraphs that start with it,
		// 31 entries in all, replaced at the same index; it must run before the book is downloaded
		// for the reader to get the longer text.
		for (String[] c : server.book(id).chapters) {
			String[] more = new String[31];
			more[0] = c[0];
			for (int i = 1; i <= 30; i++) {
				more[i] = c[0] + "第" + i + "段，这里是一些用来排版的文字，足够长以便换行。";
			}
			server.book(id).chapters.set(server.book(id).chapters.indexOf(c), more);
		}
	}

	private BookActivity read(String id) {
		// Waits up to 20 s for the reader, then settles it so its first page is drawn.
		tapShelf(id);
		BookActivity book = AppHost.waitFor(BookActivity.class, 20000);
		settle(book);
		return book;
	}

	private void openStore() throws Exception {
		// Clears the same shared statics as in the products test plus the trial and reading flags,
		// then stores readMode 0 through updateSettings before opening the store.
		FusionCode.tabHost = null;
		FusionCode.hasLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.user_info = null;
		LogicFace.isBookCityClicked = false;
		LogicFace.isTryingBook = false;
		LogicFace.isReadingBook = false;
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		home = AppHost.waitFor(HomeActivity.class, 60000);
		SettingNode s = SettingManager.getInstance().settingNode;
		s.readMode = 0;
		SettingManager.getInstance().updateSettings();
		home.findViewById(R.id.button_store).performClick();
		store = (BaseActivity) home.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) store.findViewById(R.id.list_recommend);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
	}

	private void openBook(String id) {
		// Clicks the recommended row with the given id and gives its page 1.5 s to load; the test
		// fails if the id is not recommended.
		ListView list = (ListView) store.findViewById(R.id.list_recommend);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof BookListItem && ((BookListItem) o).book_id.equals(id)) {
				list.performItemClick(null, i, i);
				AppHost.run(1500);
				return;
			}
		}
		fail("not recommended: " + id);
	}

	private void click(int id) {
		// Buttons are looked up on the store activity, where openBook's page shows.
		store.findViewById(id).performClick();
		AppHost.run(1500);
	}

	private void signIn() {
		// A failed login stops the test here through the assertion.
		AppHost.signIn("reader@example.com", "123456");
		assertTrue(FusionCode.hasLogin);
	}

	private void tapShelf(String id) {
		// getBookItem can be null for grid cells without a book, and those are skipped; the test
		// fails if the id is not found.
		GridView grid = (GridView) home.findViewById(R.id.grid_shelves);
		BookShelfAdapter adapter = (BookShelfAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getBookItem(i) != null && id.equals(adapter.getBookItem(i).bookId)) {
				grid.performItemClick(null, i, i);
				AppHost.run(300);
				return;
			}
		}
		fail("book " + id + " not on the shelf");
	}

	private static MyBookNode node(String id) {
		// Null until the book has a shelf node, which the status waits rely on.
		return BookShelfManager.getInstance().getMyBookNode(id);
	}

	private static void touch(View v, int action, float x, float y) {
		// A single-pointer event with meta state 0 whose down and event times are the same
		// instant.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(BookActivity b, float x, float y) {
		// Down and up at the same point, then settle so any page turn animation finishes before
		// the caller reads the page.
		touch(b.mPageWidget, MotionEvent.ACTION_DOWN, x, y);
		touch(b.mPageWidget, MotionEvent.ACTION_UP, x, y);
		settle(b);
	}

	private static void key(Activity a, int code) {
		// Down and up, then settle so what the key started has drawn.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(a);
	}

	/** Lets time pass while the screen draws its frames (animations end on a frame). */
	private static void settle(Activity a) {
		// The bitmap is at least 1×1 because createBitmap rejects a zero size, which a view has
		// before layout; 8 rounds of 100 ms give 800 ms of host time, each followed by a draw.
		View root = a.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 8; i++) {
			AppHost.run(100);
			root.draw(new Canvas(frame));
		}
	}

	/** What the system does after finish(): pause, stop, destroy. */
	private static void close(Activity a) {
		// Usable only after the activity has called finish, which the assertion checks first.
		assertTrue(a.isFinishing());
		AppHost.instrumentation().callActivityOnPause(a);
		AppHost.instrumentation().callActivityOnStop(a);
		AppHost.instrumentation().callActivityOnDestroy(a);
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
