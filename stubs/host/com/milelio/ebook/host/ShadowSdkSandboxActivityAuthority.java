/*
 * Host setup for Robolectric: SDK 35's ActivityThread asks this class about every activity that
 * LocalActivityManager starts and throws on its null context; no activity here is a sandbox one.
 */
package com.milelio.ebook.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
