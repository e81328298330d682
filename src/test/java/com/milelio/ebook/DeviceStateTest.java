/*
 * Two separate checks of device state, each driven through AppHost and read back through
 * Robolectric shadows. With external storage reported as removed, the splash shows only a quit
 * dialog and goes no further. After a normal boot to the home screen, clearing the active network
 * and sending a connectivity broadcast brings up the no-network warning.
 */
package com.milelio.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.milelio.ebook.host.AppHost;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The device's state at the start and while running: no SD card, the network dropping. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

	@Test
	public void withoutSdCardTheSplashOffersOnlyToQuit() {
		// Set before the launch so the splash already finds the card removed when it starts up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Main main = AppHost.launch(Main.class, null);

		assertFalse(LogicFace.sdCardIsExist);
		AlertDialog kill = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(kill.isShowing());
		assertEquals(main.getString(R.string.tip_sdcard), String.valueOf(shadowOf(kill).getMessage()));
		// Runs the app for two seconds so any delayed step toward the home screen would have had
		// time to happen; the null anchor view and the empty started-activity queue show that none
		// did.
		AppHost.run(2000);
		assertNull(main.textView_anchor);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void losingTheNetworkShowsTheWarning() {
		AppHost.boot();
		AppHost.launch(Main.class, null);
		HomeActivity home = AppHost.waitFor(HomeActivity.class, 60000);

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Cleared before the broadcast, so when the app's receiver asks about connectivity there
		// is no active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.run(300);

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(home.getString(R.string.tip_no_network), String.valueOf(shadowOf(warning).getMessage()));
	}
}
