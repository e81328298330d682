package com.unionpay.upomp.tbow;

import android.app.Activity;
import android.os.Bundle;

import com.unionpay.upomp.tbow.activity.UPOMP;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the UnionPay plug-in's pay screen, started with the order in the extra "xml". No
 * card can be paid with here: the screen closes at once and leaves an unpaid result in UPOMP
 * (an indented UpPay.Rsp with the order's id and time and a failure code), so the order stays
 * unpaid.
 */
public class paymain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String xml = getIntent().getStringExtra("xml");
		UPOMP.setPayResult("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<upomp application=\"UpPay.Rsp\">\n"
				+ "  <merchantOrderId>" + tag(xml, "merchantOrderId") + "</merchantOrderId>\n"
				+ "  <merchantOrderTime>" + tag(xml, "merchantOrderTime") + "</merchantOrderTime>\n"
				+ "  <respCode>9999</respCode>\n  <respDesc>未支付</respDesc>\n</upomp>\n");
		finish();
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml == null ? "" : xml);
		return m.find() ? m.group(1) : "";
	}
}
