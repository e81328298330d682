package com.unionpay.upomp.tbow.activity;

/**
 * Stand-in for the UnionPay mobile payment plug-in's UPOMP. The plug-in keeps the result of its
 * last payment here; the stand-in's pay screen never pays, so there is never a result.
 */
public class UPOMP {

	public static String getPayResult() {
		return null;
	}
}
