package com.milelio.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.model.ListBean;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.upload.UploadDBHelper;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.bookshelf.ReActivity;
import com.milelio.ebook.ui.activity.dialog.LocalBookRefreshDialog;
import com.milelio.ebook.ui.activity.dialog.LocalBookUpdateDialog;
import com.milelio.ebook.ui.adapter.BookShelfAdapter;
import com.milelio.ebook.ui.activity.BookActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The local shelf's cloud jobs, from the shelf's buttons against the bookstore replacement:
 * refresh (login prompt, sync, upload of imports), downloading a cloud copy, deleting the cloud
 * copy with a local book. The methods share the app's statics: the first signs in, the others
 * sign in only when needed; each uses its own files.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudShelfTest {

	private BookstoreServer server;
	private HomeActivity home;

	@Test
	public void a_refreshAsksForLoginThenUploadsEveryNewImport() throws Exception {
		start();
		importBook(book("a_small.txt", 100)); // one fragment
		importBook(book("a_large.txt", 3000)); // two fragments, imported last
		home.findViewById(R.id.button_refresh).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof LocalBookUpdateDialog);
		prompt.findViewById(R.id.yes).performClick();
		signIn();
		assertTrue(FusionCode.hasLogin);

		home.findViewById(R.id.button_refresh).performClick();
		Dialog refresh = ShadowDialog.getLatestDialog();
		assertTrue(refresh instanceof LocalBookRefreshDialog);
		refresh.findViewById(R.id.yes).performClick();
		waitUntil(20000, () -> uploaded("a_small") && uploaded("a_large"));
		// the import button comes back when the sync ends: each book waits only for its own fragments
		waitUntil(5000, () -> home.findViewById(R.id.button_local).getVisibility() == android.view.View.VISIBLE);
		assertNotNull(node("a_small").transaction_id);
		assertNotNull(node("a_large").transaction_id);
	}

	@Test
	public void b_uploadSavesTransactionAndFragmentProgressOnTheWay() throws Exception {
		start();
		importBook(book("b_five.txt", 10000)); // five fragments of 50 KB
		String full = node("b_five").fragments_str;
		assertEquals(5, full.split(";").length);
		sync();
		ShadowLooperStepper looper = new ShadowLooperStepper();
		boolean sawTransaction = false, sawProgress = false;
		long end = System.currentTimeMillis() + 20000;
		boolean repliesHandled = false;
		while (!repliesHandled && System.currentTimeMillis() < end) {
			looper.step();
			MyBookNode row = row("b_five");
			sawTransaction |= row.transaction_id != null && row.fragments_str != null && row.fragments_str.equals(full);
			sawProgress |= row.fragments_str != null && row.fragments_str.length() > 0 && !row.fragments_str.equals(full);
			// the fragments go out in parallel and the server may finish before the first reply is
			// handled: step on until the app has handled every reply (the sync shows the import button again)
			repliesHandled = sawTransaction && home.findViewById(R.id.button_local).getVisibility() == android.view.View.VISIBLE;
		}
		waitUntil(10000, () -> uploaded("b_five"));
		assertTrue("transaction id saved before the fragments", sawTransaction);
		assertTrue("acknowledged fragments dropped from the stored list", sawProgress);
	}

	@Test
	public void c_tappingAPausedCloudBookDownloadsAndOpensIt() throws Exception {
		start();
		File file = book("c_cloud.txt", 400);
		importBook(file);
		sync();
		waitUntil(20000, () -> uploaded("c_cloud"));
		longPress("c_cloud");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete this book
		AppHost.run(1000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // keep the cloud copy
		assertEquals(null, node("c_cloud"));

		sync();
		waitUntil(10000, () -> node("c_cloud") != null);
		MyBookNode node = node("c_cloud");
		assertEquals(9, node.status);
		tap("c_cloud");
		waitUntil(10000, () -> node.status == 18);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(node.savePath).toPath()));
		tap("c_cloud");
		BookActivity reader = AppHost.waitFor(BookActivity.class, 20000);
		assertEquals(node.bookId, reader.getIntent().getStringExtra("bookid"));
	}

	@Test
	public void d_deletingASyncedBookOffersToDeleteTheCloudCopy() throws Exception {
		start();
		importBook(book("d_gone.txt", 200));
		sync();
		waitUntil(20000, () -> uploaded("d_gone"));
		longPress("d_gone");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.run(1000);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(10000, () -> !cloud().contains("d_gone.txt"));
		assertEquals(null, node("d_gone"));
	}

	// ------------------------------------------------------------------ the user's steps

	private void start() {
		server = AppHost.boot();
		AppHost.launch(Main.class, null);
		home = AppHost.waitFor(HomeActivity.class, 60000);
	}

	/** The SD card as the app saw it at its first start (Robolectric gives each test method another). */
	private static File sdCard;

	private static File sd() {
		if (sdCard == null) {
			sdCard = Environment.getExternalStorageDirectory();
		}
		return sdCard;
	}

	/** A text file of its own content on the SD card (about 26 bytes a line). */
	private static File book(String name, int lines) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			sb.append(name).append(" 第").append(i).append("行\n");
		}
		File f = new File(sd(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Shelf "import" button, pick the file in the browser, confirm; the result goes back to HOME. */
	private void importBook(File file) {
		AppHost.run(1000); // the import button ignores taps for 900 ms
		home.findViewById(R.id.button_local).performClick();
		ReActivity re = AppHost.waitFor(ReActivity.class, 10000);
		ListView list = (ListView) re.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (file.getName().equals(((ListBean) list.getItemAtPosition(i)).name)) {
				list.performItemClick(null, i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		assertTrue(re.isFinishing());
		((ShadowActivity) Shadow.extract(home)).receiveResult(re.getIntent(), shadowOf(re).getResultCode(),
				shadowOf(re).getResultIntent());
		AppHost.run(300);
	}

	private void signIn() {
		AppHost.signIn("reader@example.com", "123456");
	}

	/** Refresh on the local shelf (signing in first when needed) and confirm. */
	private void sync() {
		home.findViewById(R.id.button_refresh).performClick();
		if (ShadowDialog.getLatestDialog() instanceof LocalBookUpdateDialog) {
			ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
			signIn();
			home.findViewById(R.id.button_refresh).performClick();
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
	}

	private int position(String name) {
		BookShelfAdapter adapter = (BookShelfAdapter) grid().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getBookItem(i) != null && name.equals(adapter.getBookItem(i).bookName)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not on the shelf");
	}

	private GridView grid() {
		return (GridView) home.findViewById(R.id.grid_shelves);
	}

	private void tap(String name) {
		int p = position(name);
		grid().performItemClick(null, p, p);
		AppHost.run(300);
	}

	private void longPress(String name) {
		int p = position(name);
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, p, p);
		AppHost.run(300);
	}

	// ------------------------------------------------------------------ what to look at

	private java.util.List<String> cloud() {
		return server.cloudFiles(server.userId("reader@example.com"));
	}

	/** The upload is complete and the app has taken the book as the user's cloud copy. */
	private boolean uploaded(String name) {
		MyBookNode n = node(name);
		boolean done = n != null && FusionCode.use_id.equals(n.user_id) && cloud().contains(name + ".txt");
		if (done) {
			AppHost.run(1500); // the follow-up list request
		}
		return done;
	}

	private static MyBookNode node(String name) {
		for (MyBookNode n : BookShelfManager.getInstance().localBookNodes) {
			if (name.equals(n.bookName)) {
				return n;
			}
		}
		return null;
	}

	/** The stored row of a local book, as the next start would load it. */
	private static MyBookNode row(String name) {
		for (MyBookNode n : new UploadDBHelper().getAllTaskByUserId()) {
			if (name.equals(n.bookName)) {
				return n;
			}
		}
		throw new AssertionError(name + " not stored");
	}

	private static void waitUntil(long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call() && System.currentTimeMillis() < end) {
			AppHost.run(100);
		}
		assertTrue("timed out", done.call());
	}

	/** Runs the main looper one message at a time, so each reply's effect can be looked at. */
	private static class ShadowLooperStepper {
		void step() throws InterruptedException {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
			}
		}
	}
}
