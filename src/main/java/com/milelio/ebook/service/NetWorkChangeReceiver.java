/*
 * Broadcast receiver that shows the no-network confirm dialog when LogicFace holds a current
 * activity and Util reports that no network is available. In every other case, a broadcast does
 * nothing.
 */
package com.milelio.ebook.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.Util;

public class NetWorkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(LogicFace.currentActivity != null){
			if(!Util.isNetworkAvailable(context)){
				DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
			}
		}
	}
}
