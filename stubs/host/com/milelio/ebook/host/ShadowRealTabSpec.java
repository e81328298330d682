/*
 * Host setup for Robolectric: a pass-through shadow, so that the real TabHost.TabSpec runs.
 */
package com.milelio.ebook.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
