/*
 * Callback interface for an authorization flow that reports completion, an error, user
 * cancellation of the flow, or a cancelled login.
 */
package com.milelio.ebook.login.tt.listener;

import android.os.Bundle;

import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;

public interface TengXunAuthListener {

	void onAuthComplete(Bundle values);// 授权完成的回调接口

	void onAuthError(KaixinAuthError error);// 授权过程发生错误的回调接口

	void onAuthCancel(Bundle values);// 授权过程被用户手动取消的回调接口

	void onAuthCancelLogin();// 取消登录的回调接口

}
