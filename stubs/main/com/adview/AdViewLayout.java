package com.adview;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the AdView ad-aggregation SDK's AdViewLayout. A plain empty layout: it requests
 * and shows no ad and reports nothing.
 */
public class AdViewLayout extends LinearLayout {

	public AdViewLayout(Activity activity, String key) {
		super(activity);
	}
}
