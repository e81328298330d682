/*
 * Runs a phone-card recharge through a lazily created singleton. recharge checks the network,
 * shows a non-cancellable progress dialog and sends a PhoneCardRequest that carries the Handler
 * last passed to registerHandler, or null if none was registered. closeProgressDialog and
 * showProgress act on the dialog most recently built.
 */
package com.milelio.ebook.util.phonecard;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.json.phonecard.PhoneCardRequest;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.Util;

public class PhoneCardManager
{
	private static PhoneCardManager instance;
	private ProgressDialogUtil pd;
	
	private Handler handler = null;

	private PhoneCardManager()
	{
		initProgressDialogNoCancel();
	}

	/**
	 * 获取单例
	 */
	public static PhoneCardManager getInstance()
	{
		// There is no synchronization here. The constructor builds a dialog from
		// LogicFace.currentActivity, so that activity must be set before the first call.
		if (instance == null)
			instance = new PhoneCardManager();

		return instance;
	}
	
	/**
	 * 注册handler
	 * 
	 * @param handler
	 */
	public void registerHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * 充值接口
	 */
	public void recharge(String card_num, String money, String pwd)
	{
		//判断网络是否可用
		if (!Util.isNetworkAvailable(LogicFace.currentActivity))
		{
			DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
			return;
		}
		
		// A new dialog is built on every recharge, so it belongs to the current activity rather
		// than the one active when the singleton was created.
		initProgressDialogNoCancel();
		pd.showProgress();
		
		PhoneCardRequest request = new PhoneCardRequest();
		request.setHandler(this.handler);
		request.createData(card_num, money, pwd);
		request.getJSONResponse();
	}
	
	/**
	 * 创建不可取消的进度对话框
	 */
	public void initProgressDialogNoCancel()
	{
		pd = null;
		
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getResources()
						.getText(R.string.processing).toString(), false,
				false, null);
	}
	
	/**
	 * 关闭进度框
	 */
	public void closeProgressDialog()
	{
		if (pd != null)
			pd.closeProgress();
	}
	
	/**
	 * 显示进度框
	 */
	public void showProgress()
	{
		if (pd != null)
			pd.showProgress();
	}
}
