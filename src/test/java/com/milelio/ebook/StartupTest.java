package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.store.RecommActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start to the home screen: the splash hands off to HomeActivity with the shelf and the store's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void splashReachesHomeWithShelfAndFiveStoreTabs() {
		AppHost.boot();
		AppHost.launch(Main.class, null);
		HomeActivity home = AppHost.waitFor(HomeActivity.class, 60000);

		assertTrue(LogicFace.doStart);
		assertTrue(LogicFace.fullScreenHeight > 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.shelf).getVisibility());
		assertNotNull(FusionCode.tabHost);
		assertEquals(5, FusionCode.tabHost.getTabWidget().getTabCount());
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof RecommActivity);
	}
}
