package com.unionpay.upomp.tbow.utils;

/**
 * Stand-in for the UnionPay plug-in's MyBaseActivity, which is told the calling application's
 * package before the pay screen starts. The stand-in only keeps the name.
 */
public class MyBaseActivity {
	private static String packageName;

	public static void setPackageName(String name) {
		packageName = name;
	}
}
