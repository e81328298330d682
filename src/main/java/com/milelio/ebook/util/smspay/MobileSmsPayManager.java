/*
 * Lazily created single instance that starts an SMS recharge. It checks network availability
 * against the current activity, shows a non-cancelable progress dialog, and passes the registered
 * Handler to a MobileSMSPayRequest that builds and sends the data. registerHandler must run before
 * recharge, or the request receives a null handler. Closing the dialog is left to callers through
 * closeProgressDialog.
 */
package com.milelio.ebook.util.smspay;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.json.ydsmspay.MobileSMSPayRequest;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.Util;

public class MobileSmsPayManager {
	private Handler handler;
	private static MobileSmsPayManager instance;
	private ProgressDialogUtil pd;
    
	/**
	 * Requires LogicFace.currentActivity to be set, because the dialog is built from it here.
	 */
	private MobileSmsPayManager() {
		handler = null;
		initProgressDialogNoCancel();
	}
	
	public static MobileSmsPayManager getInstance(){
		// Created on the first call, with no synchronization.
		if(instance==null){
			instance=new MobileSmsPayManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler=handler;
	}
	
	public void recharge(String phone_num, String money){
		if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
			DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
			return;
		}else{
    	
			// Rebuilt on each recharge so the dialog belongs to the activity that is current now,
			// not the one from construction.
			this.initProgressDialogNoCancel();
			pd.showProgress();
			MobileSMSPayRequest req=new MobileSMSPayRequest();
			req.setHandler(handler);
			req.createData(phone_num, money);
			req.getJSONResponse();

    	}	
	}

	/**
	 * 初始化不消失的progressdialog
	 */
	public void initProgressDialogNoCancel() {		
		pd=null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), false, false, null);
	}
	
	/**
	 * 设置关闭didalog事件
	 */
	public void closeProgressDialog() {
		if (pd != null) {
			pd.closeProgress();
		}
	}
	
	/**
	 * 设置显示dialog
	 */
	public void showProgress() {
		if (pd != null) {
			pd.showProgress();
		}
	}


}
