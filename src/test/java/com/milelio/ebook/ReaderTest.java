/*
 * Drives the e-book reader end to end under Robolectric. Each test boots the app, writes a small
 * TXT or EPUB under FusionCode.SD_PATH, imports it through the shelf's file-chooser result and
 * opens it in BookActivity. It then acts as a user with touches, keys and menu buttons, and checks
 * the page factory, settings, databases, toasts and child screens. start must run before any other
 * helper, because it sets home, w and h, which the rest read. Every simulated input ends in
 * settle, which runs the host and draws frames so that page and menu animations can finish before
 * an assertion looks at state.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;


import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.BookCommentsActivity;
import com.milelio.ebook.ui.activity.BookSearchActivity;
import com.milelio.ebook.ui.activity.BookShareActivity;
import com.milelio.ebook.ui.activity.BookselectCommentActivity;
import com.milelio.ebook.ui.activity.CFTabActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.myview.MySeekBar;
import com.milelio.ebook.ui.outermenu.OuterMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reader's jobs, on small books the tests write, imported on the shelf and opened from it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * The shelf screen found by start. str reads strings through it, and openFirst relies on it
	 * having loaded the shelf.
	 */
	private HomeActivity home;
	/**
	 * Screen width and height copied from LogicFace in start. Taps such as (30, h - 60) and (w -
	 * 30, h - 60) hit the bottom-left and bottom-right corners of the page, and (w / 2, h / 2)
	 * hits the centre, which opens the menu.
	 */
	private int w, h;

	// ------------------------------------------------------------ the shelf part
	private void start() {
		// Boots the host and waits up to 60 seconds for HomeActivity, so every test starts from
		// the shelf.
		AppHost.boot();
		AppHost.launch(Main.class, null);
		home = AppHost.waitFor(HomeActivity.class, 60000);
		// the SD card and its database outlive a test in this JVM: read in curl mode, by day, default size
		SettingNode s = SettingManager.getInstance().settingNode;
		// Forces readMode 0 (curl), mode 0 (day), bg 8 and font offset 0, then saves them. Later
		// assertions such as readMode going from 0 to 1 depend on this starting point.
		s.readMode = 0;
		s.mode = 0;
		s.bg = 8;
		s.fontChangeSize = 0;
		SettingManager.getInstance().updateSettings();
		w = LogicFace.screenWidth;
		h = LogicFace.screenHeight;
	}

	/** The import button, then the file chooser hands the path back to HomeActivity. */
	private void importFile(File f) {
		// Clicking the local-import button starts the chooser. Its started intent is then answered
		// with request code 9001 and a "filepath" extra, the way the chooser would hand the path
		// back.
		home.findViewById(R.id.button_local).performClick();
		ShadowActivity sh = Shadow.extract(home);
		sh.receiveResult(sh.getNextStartedActivity(), 9001, new Intent().putExtra("filepath", f.getAbsolutePath()));
		// Gives the shelf three seconds to import the file before the book is opened.
		AppHost.run(3000);
	}

	/** The shelf's tap on its first book. */
	private BookActivity openFirst() {
		// Opens shelf entry 0 through the shelf's own tap handler. The import just done is
		// expected to place the new book there.
		HomeActivity.bookShelf.readBook(0, "");
		BookActivity book = AppHost.waitFor(BookActivity.class, 20000);
		settle(book);
		return book;
	}

	/**
	 * Writes the text as UTF-8 to novel.txt, creating the SD folder when it is missing, then
	 * imports and opens it.
	 */
	private BookActivity openTxt(String paragraphs) throws Exception {
		start();
		File f = new File(FusionCode.SD_PATH, "novel.txt");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(paragraphs.getBytes("UTF-8"));
		out.close();
		importFile(f);
		return openFirst();
	}

	/** n paragraphs; each test's book differs, as the shelf refuses a file it already has */
	private static String lines(int n) {
		// Stack frame 0 is getStackTrace and frame 1 is lines, so frame 2 is the test that called
		// lines. A call from bookmarksAddListJumpAndDeleteOnlyThisBooks therefore makes that name
		// the book's first line, which the bookmark test later finds in the list text.
		StringBuilder sb = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName() + "\n");
		for (int i = 1; i <= n; i++) {
			// Each paragraph carries its number i. For example, lines(30) holds paragraph 12
			// exactly once, which the TXT search test counts.
			sb.append("第").append(i).append("段 这是一段测试文字，用来排版和翻页。\n");
		}
		return sb.toString();
	}

	/** chapters: {title, attrs of the NCX content, paragraphs...}; a paragraph starting with '<' is raw xhtml. */
	private BookActivity openEpub(String[]... chapters) throws Exception {
		// Builds a minimal EPUB 2 archive. container.xml points at OEBPS/content.opf, the manifest
		// lists toc.ncx, a.png and one cN.xhtml per chapter, the spine keeps the chapters in
		// argument order, and toc.ncx gives each chapter a navPoint with playOrder N + 1.
		start();
		File f = new File(FusionCode.SD_PATH, "story.epub");
		f.getParentFile().mkdirs();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		put(z, "mimetype", "application/epub+zip");
		put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles><rootfile full-path=\"OEBPS/content.opf\""
				+ " media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		StringBuilder man = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (int i = 0; i < chapters.length; i++) {
			String[] c = chapters[i];
			man.append("<item id=\"c" + i + "\" href=\"c" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c" + i + "\"/>");
			nav.append("<navPoint id=\"n" + i + "\" playOrder=\"" + (i + 1) + "\"><navLabel><text>" + c[0]
					+ "</text></navLabel><content src=\"c" + i + ".xhtml\" " + c[1] + "/></navPoint>");
			StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>t</title></head><body><h1>"
					+ c[0] + "</h1>");
			for (int j = 2; j < c.length; j++) {
				// Entries 2 and up become paragraphs. An entry that starts with '<' goes in
				// unchanged as markup, and any other entry is wrapped in a p element.
				html.append(c[j].startsWith("<") ? c[j] : "<p>" + c[j] + "</p>");
			}
			put(z, "OEBPS/c" + i + ".xhtml", html.append("</body></html>").toString());
		}
		put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package version=\"2.0\"><metadata><dc:title>T</dc:title><dc:creator>A</dc:creator>"
				+ "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"img\" href=\"a.png\" media-type=\"image/png\"/>" + man + "</manifest><spine toc=\"ncx\">" + spine
				+ "</spine></package>");
		put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap>" + nav + "</navMap></ncx>");
		// The manifest names a.png, so a real 120 by 90 PNG is written under that path.
		Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		z.putNextEntry(new ZipEntry("OEBPS/a.png"));
		z.write(png.toByteArray());
		z.closeEntry();
		z.close();
		importFile(f);
		return openFirst();
	}

	/**
	 * Writes one UTF-8 text entry into the archive and closes it before the next entry starts.
	 */
	private static void put(ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	/**
	 * Returns {title, attrs, paragraphs...}. For example, chapter("第二章", "", 20) has 22 entries,
	 * while a paragraph count of 0 gives just {title, attrs}, a chapter holding only its heading.
	 */
	private static String[] chapter(String title, String attrs, int paras) {
		String[] c = new String[paras + 2];
		c[0] = title;
		c[1] = attrs;
		for (int i = 1; i <= paras; i++) {
			c[i + 1] = title + "第" + i + "段，这里是一些用来排版的文字，足够长以便换行。";
		}
		return c;
	}

	// ------------------------------------------------------------ the user's part
	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and the meta state is 0. The event goes back to
		// the pool once dispatch returns.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A press and release at one point with no move between, which the reader takes as a tap.
	 */
	private void tap(BookActivity b, float x, float y) {
		touch(b.mPageWidget, MotionEvent.ACTION_DOWN, x, y);
		touch(b.mPageWidget, MotionEvent.ACTION_UP, x, y);
		settle(b);
	}

	/**
	 * One move at the midpoint between y0 and y1. For example, drag(book, x, h - 60, h - 250)
	 * moves through h - 155, an upward swipe.
	 */
	private void drag(BookActivity b, float x, float y0, float y1) {
		touch(b.mPageWidget, MotionEvent.ACTION_DOWN, x, y0);
		touch(b.mPageWidget, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2);
		touch(b.mPageWidget, MotionEvent.ACTION_UP, x, y1);
		settle(b);
	}

	/** The menu buttons work on touch. */
	private void press(BookActivity b, int id) {
		// Touches the view at its own (5, 5). If the button isn't in the layout, the failure
		// message names its resource entry.
		View v = b.findViewById(id);
		assertNotNull("on screen: " + b.getResources().getResourceEntryName(id), v);
		touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		touch(v, MotionEvent.ACTION_UP, 5, 5);
		settle(b);
	}

	private void menu(BookActivity b) {
		// A tap in the page centre is expected to open the outer menu. Tests that press menu
		// buttons go through this first.
		tap(b, w / 2, h / 2);
		assertTrue(OuterMenu.isOuterMenuShow);
	}

	/**
	 * A full key press, down then up, dispatched straight to the reader.
	 */
	private void key(BookActivity b, int code) {
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(b);
	}

	/** Lets time pass while the screen draws its frames (animations end on a frame). */
	private static void settle(Activity a) {
		View root = a.getWindow().getDecorView();
		// The bitmap is at least 1 by 1 because the decor view can still have zero size. Eight
		// rounds of AppHost.run(100), each followed by a full draw, give animations that end on a
		// drawn frame room to finish.
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 8; i++) {
			AppHost.run(100);
			root.draw(new Canvas(frame));
		}
	}

	/** The system pauses the reader when it starts one of its screens. */
	private static <T extends Activity> T child(BookActivity book, Class<T> type) {
		// Pauses the reader as the system would when a child screen comes up, then waits up to
		// five seconds for that screen.
		AppHost.instrumentation().callActivityOnPause(book);
		return AppHost.waitFor(type, 5000);
	}

	/** A finished screen gives way to the reader again. */
	private static void back(Activity screen, BookActivity book) {
		// The child must already be finishing. It is paused, and the reader is resumed and
		// settled, which is what the reader's own resume-time reaction depends on.
		assertTrue(screen.isFinishing());
		AppHost.instrumentation().callActivityOnPause(screen);
		AppHost.instrumentation().callActivityOnResume(book);
		settle(book);
	}

	/** What the system does after finish(): pause, stop, destroy. */
	private static void close(Activity a) {
		// Steps a finished activity through pause, stop and destroy, so the reader's teardown runs
		// before the book is opened again.
		assertTrue(a.isFinishing());
		AppHost.instrumentation().callActivityOnPause(a);
		AppHost.instrumentation().callActivityOnStop(a);
		AppHost.instrumentation().callActivityOnDestroy(a);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String str(int id) {
		return home.getString(id);
	}

	// ------------------------------------------------------------ jobs
	@Test
	public void turnsPagesByTouchInCurlAndSlideModeWithKeys() throws Exception {
		// Starts in curl mode. A left-corner tap on the first page stays at byte 0 and shows the
		// first-page toast. A right-corner tap moves the start to a positive offset, which is kept
		// as `second`.
		BookActivity book = openTxt(lines(200));
		assertEquals(0, SettingManager.getInstance().settingNode.readMode);
		tap(book, 30, h - 60);
		assertEquals(str(R.string.firstpage), toast());
		assertEquals(0, book.pagefactory.m_mbBufBegin);
		tap(book, w - 30, h - 60);
		int second = book.pagefactory.m_mbBufBegin;
		assertTrue(second > 0);
		tap(book, 30, h - 60);
		assertEquals(0, book.pagefactory.m_mbBufBegin);

		// The menu key opens the same menu as a centre tap. The read-mode button flips readMode
		// from 0 to 1, the slide mode, and BACK then closes only the menu, leaving the reader
		// open.
		key(book, KeyEvent.KEYCODE_MENU);
		assertTrue(OuterMenu.isOuterMenuShow);
		press(book, R.id.imageButton_readmode);
		assertEquals(1, SettingManager.getInstance().settingNode.readMode);
		key(book, KeyEvent.KEYCODE_BACK);
		assertFalse(OuterMenu.isOuterMenuShow);
		assertFalse(book.isFinishing());

		// In slide mode, an upward drag goes forward to `second` and a downward drag goes back to
		// 0. One more downward drag on the first page shows the first-page toast.
		drag(book, w - 30, h - 60, h - 250);
		assertEquals(second, book.pagefactory.m_mbBufBegin);
		drag(book, w - 30, h - 250, h - 60);
		assertEquals(0, book.pagefactory.m_mbBufBegin);
		drag(book, w - 30, h - 250, h - 60);
		assertEquals(str(R.string.firstpage), toast());

		// With no menu open, BACK finishes the reader.
		key(book, KeyEvent.KEYCODE_BACK);
		assertTrue(book.isFinishing());
	}

	@Test
	public void menuSettingsStayInBoundsAndApplyAtNextOpen() throws Exception {
		// Six presses of the larger-font button are enough to reach the cap of 15 and raise the
		// max-size toast, and a single press of the smaller-font button then gives 12.
		BookActivity book = openTxt(lines(200));
		menu(book);
		press(book, R.id.imageButton_fontsize);
		for (int i = 0; i < 6; i++) {
			press(book, R.id.imageButton_sun_b);
		}
		assertEquals(15, book.pagefactory.fontChangeSize);
		assertEquals(str(R.string.reading_tip_max_fontsize), toast());
		press(book, R.id.imageButton_sun_s);
		assertEquals(12, book.pagefactory.fontChangeSize);

		// The first press on a bar button closes the bar that is open, so each bar button is
		// pressed twice to open its own bar.
		press(book, R.id.imageButton_colorbg); // closes the font bar
		press(book, R.id.imageButton_colorbg);
		// Colour 4 is expected to set the light text colour and colour 6 black text, with bg
		// stored as 6.
		press(book, R.id.imageButton_color4);
		assertEquals(FusionCode.TEXT_COLOR_LIGHT, book.pagefactory.m_textColor);
		press(book, R.id.imageButton_color6);
		assertEquals(0xff000000, book.pagefactory.m_textColor);
		assertEquals(6, SettingManager.getInstance().settingNode.bg);

		press(book, R.id.imageButton_lightmode); // closes the colour bar
		// Each press after the first toggles day and night: night (mode 1, night book-name
		// colour), day, then night again, so the saved mode is 1.
		press(book, R.id.imageButton_lightmode);
		assertEquals(1, SettingManager.getInstance().settingNode.mode);
		assertEquals(FusionCode.BOOKNAME_COLOR_NIGHT, book.pagefactory.m_bookNameColor);
		press(book, R.id.imageButton_lightmode);
		assertEquals(FusionCode.BOOKNAME_COLOR_LIGHT, book.pagefactory.m_bookNameColor);
		press(book, R.id.imageButton_lightmode);

		press(book, R.id.imageButton_brightness);
		SeekBar bar = (SeekBar) book.findViewById(R.id.seekBar_brightness);
		// Drives the brightness bar's own listener through a start, a change to 77 and a stop, the
		// sequence a user's drag produces.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, 77, true);
		l.onStopTrackingTouch(bar);
		press(book, R.id.imageButton_readmode);

		// Three BACK presses close the open bar and the menu and then finish the reader. close
		// runs the rest of its teardown.
		key(book, KeyEvent.KEYCODE_BACK);
		key(book, KeyEvent.KEYCODE_BACK);
		key(book, KeyEvent.KEYCODE_BACK);
		close(book);
		// A fresh SettingNode throws away the in-memory values, so the checks after reopening test
		// what was stored.
		SettingManager.getInstance().settingNode = new SettingNode();

		book = openFirst();
		SettingNode s = SettingManager.getInstance().settingNode;
		assertEquals(12, book.pagefactory.fontChangeSize);
		// Night mode is expected to come back with bg 9 and night brightness 77, along with font
		// offset 12 and slide mode.
		assertEquals(1, s.mode);
		assertEquals(9, s.bg);
		assertTrue(book.pagefactory.isNightMode);
		assertEquals(77, s.brightnessOfNight);
		assertEquals(1, s.readMode);
	}

	@Test
	public void seekBarJumpsShowsPercentAndLastPageSaysSo() throws Exception {
		// Touching the middle of the seek bar should jump to between 40% and 60% of the byte
		// length. For example, with a length of 20000 the start must lie strictly between 8000 and
		// 12000. The percent text, with '%' removed, must parse into the same range.
		BookActivity book = openTxt(lines(300));
		menu(book);
		View seek = book.mySeekBar;
		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2, 5);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2, 5);
		settle(book);
		int len = book.pagefactory.m_mbBufLen;
		int begin = book.pagefactory.m_mbBufBegin;
		assertTrue(begin + " of " + len, begin > len * 0.4 && begin < len * 0.6);
		float shown = Float.parseFloat(MySeekBar.currentPercent.replace("%", ""));
		assertTrue(MySeekBar.currentPercent, shown > 40 && shown < 60);

		// Touching the bar's far end jumps to the last page. After the menu closes, a forward tap
		// shows the last-page toast.
		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth(), 5);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth(), 5);
		settle(book);
		key(book, KeyEvent.KEYCODE_BACK);
		tap(book, w - 30, h - 60);
		assertEquals(str(R.string.lastpage), toast());
	}

	@Test
	public void seekingToTheEndOfAVeryShortBookShowsItsText() throws Exception {
		// The book is one short chapter of under 100 bytes, so it fits on a single page. Seeking
		// to the end must leave the start at 0 and the reader open.
		BookActivity book = openEpub(new String[] { "短章", "", "一句话。" });
		assertTrue(book.pagefactory.m_mbBufLen + " bytes", book.pagefactory.m_mbBufLen < 100);
		menu(book);
		View seek = book.mySeekBar;
		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth(), 5);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth(), 5);
		settle(book);
		assertEquals(0, book.pagefactory.m_mbBufBegin);
		assertFalse(book.isFinishing());
	}

	@Test
	public void chapterListMarksTheCurrentChapterAndJumps() throws Exception {
		// Four rows: a volume heading marked data-type="1" with no paragraphs, a chapter marked
		// data-free="0", and two plain chapters. A click on row 3 opens the third chapter, whose
		// h1 starts the page.
		BookActivity book = openEpub(chapter("卷一", "data-type=\"1\"", 0), chapter("第一章", "data-free=\"0\"", 20),
				chapter("第二章", "", 20), chapter("第三章", "", 20));
		menu(book);
		press(book, R.id.imageButton_chapter);
		CFTabActivity tabs = child(book, CFTabActivity.class);
		ListView list = (ListView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.list_chapter);
		assertEquals(4, list.getAdapter().getCount());
		shadowOf(list).performItemClick(3);
		AppHost.run(1500);
		back(tabs, book);
		assertTrue(book.pagefactory.m_lines.get(0).content.contains("第三章"));

		menu(book);
		press(book, R.id.imageButton_chapter);
		tabs = child(book, CFTabActivity.class);
		list = (ListView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.list_chapter);
		// the current chapter's row is marked, the heading row is not indented even in a recycled row
		View row3 = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, row3.findViewById(R.id.imageview_chaptericon).getVisibility());
		View row0 = list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list);
		assertEquals(0, ((RelativeLayout.LayoutParams) row0.findViewById(R.id.textview_chaptertitle).getLayoutParams()).leftMargin);
		assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.imageview_chaptericon).getVisibility());
	}

	@Test
	public void bookmarksAddListJumpAndDeleteOnlyThisBooks() throws Exception {
		BookActivity book = openTxt(lines(200));
		String id = book.pagefactory.bookId;
		// another book has a bookmark at the same place
		BookMarkDBHelper.getInstance().addBookmarkToDB(book.pagefactory.m_lines, 0, "-77");
		menu(book);
		press(book, R.id.imageButton_bookmark);
		// A second bookmark at the same page is refused with the exists toast.
		assertEquals(str(R.string.bookmark_add_success), toast());
		press(book, R.id.imageButton_bookmark);
		assertEquals(str(R.string.bookmark_exist), toast());
		key(book, KeyEvent.KEYCODE_BACK);
		tap(book, w - 30, h - 60);

		menu(book);
		press(book, R.id.imageButton_chapter);
		CFTabActivity tabs = child(book, CFTabActivity.class);
		Activity marks = tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) marks.findViewById(R.id.list_chapter);
		// Only this book's one bookmark is listed. Its text holds the book's first line (the test
		// name), the position 00.00% and a yyyy-MM-dd HH:mm:ss timestamp.
		assertEquals(1, list.getAdapter().getCount());
		String text = AppHost.texts(marks).toString();
		assertTrue(text, text.contains("bookmarksAdd") && text.contains("00.00%") && text.matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));

		// Deleting needs the confirmation dialog's positive button. Afterwards this book has no
		// bookmarks and book "-77" still has its one.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(300);
		assertEquals(0, BookMarkDBHelper.getInstance().getBookmarksById(id, 100).size());
		assertEquals(1, BookMarkDBHelper.getInstance().getBookmarksById("-77", 100).size());
	}

	@Test
	public void bookmarkTapJumpsBack() throws Exception {
		BookActivity book = openTxt(lines(200));
		menu(book);
		// Marks the first page, then turns two pages so the start is no longer 0, then jumps back
		// through the bookmark list row.
		press(book, R.id.imageButton_bookmark);
		key(book, KeyEvent.KEYCODE_BACK);
		tap(book, w - 30, h - 60);
		tap(book, w - 30, h - 60);
		assertTrue(book.pagefactory.m_mbBufBegin > 0);
		menu(book);
		press(book, R.id.imageButton_chapter);
		CFTabActivity tabs = child(book, CFTabActivity.class);
		shadowOf((ListView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.list_chapter)).performItemClick(0);
		AppHost.run(1500);
		back(tabs, book);
		assertEquals(0, book.pagefactory.m_mbBufBegin);
	}

	@Test
	public void searchListsResultsAndATapJumpsThere() throws Exception {
		// The only Latin letters in this book are in "aab", in chapter two's second paragraph. So
		// "walrus" finds nothing, "ab" counts exactly one result, and opening that result must
		// show a line containing "aab".
		BookActivity book = openEpub(chapter("第一章", "", 20), new String[] { "第二章", "", "前文", "暗号是aab的那一段" },
				chapter("第三章", "", 20));
		menu(book);
		press(book, R.id.imageButton_search);
		BookSearchActivity search = child(book, BookSearchActivity.class);
		assertEquals(str(R.string.reader_search_none), search(search, "walrus"));
		assertEquals(home.getString(R.string.reader_search_count, 1), search(search, "ab"));
		ListView list = (ListView) search.findViewById(R.id.listView_booksearch);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		AppHost.run(1500);
		back(search, book);
		boolean found = false;
		for (int i = 0; i < book.pagefactory.m_lines.size(); i++) {
			found |= book.pagefactory.m_lines.get(i).content.contains("aab");
		}
		assertTrue(found);
	}

	@Test
	public void searchInATxtBookCountsOrSaysNotFound() throws Exception {
		// With 30 paragraphs, "第12段" matches exactly one paragraph, and "tulip" matches none.
		BookActivity book = openTxt(lines(30));
		menu(book);
		press(book, R.id.imageButton_search);
		BookSearchActivity search = child(book, BookSearchActivity.class);
		assertEquals(str(R.string.reader_search_none), search(search, "tulip"));
		assertEquals(home.getString(R.string.reader_search_count, 1), search(search, "第12段"));
	}

	/** Searches the whole book; the status line when the search has ended. */
	private static String search(BookSearchActivity search, String word) {
		((EditText) search.findViewById(R.id.editText_booksearch)).setText(word);
		// The search runs for up to two seconds of host time. The returned status line is then
		// read as the result.
		search.findViewById(R.id.button_booksearch).performClick();
		AppHost.run(2000);
		return ((TextView) search.findViewById(R.id.textView_booksearch_status)).getText().toString();
	}

	@Test
	public void longPressSelectsThenHighlightCommentCopyShare() throws Exception {
		BookActivity book = openEpub(chapter("第一章", "", 20), chapter("第二章", "", 20));
		String id = book.pagefactory.bookId;
		int y = h / 3;
		// a finger that trembles a few pixels still long-presses the line it went down on
		touch(book.mPageWidget, MotionEvent.ACTION_DOWN, w / 2, y);
		touch(book.mPageWidget, MotionEvent.ACTION_MOVE, w / 2 + 3, y + 14);
		// A real 700 ms sleep lets the long press fire before settle runs the host.
		Thread.sleep(700);
		settle(book);
		assertTrue(book.pagefactory.selectDraw.isOptMenuShow);
		String selected = book.pagefactory.selectedString.toString();
		assertTrue(selected, selected.length() > 0);
		touch(book.mPageWidget, MotionEvent.ACTION_UP, w / 2 + 3, y + 14);

		book.findViewById(R.id.button_copy).performClick();
		android.content.ClipboardManager cm = (android.content.ClipboardManager) book.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// Copy puts exactly the selected text on the clipboard and shows the copy toast.
		assertEquals(selected, cm.getText().toString());
		assertEquals(str(R.string.reading_tip_copy_success), toast());

		// Long-pressing the same spot again selects the same text. Saving it as a highlight stores
		// one BookSelect under this book's id.
		longPress(book, y);
		assertEquals(selected, book.pagefactory.selectedString.toString());
		book.findViewById(R.id.button_bookselect).performClick();
		settle(book);
		assertEquals(1, BookSelectDBHelper.getInstance().bookSelectList.size());
		BookSelect saved = BookSelectDBHelper.getInstance().bookSelectList.get(0);
		assertEquals(id, saved.bookId);

		longPress(book, y);
		book.findViewById(R.id.button_share).performClick();
		// Share is checked only by the intent it starts, which must target BookShareActivity.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BookShareActivity.class.getName(), share.getComponent().getClassName());

		book.findViewById(R.id.button_comment).performClick();
		BookselectCommentActivity comment = child(book, BookselectCommentActivity.class);
		((EditText) comment.findViewById(R.id.editText_comment)).setText("好句子");
		comment.findViewById(R.id.button_finish).performClick();
		ShadowActivity sh = Shadow.extract(book);
		// Hands the comment screen's own result code and data to the reader, as the system would
		// after it finishes.
		sh.receiveResult(new Intent(book, BookselectCommentActivity.class), shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		back(comment, book);
		// a comment screen that returns nothing leaves the reader alone
		sh.receiveResult(new Intent(book, BookselectCommentActivity.class), Activity.RESULT_CANCELED, null);
		assertFalse(book.isFinishing());

		menu(book);
		press(book, R.id.imageButton_chapter);
		CFTabActivity tabs = child(book, CFTabActivity.class);
		((android.widget.TabHost) tabs.findViewById(R.id.tabhost_cf)).setCurrentTab(2);
		BookCommentsActivity comments = (BookCommentsActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) comments.findViewById(R.id.list_chapter);
		View row = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = list.getAdapter().getView(i, null, list);
			if (((android.widget.TextView) r.findViewById(R.id.textview_comment)).getText().toString().contains("好句子")) {
				row = r;
			}
		}
		assertNotNull(row);
		int before = list.getAdapter().getCount();
		row.findViewById(R.id.btn_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(300);
		assertEquals(before - 1, list.getAdapter().getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // lines break where real text is as wide as the page
	public void highlightOnAParagraphsSecondLineUnderlinesThatLineOnly() throws Exception {
		String para = "The ships came in at dawn and the men walked along the canal gate near the old mill.";
		BookActivity book = openEpub(new String[] { "Ch1", "", para, para });
		int line = 0;
		// Skips lines whose pSize is 0. The first line with a non-zero pSize is the one that is
		// long-pressed and highlighted.
		while (book.pagefactory.m_lines.get(line).pSize == 0) { // the first line of a paragraph is indented
			line++;
		}
		// Long-presses at the vertical centre of that line's selection rectangle, so the press
		// lands on it.
		longPress(book, book.pagefactory.selectRects.get(line).centerY());
		book.findViewById(R.id.button_bookselect).performClick();
		settle(book);
		assertUnderlined(book, line);
		// The underline must sit on the same line both right after saving and after a full close
		// and reopen, when it is drawn from the stored highlight.
		key(book, KeyEvent.KEYCODE_BACK);
		close(book);
		book = openFirst();
		assertUnderlined(book, line);
	}

	/** The stored highlight is underlined on the given line of the page and on no other. */
	private static void assertUnderlined(BookActivity book, int line) {
		// Exactly one highlight is stored and one underline is drawn. The underline's bottom edge
		// must equal the bottom of the given line's selection rectangle.
		assertEquals(1, BookSelectDBHelper.getInstance().bookSelectList.size());
		assertEquals(1, book.pagefactory.bookSelects.size());
		Rect underline = book.pagefactory.bookSelects.keySet().iterator().next();
		assertEquals(book.pagefactory.selectRects.get(line).bottom, underline.bottom);
	}

	private void longPress(BookActivity book, int y) throws Exception {
		// Holds the finger down for 700 ms of real time and settles before lifting, so the press
		// counts as long. The selection menu must then be showing.
		touch(book.mPageWidget, MotionEvent.ACTION_DOWN, w / 2, y);
		Thread.sleep(700);
		settle(book);
		touch(book.mPageWidget, MotionEvent.ACTION_UP, w / 2, y);
		assertTrue(book.pagefactory.selectDraw.isOptMenuShow);
	}
}
