/*
 * The start: launches the program as a user starts it, under Robolectric (the host here). It
 * starts the bookstore replacement, mounts the SD card, launches Main (the launcher activity),
 * runs until HomeActivity is up, writes target/screens/home.png and prints the texts on screen.
 * Run it with the README's start command; it is not part of the test suite.
 */
package com.milelio.ebook.host;

import android.app.Activity;

import com.milelio.ebook.Main;
import com.milelio.ebook.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost.boot();
		AppHost.launch(Main.class, null);
		Activity home = AppHost.waitFor(HomeActivity.class, 60000);
		AppHost.run(1000);
		File png = AppHost.screenshot(home, "home");
		System.out.println("HomeActivity is up; screen written to " + png.getPath());
		System.out.println("On screen: " + AppHost.texts(home));
	}
}
