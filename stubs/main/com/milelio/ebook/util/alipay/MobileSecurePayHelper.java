package com.milelio.ebook.util.alipay;

import android.app.Activity;

/**
 * Stand-in for the Alipay secure-pay helper, which checks that the Alipay secure-pay service is
 * installed (and offers to install it). The stand-in's service is MobileSecurePayer below, which is
 * always there and never pays.
 */
public class MobileSecurePayHelper {
	private Activity mActivity;

	public MobileSecurePayHelper(Activity activity) {
		mActivity = activity;
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
