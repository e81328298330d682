/*
 * Host side of the start and the job tests: plays the device's part under Robolectric. It starts
 * the bookstore replacement, mounts the SD card, launches activities the way the system would
 * (Robolectric only records startActivity), and runs the main looper while the app's worker
 * threads finish.
 */
package com.milelio.ebook.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class AppHost {

	private AppHost() {
	}

	private static BookstoreServer server;

	/**
	 * Starts the bookstore replacement (once per JVM) and mounts the SD card. The app keeps shelf
	 * covers in a fixed folder that is a real one of this machine: a new device starts it empty.
	 */
	public static BookstoreServer boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (server == null) {
			File[] covers = new File("/data/data/com.milelio.ebook/cover").listFiles();
			for (int i = 0; covers != null && i < covers.length; i++) {
				covers[i].delete();
			}
			server = BookstoreServer.start();
		}
		return server;
	}

	/** Runs the main looper for the given time in small steps, letting worker threads run. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the looper until the app starts an activity of the given class (other started
	 * intents are dropped), then creates, starts and resumes it as the system would.
	 */
	public static <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
					return launch(type, next);
				}
			}
			run(100);
		}
		throw new AssertionError(type.getSimpleName() + " was not started within " + timeoutMillis + " ms");
	}

	/** The instrumentation that drives the activities' lifecycles, as the system's would. */
	public static Instrumentation instrumentation() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controller.setup();
		run(200);
		return controller.get();
	}

	/**
	 * Signs in through the login dialog the app has just shown, as the user types it, and runs
	 * until the login and the syncs that follow it are done.
	 */
	public static void signIn(String name, String pwd) {
		Dialog login = ShadowDialog.getLatestDialog();
		if (!(login instanceof LoginDialog)) {
			throw new AssertionError("no login dialog but " + login);
		}
		((EditText) login.findViewById(R.id.login_dialog_name)).setText(name);
		((EditText) login.findViewById(R.id.login_dialog_pwd)).setText(pwd);
		login.findViewById(R.id.login_dialog_login).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (!FusionCode.hasLogin && System.currentTimeMillis() < end) {
			run(100);
		}
		run(1500);
	}

	/** The texts of the shown text views (buttons included), in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
