/*
 * Walks the home shell through one sequence. It switches from the shelf to the store and moves
 * between store tabs by tag. It then presses Back from the store and again from the shelf, and
 * answers the exit dialog first with no, then with yes. Each step is checked through the
 * visibility of the shelf and store views, the activity shown by home's LocalActivityManager, and
 * whether home is finishing.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.store.BillboardActivity;
import com.milelio.ebook.ui.activity.store.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home shell: shelf and store, the store's tabs, Back, and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {

	@Test
	public void storeTabsBackAndExit() {
		AppHost.boot();
		AppHost.launch(Main.class, null);
		HomeActivity home = AppHost.waitFor(HomeActivity.class, 60000);
		View shelf = home.findViewById(R.id.shelf);
		View store = home.findViewById(R.id.store);

		home.findViewById(R.id.button_store).performClick();
		assertEquals(View.VISIBLE, store.getVisibility());
		assertEquals(View.INVISIBLE, shelf.getVisibility());

		// The tab host is reached through the static FusionCode.tabHost, which exists once the
		// store is shown; tab2 must host the billboard page and tab4 the search page.
		FusionCode.tabHost.setCurrentTabByTag("tab2");
		AppHost.run(300);
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof BillboardActivity);
		FusionCode.tabHost.setCurrentTabByTag("tab4");
		AppHost.run(300);
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof SearchActivity);

		// Back on the store returns to the shelf; Back on the shelf asks to exit
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A single Back on the store swaps the two views back without finishing anything.
		assertEquals(View.VISIBLE, shelf.getVisibility());
		assertEquals(View.INVISIBLE, store.getVisibility());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());

		// 'no' keeps the app, 'yes' closes it
		exit.findViewById(R.id.no).performClick();
		assertTrue(!exit.isShowing());
		assertTrue(!home.isFinishing());
		// The test expects this Back to reuse the same dialog object, so 'yes' is clicked on the
		// dialog held from before rather than on a fresh lookup.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exit.findViewById(R.id.yes).performClick();
		assertTrue(home.isFinishing());
	}
}
