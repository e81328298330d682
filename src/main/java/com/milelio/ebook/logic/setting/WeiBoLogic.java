/*
 * Collects the callbacks that share-platform SDKs call after authorization or posting. Each public
 * auth listener is an AuthListener tagged with its platform type; on success onBind stores the
 * token through SettingManager.addToken and then notifies the registered handler. All four send
 * listeners are one object, which shows a toast and, on success, sends message 2.
 */
package com.milelio.ebook.logic.setting;

import android.os.Bundle;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.model.share.ShareToken;
import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;
import com.milelio.ebook.login.kaixin.listener.KaixinAuthListener;
import com.milelio.ebook.login.renren.RenrenRunner;
import com.milelio.ebook.login.renren.WeiboException;
import com.milelio.ebook.login.renren.listener.RenrenAuthListener;
import com.milelio.ebook.login.sina.listener.SinaAuthListener;
import com.milelio.ebook.login.tt.listener.TengXunAuthListener;
import com.milelio.ebook.util.ToastUtil;

/**
 * 微博授权与发送的回调。授权成功后保存账号，发消息 0 刷新昵称、1 重新发送；发送成功后发消息 2 关闭界面
 * 
 */
public class WeiBoLogic {
	private static WeiBoLogic instance;
	/**
	 * One handler at a time; registering replaces the previous one.
	 */
	private Handler handler = null;

	private WeiBoLogic() {
	}

	public static WeiBoLogic getInstance() {
		if (instance == null) {
			instance = new WeiBoLogic();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Drops the message when no handler is registered.
	 */
	private void sendMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * 保存授权得到的账号，type 与 ShareAccount 相同：1 新浪微博，2 腾讯微博，3 人人网，4 开心网
	 */
	private void onBind(String type, Bundle values) {
		// Builds the token from the "access_token", "openid" and "nick" entries of the auth
		// result; any missing entry becomes null.
		ShareToken token = new ShareToken();
		token.type = type;
		token.access_token = values.getString("access_token");
		token.open_id = values.getString("openid");
		token.nick_name = values.getString("nick");
		// The token is saved, and the account list rebuilt, before the handler is told, so a
		// handler reading getAccounts already sees the new account.
		SettingManager.getInstance().addToken(token);
		ToastUtil.showShotToast(R.string.wb_bind_success);
		// Message 0 is sent before message 1.
		sendMessage(0);
		sendMessage(1);
	}

	private void onAuthFail(KaixinAuthError error) {
		error.printStackTrace();
		ToastUtil.showShotToast(R.string.wb_auth_fail);
	}

	/**
	 * 四个平台共用的发送结果处理
	 */
	private RenrenRunner.RequestListener send_listener = new RenrenRunner.RequestListener() {

		@Override
		public void onComplete(String response) {
			ToastUtil.showShotToast(R.string.wb_send_success);
			sendMessage(2);
		}

		@Override
		public void onError(WeiboException e) {
			ToastUtil.showShotToast(R.string.wb_send_fail);
		}
	};

	/**
	 * All four fields point to the same send_listener object, so every platform reports send
	 * results in the same way.
	 */
	public RenrenRunner.RequestListener sina_send_listener = send_listener;
	public RenrenRunner.RequestListener tt_send_listener = send_listener;
	public RenrenRunner.RequestListener rr_send_listener = send_listener;
	public RenrenRunner.RequestListener kaixin_send_listener = send_listener;

	/**
	 * Each field is a separate AuthListener object, and the string given here becomes the saved
	 * token type.
	 */
	public SinaAuthListener sina_listener = new AuthListener("1");
	public TengXunAuthListener tengxun_listener = new AuthListener("2");
	public RenrenAuthListener renren_listener = new AuthListener("3");
	public KaixinAuthListener kaixin_listener = new AuthListener("4");

	/**
	 * 四个平台共用的授权结果处理，type 为保存账号时的平台类型
	 */
	private class AuthListener implements SinaAuthListener, TengXunAuthListener, RenrenAuthListener,
			KaixinAuthListener {
		/**
		 * Platform type passed to onBind, which uses it as the preference key suffix for the
		 * token.
		 */
		private final String type;

		AuthListener(String type) {
			this.type = type;
		}

		@Override
		public void onAuthComplete(Bundle values) {
			onBind(type, values);
		}

		@Override
		public void onAuthError(KaixinAuthError error) {
			onAuthFail(error);
		}

		@Override
		public void onAuthCancel(Bundle values) {
			ToastUtil.showShotToast(R.string.wb_auth_cancel);
		}

		@Override
		public void onAuthCancelLogin() {
			ToastUtil.showShotToast(R.string.wb_auth_cancel);
		}
	}
}
