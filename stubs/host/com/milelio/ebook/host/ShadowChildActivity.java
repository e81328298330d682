/*
 * Host setup for Robolectric: Robolectric's ShadowActivity answers getParent() from a field of its
 * own that only its setParent() fills, so a tab activity that the real LocalActivityManager starts
 * would see no parent. This shadow answers with the parent the real Activity was attached to.
 */
package com.milelio.ebook.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
