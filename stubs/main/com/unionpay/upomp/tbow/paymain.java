package com.unionpay.upomp.tbow;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay plug-in's pay screen, started with the order in the extra "xml". No
 * card can be paid with here: the screen closes at once, leaves no result in UPOMP, and the order
 * stays unpaid.
 */
public class paymain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
