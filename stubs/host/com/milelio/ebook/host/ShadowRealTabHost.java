/*
 * Host setup for Robolectric: a pass-through shadow, so that the real TabHost runs instead of
 * Robolectric's fake one, which starts no tab activity.
 */
package com.milelio.ebook.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
