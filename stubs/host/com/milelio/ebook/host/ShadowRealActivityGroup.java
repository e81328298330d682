/*
 * Host setup for Robolectric: a pass-through shadow, so that the real ActivityGroup and its
 * LocalActivityManager start the tab activities.
 */
package com.milelio.ebook.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowChildActivity {
}
