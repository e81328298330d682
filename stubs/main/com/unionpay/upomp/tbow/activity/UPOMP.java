package com.unionpay.upomp.tbow.activity;

/**
 * Stand-in for the UnionPay mobile payment plug-in's UPOMP. The plug-in keeps the result of its
 * last payment here (an UpPay.Rsp XML text); the stand-in's pay screen never pays, so the only
 * result it leaves is a failed one.
 */
public class UPOMP {

	static String payResult;

	/** The result of the last payment, handed out once. */
	public static String getPayResult() {
		String result = payResult;
		payResult = null;
		return result;
	}

	/** Set by the stand-in's pay screen when it closes. */
	public static void setPayResult(String result) {
		payResult = result;
	}
}
