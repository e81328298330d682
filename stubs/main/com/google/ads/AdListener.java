package com.google.ads;

/**
 * Stand-in for the Google (AdMob) ads SDK's AdListener: the callbacks the code overrides. The
 * stand-in AdView never calls them.
 */
public interface AdListener {
	void onDismissScreen(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onLeaveApplication(Ad ad);

	void onPresentScreen(Ad ad);

	void onReceiveAd(Ad ad);
}
