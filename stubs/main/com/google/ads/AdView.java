package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the Google (AdMob) ads SDK's AdView. A plain empty view: it requests and shows no
 * ad, and never calls its listener, so no click or revenue is ever reported.
 */
public class AdView extends LinearLayout {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	/**
	 * Used when the view is declared in a layout.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads nothing.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * There is never a load in progress to stop.
	 */
	public void stopLoading() {
	}

	public void destroy() {
		listener = null;
	}
}
