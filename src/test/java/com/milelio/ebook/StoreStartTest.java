/*
 * Checks the first start with a version published on the bookstore replacement. After the home
 * screen appears and the looper has run for two seconds, one notice must be stored in
 * table_announce. A dialog titled 书城公告 must have been shown, and also a separate update dialog
 * that is showing and has a negative button. Pressing that update dialog's positive button must
 * start an ACTION_VIEW intent whose data ends in .apk.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The store's first start: the version check and the notices. */
@RunWith(RobolectricTestRunner.class)
public class StoreStartTest {

	@Test
	public void newerVersionOffersUpdateAndNoticeIsSavedAndShown() {
		BookstoreServer server = AppHost.boot();
		server.publishVersion("2.2.0", "0");
		AppHost.launch(Main.class, null);
		AppHost.waitFor(HomeActivity.class, 60000);
		AppHost.run(2000);

		// the notice is kept in the database and shown
		Cursor c = LogicFace.db.query("table_announce", null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		boolean noticeShown = false;
		boolean updateShown = false;
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
			String title = String.valueOf(shadowOf((AlertDialog) d).getTitle());
			noticeShown |= title.equals("书城公告");
			// The update dialog is told apart from the notice only by its title and its negative
			// button.
			updateShown |= d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE) != null
					&& !title.equals("书城公告");
		}
		assertTrue(noticeShown);
		assertTrue(updateShown);

		// the update button opens the new version's download
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
			if (!String.valueOf(shadowOf((AlertDialog) d).getTitle()).equals("书城公告")) {
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		AppHost.run(200);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other recorded intents are skipped until the first ACTION_VIEW one. If there is none,
		// view ends up null and the next line fails.
		while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
			view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue(view.getDataString().endsWith(".apk"));
	}
}
