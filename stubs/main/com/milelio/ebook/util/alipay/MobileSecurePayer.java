package com.milelio.ebook.util.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Alipay secure-pay client. It takes the signed order and answers on the handler
 * with the client's result format, resultStatus={..};memo={..};result={..}. The stand-in never pays:
 * every order ends as cancelled (6001) with an empty, unsigned result.
 */
public class MobileSecurePayer {

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity, Context context) {
		callback.sendMessage(callback.obtainMessage(what,
				"resultStatus={6001};memo={支付未完成};result={}"));
		return true;
	}
}
