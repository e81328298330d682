package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.host.BookstoreServer;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.push.PushService;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.more.HelpActivity;
import com.milelio.ebook.ui.activity.store.RecommActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the start to the home screen, on the first start of the app. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void firstStartReachesHomeRegistersDeviceAndShowsHelp() {
		BookstoreServer server = AppHost.boot();
		AppHost.launch(Main.class, null);
		HomeActivity home = AppHost.waitFor(HomeActivity.class, 60000);

		// the splash's four steps ran and the heights come from its anchor
		assertTrue(LogicFace.doStart);
		assertTrue(LogicFace.fullScreenHeight > 0);
		assertEquals(LogicFace.fullScreenHeight - LogicFace.statusHeight, LogicFace.screenHeight_statusBar);
		// the shelf first, the store's five tabs built through the real TabHost
		assertEquals(View.VISIBLE, home.findViewById(R.id.shelf).getVisibility());
		assertNotNull(FusionCode.tabHost);
		assertEquals(5, FusionCode.tabHost.getTabWidget().getTabCount());
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof RecommActivity);

		// first start: the device is registered, the push service runs and Help is shown
		AppHost.run(1000);
		assertTrue(server.log.toString(), server.log.toString().contains("user/regnotification"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		AppHost.waitFor(HelpActivity.class, 5000);
		assertTrue(!LogicFace.isFirstStartUp);
	}
}
