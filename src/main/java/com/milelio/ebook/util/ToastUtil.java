/*
 * Shows messages through the single shared LogicFace.myToast. Nothing is shown while the network
 * confirm dialog is up, or before that toast exists.
 */
package com.milelio.ebook.util;

import android.widget.Toast;

import com.milelio.ebook.logic.LogicFace;

public class ToastUtil {
    
	/**
     * 短消息提示
     * */
	public static void showShotToast(final int resId){
		if(!DialogUtil.isNetworkConfirmDialogShowing&&LogicFace.myToast!=null){
			LogicFace.myToast.setDuration(Toast.LENGTH_SHORT);
			LogicFace.myToast.setText(resId);
			LogicFace.myToast.show();
		}
	}
	
	/**
     * 长消息提示
     * */
	public static void showLongToast(final int resId){
		if(!DialogUtil.isNetworkConfirmDialogShowing&&LogicFace.myToast!=null){
			LogicFace.myToast.setDuration(Toast.LENGTH_LONG);
			LogicFace.myToast.setText(resId);
			LogicFace.myToast.show();
		}
	}
	
    /**
     * 传入资源ID文字和bookName构成提示
     * */
	public static void showShotToast(final int resId,final String bookName){
		if(!DialogUtil.isNetworkConfirmDialogShowing&&LogicFace.myToast!=null){
			LogicFace.myToast.setText(LogicFace.leftc+bookName+LogicFace.rightc+LogicFace.currentActivity.getResources().getText(resId).toString());
			LogicFace.myToast.show();
		}
	}
	

	
}
