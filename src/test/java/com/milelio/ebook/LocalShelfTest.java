/*
 * Drives the local bookshelf end to end through the home screen. Files are written under
 * ActionManager's path and picked in the ReActivity browser, whose result is handed to home. The
 * imported MyBookNode entries are then checked in BookShelfManager, the chapter and bookmark
 * databases, and the shelf's grid or list adapter. Later steps open books in BookActivity or
 * HtmlActivity, switch shelf type and display, search, and delete. Activity ends and results are
 * delivered by hand through Instrumentation and ShadowActivity. Background work such as unpacking
 * an epub is awaited by polling the node's status while AppHost runs the app.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.bookshelf.ActionManager;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.model.ListBean;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.HtmlActivity;
import com.milelio.ebook.ui.activity.bookshelf.ReActivity;
import com.milelio.ebook.ui.bookview.LocalBookPageFactory;
import com.milelio.ebook.ui.bookview.LocalBookPageFactoryForTXT;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The local shelf: import from the SD card, open, arrange, delete. The app keeps its shelf in
 * statics, so each test imports its own files (contents differ by test) and looks its books up by
 * path or name.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalShelfTest {

	/**
	 * Set by start(); a second start() in the same test replaces it with the new home instance.
	 */
	private HomeActivity home;

	@Test
	public void importsTxtEpubAndHtmlFromTheSdCard() throws Exception {
		// Files are written before start() so the browser lists them when it opens.
		File txt = txt("notes.txt", "import");
		File epub = epub("books/tale.epub", "Old Tale", "Anon", "import");
		File html = sd("page.html", "<html><body><p>Hello import</p></body></html>");
		start();

		importFile("notes.txt");
		MyBookNode t = node(txt);
		assertEquals(18, t.status);
		// Imported local books get negative ids.
		assertTrue(Long.parseLong(t.bookId) < 0);
		assertEquals("notes", t.bookName);
		// txt() writes UTF-8, so the detected encoding must match; the case of the name is
		// ignored.
		assertEquals("UTF-8", t.encodeType.toUpperCase());
		// the shelf switched to local and saved it
		assertEquals(home.getString(R.string.local_book), ((Button) home.findViewById(R.id.button_mode)).getText().toString());
		assertEquals(1, SettingManager.getInstance().settingNode.showType);
		// The newest import is at the head of myBookNodes.
		assertEquals(t, BookShelfManager.getInstance().myBookNodes.get(0));

		importFile("books", "tale.epub");
		// Epub import finishes in the background, so the node is polled until its status settles.
		MyBookNode e = waitReady(epub);
		assertEquals(18, e.status);
		// Ids count downward by one: if the txt got -5, the epub gets -6.
		assertEquals(Long.parseLong(t.bookId) - 1, Long.parseLong(e.bookId));
		assertEquals("Old Tale", e.bookName);
		assertEquals("Anon", e.authorName);
		assertEquals(2, BookChapterDBHelper.getInstance().getChaptersById(e.bookId).size());
		// The unpacked text is stored under the install path in a file named by
		// FusionCode.TEMP_PNG, and it must contain chapter two's text.
		String text = read(new File(e.installPath + FusionCode.TEMP_PNG));
		assertTrue(text, text.contains("second chapter import"));

		importFile("page.html");
		MyBookNode h = node(html);
		assertEquals(18, h.status);
		// An html book keeps the original file as its install path.
		assertEquals(html.getPath(), h.installPath);

		// the same content again is refused by its MD5
		int count = BookShelfManager.getInstance().localBookNodes.size();
		// Same bytes as notes.txt under a different name, so only a content check can refuse it.
		txt("copy.txt", "import");
		importFile("copy.txt");
		assertEquals(count, BookShelfManager.getInstance().localBookNodes.size());
		assertEquals(home.getString(R.string.tip_book_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensEachKindRefusesBigFilesAndASecondOpen() throws Exception {
		File txt = txt("read.txt", "open");
		File epub = epub("read.epub", "Open Me", "Someone", "open");
		File html = sd("read.html", "<html><body><p>Hello open</p></body></html>");
		File big = sd("big.txt", "big");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// 21 MB without writing any data: too large for the shelf to open, yet cheap to create.
		raf.setLength(21 * 1024 * 1024);
		raf.close();
		start();
		importFile("read.txt");
		importFile("read.epub");
		waitReady(epub);
		importFile("read.html");
		importFile("big.txt");

		tap(node(txt));
		// a second tap while the first book is still loading is refused
		tap(node(html));
		// The refusal toast shows while the first tap's book is still loading, before BookActivity
		// has been awaited.
		assertEquals(home.getString(R.string.goreading), ShadowToast.getTextOfLatestToast());
		BookActivity book = AppHost.waitFor(BookActivity.class, 10000);
		// The page factory is a static on LogicFace, so it shows which reader path the tap took.
		assertTrue(LogicFace.bookPageFactory instanceof LocalBookPageFactoryForTXT);
		back(book);

		tap(node(epub));
		book = AppHost.waitFor(BookActivity.class, 10000);
		assertTrue(LogicFace.bookPageFactory instanceof LocalBookPageFactory);
		assertFalse(LogicFace.bookPageFactory instanceof LocalBookPageFactoryForTXT);
		back(book);

		tap(node(html));
		HtmlActivity page = AppHost.waitFor(HtmlActivity.class, 10000);
		// An html book opens in the web page by a file URL built from the original path.
		assertEquals("file://" + html.getPath(), page.getIntent().getStringExtra("url"));
		back(page);

		tap(node(big));
		// Gives the refused open time to show its toast and clear the reading flag.
		AppHost.run(1500);
		assertEquals(home.getString(R.string.tip_outof_20mb), ShadowToast.getTextOfLatestToast());
		assertFalse(LogicFace.isReadingBook);
	}

	@Test
	public void shelfTypeDisplaySortAndSearchAreSavedAndRestored() throws Exception {
		txt("春天.txt", "sort");
		txt("阿里.txt", "sort2");
		File epub = epub("北京.epub", "北京", "老舍", "sort");
		start();
		importFile("春天.txt");
		importFile("阿里.txt");
		importFile("北京.epub");
		waitReady(epub);

		// cloud shelf, list mode, sort by name; then back to the local shelf
		home.findViewById(R.id.button_mode).performClick();
		popup(R.id.btn_store_mode);
		assertEquals(home.getString(R.string.store_book), ((Button) home.findViewById(R.id.button_mode)).getText().toString());
		home.findViewById(R.id.button_shelfmode).performClick();
		// List display shows the bottom menu; the button_bookname click next chooses sorting by
		// name.
		assertEquals(View.VISIBLE, home.findViewById(R.id.linear_bottommenu).getVisibility());
		home.findViewById(R.id.button_bookname).performClick();
		home.findViewById(R.id.button_mode).performClick();
		popup(R.id.btn_local_mode);
		// Back on the local shelf the bottom menu hides again, while the grid stays hidden because
		// the list display still applies.
		assertEquals(View.GONE, home.findViewById(R.id.linear_bottommenu).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.grid_shelves).getVisibility());

		// search by name, then by author
		assertEquals(list("春天"), search("春"));
		assertEquals(list("北京"), search("老舍"));

		// the next start shows the local shelf as a list sorted by name
		start();
		assertEquals(home.getString(R.string.local_book), ((Button) home.findViewById(R.id.button_mode)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.list_shelves).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.grid_shelves).getVisibility());
		List<String> names = shown(R.id.list_shelves);
		// retainAll drops books from other tests that share the static shelf and keeps the order
		// of the rest, so only these three are compared; the expected order follows their pinyin,
		// A-li, Bei-jing, Chun-tian.
		names.retainAll(list("春天", "阿里", "北京"));
		assertEquals(list("阿里", "北京", "春天"), names);
	}

	@Test
	public void deletesOneBookSearchResultsAndAllBooks() throws Exception {
		File epub = epub("gone.epub", "Gone Book", "Writer", "delete");
		File keep = txt("keep.txt", "delete");
		File hit1 = txt("hit one.txt", "delete1");
		File hit2 = txt("hit two.txt", "delete2");
		start();
		importFile("gone.epub");
		MyBookNode e = waitReady(epub);
		importFile("keep.txt");
		importFile("hit one.txt");
		importFile("hit two.txt");
		// A bookmark is added for the epub so the check below can show it is removed with the
		// book.
		BookMarkDBHelper.getInstance().addBookmarkToDBfromCloud("mark", 3, e.bookId);

		// one book: its chapters, bookmarks and unpacked files go, the user's own file stays
		longPress(e, 0);
		// Deletion runs in the background; 1.5 s of app time lets it finish before the checks.
		AppHost.run(1500);
		assertNull(BookShelfManager.getInstance().getMyBookNode(e.bookId));
		assertEquals(0, BookChapterDBHelper.getInstance().getChaptersById(e.bookId).size());
		assertEquals(0, BookMarkDBHelper.getInstance().getBookmarksById(e.bookId, 100).size());
		assertFalse(new File(e.installPath).exists());
		assertTrue(epub.exists());
		assertFalse(shown(R.id.grid_shelves).contains("《Gone Book》"));

		// all search results
		assertEquals(2, search("hit").size());
		// Item 1 on a filtered shelf removes every listed result, not just the book that was
		// pressed.
		longPress(node(hit1), 1);
		AppHost.run(2000);
		assertNull(findNode(hit1));
		assertNull(findNode(hit2));
		assertNotNull(findNode(keep));

		// all books of the shown shelf
		edit("");
		// With the search cleared first, 'all' covers the whole local shelf again, keep.txt
		// included.
		longPress(node(keep), 1);
		AppHost.run(2000);
		assertEquals(0, BookShelfManager.getInstance().localBookNodes.size());
		// The stored rows in the upload table go along with the in-memory list.
		assertEquals(0, BookShelfManager.getInstance().uploadDBHelper.getAllTask().size());
		assertTrue(keep.exists());
	}

	@Test
	public void aCurrentEpubWithAStylesheetImportsWholeAndOpens() throws Exception {
		// Built here instead of through epub() to add a version 3.0 package, a dcterms:modified
		// meta and a stylesheet linked from both chapters.
		File f = new File(root(), "styled.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		entry(zip, "mimetype", "application/epub+zip");
		entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package version=\"3.0\">"
				+ "<metadata><dc:title>Styled</dc:title><dc:creator>Someone</dc:creator>"
				+ "<meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
				+ "<item id=\"c1\" href=\"chapter1.html\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"chapter2.html\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\""
				+ " \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\"><ncx><navMap>"
				+ "<navPoint id=\"p1\"><navLabel><text>One</text></navLabel><content src=\"chapter1.html\"/></navPoint>"
				+ "<navPoint id=\"p2\"><navLabel><text>Two</text></navLabel><content src=\"chapter2.html\"/></navPoint>"
				+ "</navMap></ncx>");
		// Chapter one's span uses the .r class from this sheet, so the import must carry the
		// styled text along with the plain text.
		entry(zip, "OEBPS/style.css", "@charset \"utf-8\";\n@namespace h \"http://www.w3.org/1999/xhtml\";\n"
				+ "p{font-size:12.5px;color:#333}\n.r{color:#c00}\n");
		String head = "<html><head><title>c</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>";
		entry(zip, "OEBPS/chapter1.html", head + "<p>前面<span class=\"r\">红字</span>后面</p></body></html>");
		entry(zip, "OEBPS/chapter2.html", head + "<p>The second chapter.</p></body></html>");
		zip.close();
		start();

		importFile("styled.epub");
		MyBookNode e = waitReady(f);
		assertEquals("Styled", e.bookName);
		assertEquals(2, BookChapterDBHelper.getInstance().getChaptersById(e.bookId).size());
		tap(e);
		BookActivity book = AppHost.waitFor(BookActivity.class, 10000);
		AppHost.run(500);
		// A reader that is finishing at this point counts as a failed open.
		assertFalse(book.isFinishing());
		StringBuilder page = new StringBuilder();
		// The text is gathered from the factory's lines; the span must not split the sentence, so
		// 前面红字后面 must appear joined.
		for (int i = 0; i < book.pagefactory.m_lines.size(); i++) {
			page.append(book.pagefactory.m_lines.get(i).content);
		}
		assertTrue(page.toString(), page.toString().contains("前面红字后面"));
		back(book);
	}

	@Test
	public void brokenEpubsShowTheErrorIconAndDoNotOpen() throws Exception {
		File zip = epub("cut.epub", "Cut", "A", "broken");
		byte[] whole = java.nio.file.Files.readAllBytes(zip.toPath());
		// Cutting the file in half drops the zip's central directory, which sits at the end, so
		// the archive can't be read.
		java.nio.file.Files.write(zip.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
		File notEpub = sd("plain.epub", "no zip at all, so nothing to parse");
		start();

		importFile("cut.epub");
		// Unlike waitReady, waitDone accepts a failed status and does not assert success.
		MyBookNode cut = waitDone(zip);
		// The cut zip settles on 6, alongside the zip_error dialog; the file that is not a zip
		// settles on 17, alongside tip_parse_failed.
		assertEquals(6, cut.status);
		assertTrue(lastDialog().contains(home.getString(R.string.zip_error)));
		importFile("plain.epub");
		MyBookNode plain = waitDone(notEpub);
		assertEquals(17, plain.status);
		assertTrue(lastDialog().contains(home.getString(R.string.tip_parse_failed)));

		// the grid marks both with the error icon; a tap only names the fault
		if (home.findViewById(R.id.grid_shelves).getVisibility() != View.VISIBLE) {
			home.findViewById(R.id.button_shelfmode).performClick();
		}
		assertEquals(View.VISIBLE, cell(cut).findViewById(R.id.down_error).getVisibility());
		assertEquals(View.VISIBLE, cell(plain).findViewById(R.id.down_error).getVisibility());
		// Drains the started-activity queue so the final started() check sees only what the taps
		// below start.
		while (started() != null) {
		}
		tap(cut);
		assertEquals(home.getString(R.string.zip_error), ShadowToast.getTextOfLatestToast());
		tap(plain);
		assertEquals(home.getString(R.string.tip_parse_failed), ShadowToast.getTextOfLatestToast());
		// Any open the taps queued would run within this time; none may start, and the reading
		// flag must stay off.
		AppHost.run(1500);
		assertFalse(LogicFace.isReadingBook);
		assertNull(started());
	}

	@Test
	public void readingPositionShowsOnTheShelfAfterReading() throws Exception {
		start();
		// the store's own call when a free book goes onto the shelf
		BookShelfLogic.getInstance().startDownloadTask(HomeActivity.bookShelf.shelfHandler, "101", "Free", "", "", 0, 0, null);
		// The downloaded book sits on the cloud shelf, so the shelf is switched there before its
		// cell is looked up.
		home.findViewById(R.id.button_mode).performClick();
		popup(R.id.btn_store_mode);
		MyBookNode n = BookShelfManager.getInstance().getMyBookNode("101");
		// Polls up to 300 times at 100 ms each, so about 30 s, for the download to finish.
		for (int i = 0; i < 300 && n.status != 18; i++) {
			AppHost.run(100);
		}
		assertEquals(18, n.status);
		// Before reading the cell shows 0.0%; after reading past the end it shows 100% with no
		// decimal.
		assertEquals("0.0%", percent(n));
		tap(n);
		BookActivity book = AppHost.waitFor(BookActivity.class, 10000);
		// the book is one short page: a right-to-left swipe reads past its end
		View page = book.findViewById(R.id.booklayout);
		// The swipe starts 10 px from the right edge and moves left in 40 px steps while x stays
		// above 20; a 480 px page gives moves at 450, 410, and so on down to 50, then the up event
		// at 20.
		int w = page.getWidth(), y = page.getHeight() / 2;
		long t = android.os.SystemClock.uptimeMillis();
		page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w - 10, y, 0));
		for (int x = w - 30; x > 20; x -= 40) {
			page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
		}
		page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 20, y, 0));
		// Gives the reader time to turn the page before it is closed.
		AppHost.run(1500);
		back(book);
		// the reader saved its place and the shelf shows it
		assertEquals("100%", percent(n));
		assertTrue(n.pageLen > 1);
	}

	private String percent(MyBookNode node) {
		// The percent view must be visible before its text is read.
		android.widget.TextView view = (android.widget.TextView) cell(node).findViewById(R.id.textview_percent);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static Intent started() {
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String lastDialog() {
		// Reads the newest alert dialog's message through its shadow; String.valueOf turns a
		// missing message into "null" instead of throwing.
		ShadowAlertDialog d = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
		return String.valueOf(d.getMessage());
	}

	private View cell(MyBookNode node) {
		AbsListView view = shelfView();
		// Builds a fresh cell through getView with no view to reuse, so it reflects the node's
		// current state.
		return ((android.widget.ListAdapter) view.getAdapter()).getView(position(view, node), null, view);
	}

	private static MyBookNode waitDone(File original) {
		MyBookNode n = node(original);
		// Stops on 18, 6 or 17, the statuses these tests expect an import to end on, or after 200
		// × 100 ms = 20 s.
		for (int i = 0; i < 200 && n.status != 18 && n.status != 6 && n.status != 17; i++) {
			AppHost.run(100);
		}
		// A further 300 ms lets follow-up UI, such as the error dialog the caller checks, appear.
		AppHost.run(300);
		return n;
	}

	// ---- the user's steps ----

	private void start() {
		AppHost.boot();
		AppHost.launch(Main.class, null);
		// Home is awaited for up to 90 s; the extra 500 ms lets the shelf settle before the first
		// step.
		home = AppHost.waitFor(HomeActivity.class, 90000);
		AppHost.run(500);
	}

	/** Shelf button, the file browser, folders by name, the file, OK; the result goes home. */
	private void importFile(String... names) {
		home.findViewById(R.id.button_local).performClick();
		ReActivity re = AppHost.waitFor(ReActivity.class, 10000);
		for (String name : names) {
			// ActionManager's index tells which of the browser's two lists is current: R.id.list
			// at index 0, R.id.list_next otherwise, so a name inside a folder is looked up in
			// whichever list is now shown.
			ListView list = (ListView) re.findViewById(ActionManager.getInstance().getIndex() == 0 ? R.id.list : R.id.list_next);
			Adapter adapter = list.getAdapter();
			int pos = -1;
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				// Rows that are not ListBean are skipped, and the last row with a matching name is
				// the one picked.
				if (item instanceof ListBean && name.equals(((ListBean) item).name)) {
					pos = i;
				}
			}
			assertTrue(name + " not listed", pos >= 0);
			list.performItemClick(list, pos, pos);
			AppHost.run(100);
		}
		// Picking the file raises a confirm dialog, and OK finishes the browser with its result.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertTrue(re.isFinishing());
		ShadowActivity shadowRe = Shadow.extract(re);
		// The browser is ended before home receives the result, so home handles it with the
		// browser already destroyed.
		end(re);
		ShadowActivity shadowHome = Shadow.extract(home);
		// The request intent is a new one naming ReActivity; only the code and data come from the
		// browser.
		shadowHome.receiveResult(new Intent(home, ReActivity.class), shadowRe.getResultCode(), shadowRe.getResultIntent());
		AppHost.run(1000);
	}

	/** Taps the book's cell on the shown shelf (grid or list). */
	private void tap(MyBookNode node) {
		AbsListView view = shelfView();
		int pos = position(view, node);
		view.performItemClick(view, pos, pos);
		AppHost.run(100);
	}

	/** Long press on the book, then the menu's item (0 this book, 1 all), confirming "all". */
	private void longPress(MyBookNode node, int item) {
		AbsListView view = shelfView();
		int pos = position(view, node);
		// Calls the long-click listener directly with the position; the menu it opens is the
		// newest alert dialog.
		view.getOnItemLongClickListener().onItemLongClick(view, null, pos, pos);
		ShadowAlertDialog menu = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(item);
		// Only 'all' is confirmed here; deleting one book goes ahead straight from the menu.
		if (item == 1) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	/** The system ends a finished activity. */
	private static void end(Activity activity) {
		Instrumentation system = AppHost.instrumentation();
		// Pause, stop and destroy, in that order, through AppHost's Instrumentation.
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		system.callActivityOnDestroy(activity);
	}

	/** Back from the reader or the web page: it ends and the home screen comes back. */
	private void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		end(activity);
		Instrumentation system = AppHost.instrumentation();
		// Home is paused and resumed to replay its return to the front once the reader or the page
		// has ended.
		system.callActivityOnPause(home);
		system.callActivityOnResume(home);
		AppHost.run(500);
	}

	/** A button of the popup the title button opened. */
	private void popup(int id) {
		// Takes the application's most recent popup window, so this must follow the click that
		// opened it.
		android.widget.PopupWindow window = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		window.getContentView().findViewById(id).performClick();
		AppHost.run(200);
	}

	private List<String> search(String key) {
		edit(key);
		// Reads whichever shelf view is shown, the grid or the list.
		return shown(shelfView().getId());
	}

	private void edit(String key) {
		EditText box = (EditText) home.findViewById(R.id.edittext_search);
		box.setText(key);
		// Enter is sent as a down and then an up event.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		AppHost.run(200);
	}

	// ---- looking ----

	private AbsListView shelfView() {
		View grid = home.findViewById(R.id.grid_shelves);
		// The grid counts only when it is visible; in any other state the list is used.
		return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : home.findViewById(R.id.list_shelves));
	}

	private int position(AbsListView view, MyBookNode node) {
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Matches by identity, so the node must be the very object the adapter holds, as
			// node() returns from BookShelfManager.
			if (view.getAdapter().getItem(i) == node) {
				return i;
			}
		}
		throw new AssertionError(node.bookName + " not on the shelf");
	}

	/** Book names of the shown shelf view, as its adapter hands them to the cells. */
	private List<String> shown(int id) {
		AbsListView view = (AbsListView) home.findViewById(id);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			out.add(((MyBookNode) view.getAdapter().getItem(i)).bookName);
		}
		return out;
	}

	private static MyBookNode findNode(File original) {
		for (MyBookNode n : BookShelfManager.getInstance().localBookNodes) {
			// Finds the book whose savePath equals the original file's path.
			if (original.getPath().equals(n.savePath)) {
				return n;
			}
		}
		return null;
	}

	private static MyBookNode node(File original) {
		MyBookNode n = findNode(original);
		assertNotNull(original + " not imported", n);
		return n;
	}

	private static MyBookNode waitReady(File original) {
		MyBookNode n = node(original);
		// Waits the same way as waitDone, then insists on 18, so a failed import fails the test
		// here.
		for (int i = 0; i < 200 && n.status != 18 && n.status != 6 && n.status != 17; i++) {
			AppHost.run(100);
		}
		assertEquals(18, n.status);
		return n;
	}

	private static List<String> list(String... s) {
		List<String> out = new ArrayList<String>();
		for (String x : s) {
			out.add(x);
		}
		return out;
	}

	// ---- files on the SD card ----

	private static File root() {
		// Files are written under ActionManager's path, the folder the browser's first list shows.
		return new File(ActionManager.getInstance().getPath());
	}

	private static File sd(String name, String text) throws Exception {
		File f = new File(root(), name);
		// Creates the folders needed by nested names such as books/tale.epub.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** A UTF-8 text of more than 100 bytes. */
	private static File txt(String name, String tag) throws Exception {
		// The tag appears at both ends of the text, so files with different tags differ in content
		// and each one passes the duplicate check.
		return sd(name, "第一章 " + tag + "\nThe first line of a small local book.\n"
				+ "The second line, long enough to make more than one hundred bytes.\n" + tag + "\n");
	}

	/** A minimal plain epub: mimetype, container, OPF, NCX and two chapters. */
	private static File epub(String name, String title, String author, String tag) throws Exception {
		File f = new File(root(), name);
		f.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		entry(zip, "mimetype", "application/epub+zip");
		entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		// The title and author come from the arguments; the tag goes into both chapters so their
		// text can be searched for after import.
		entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package>"
				+ "<metadata><dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"c1\" href=\"chapter1.html\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"chapter2.html\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx><navMap>"
				+ "<navPoint id=\"p1\"><navLabel><text>One</text></navLabel><content src=\"chapter1.html\"/></navPoint>"
				+ "<navPoint id=\"p2\"><navLabel><text>Two</text></navLabel><content src=\"chapter2.html\"/></navPoint>"
				+ "</navMap></ncx>");
		entry(zip, "OEBPS/chapter1.html", "<html><head><title>c</title></head><body><p>The first chapter " + tag + ".</p></body></html>");
		entry(zip, "OEBPS/chapter2.html", "<html><head><title>c</title></head><body><p>The second chapter " + tag + ".</p></body></html>");
		zip.close();
		return f;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		// Each entry is opened, written and closed in turn, using the stream's default
		// compression.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private static String read(File f) throws Exception {
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		// Decodes as UTF-8, the encoding every file here is written in.
		return new String(b, "UTF-8");
	}
}
