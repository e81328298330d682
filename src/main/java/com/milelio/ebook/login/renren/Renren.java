/*
 * Single shared client for Renren's REST server and its OAuth2 implicit-grant login. authorize
 * opens a RenrenDialog on the authorize URL. Its listener checks each page as it starts, and once
 * a URL begins with the redirect URL it parses the values into either a stored AccessToken or an
 * error callback, with cookies and the token cleared. request posts parameters to SERVER through
 * Utility.openUrl. getUserInfo and uploadMessage wrap the held token in REST parameters and run
 * them on a RenrenRunner. uploadMessage starts authorization instead of posting when no token is
 * held, so that message is not sent.
 */
package com.milelio.ebook.login.renren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import com.milelio.ebook.logic.model.share.ShareToken;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.login.kaixin.exception.KaixinAuthError;
import com.milelio.ebook.login.renren.listener.RenrenAuthListener;
import com.milelio.ebook.login.renren.listener.RenrenDialogListener;

public class Renren {

	/**
	 * Bundle keys that Token reads; authComplete also looks up TOKEN in the values parsed from the
	 * redirect URL.
	 */
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	public static String SERVER = "http://api.renren.com/restserver.do";
	public static String URL_OAUTH2_ACCESS_AUTHORIZE = "https://graph.renren.com/oauth/authorize";

	/**
	 * Set only through setupConsumerConfig, and sent as client_id when authorizing and as api_key
	 * in REST calls.
	 */
	private static String APP_KEY = "";
	private static String APP_SECRET = "";
	public static final String DEFAULT_REDIRECT_URI = "wbconnect://success";
	/**
	 * Created lazily by getInstance; the private constructor makes it the only instance.
	 */
	private static Renren mWeiboInstance = null;
	/**
	 * Error values from the redirect URL, compared ignoring case in parseUrl.
	 */
	private static final String ACCESS_DENIED = "access_denied";
	private static final String LOGIN_DENIED = "login_denied";
	private Token mAccessToken = null;
	/**
	 * Sent as redirect_uri, and any page URL starting with it is treated by the dialog listener as
	 * the end of the login flow.
	 */
	private String mRedirectUrl = DEFAULT_REDIRECT_URI;

	/**
	 * Synchronized so that two threads calling it first still share one instance.
	 */
	public static synchronized Renren getInstance() {
		if (mWeiboInstance == null)
			mWeiboInstance = new Renren();
		return mWeiboInstance;
	}

	private Renren() {

	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public Token getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Writes static fields, so the change applies to every caller of the shared instance.
	 */
	public void setupConsumerConfig(String consumer_key, String consumer_secret) {
		Renren.APP_KEY = consumer_key;
		Renren.APP_SECRET = consumer_secret;
	}

	public static String getAppKey() {
		return APP_KEY;
	}

	public static String getAppSecret() {
		return "YOUR_RENREN_APP_SECRET";
	}

	public static String getSERVER() {
		return SERVER;
	}

	public String getRedirectUrl() {
		return mRedirectUrl;
	}

	public void setRedirectUrl(String mRedirectUrl) {
		this.mRedirectUrl = mRedirectUrl;
	}

	/**
	 * Only the token is put into the Bundle, so the resulting Token's getExpires_in returns null.
	 */
	public void loadStorage(ShareToken ui) {

		Bundle rlt = new Bundle();
		rlt.putCharSequence(TOKEN, ui.access_token);
		Renren.getInstance().setAccessToken(new AccessToken(rlt));
	}

	/**
	 * Persists the token through SettingManager without changing the token held in memory.
	 */
	public void updateStorage(ShareToken ui) {
		SettingManager.getInstance().addToken(ui);
	}

	/**
	 * 发起restful请求的入口
	 * 
	 * @param context
	 * @param params
	 *            any additional request parameter or POST data.
	 * @param httpMethod
	 *            "GET" or "POST".
	 */
	public String request(Context context, WeiboParameters params, String httpMethod) throws WeiboException {

		// 打开连接，返回响应内容
		String rlt = Utility.openUrl(context, SERVER, httpMethod, params);
		return rlt;
	}

	public void authorize(Context context, final RenrenAuthListener listener) {

		WeiboParameters params = new WeiboParameters();

		// Must run before authComplete calls CookieSyncManager.getInstance(), which throws
		// IllegalStateException if no instance was created.
		CookieSyncManager.createInstance(context);
		params.add("client_id", APP_KEY);
		params.add("redirect_uri", mRedirectUrl);
		params.add("scope", "status_update");
		params.add("response_type", "token");

		String url = URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(params);
		// Without the INTERNET permission only an alert is shown, and the listener is never
		// called.
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			Utility.showAlert(context, "Error", "Application requires permission to access the Internet");

		} else {
			new RenrenDialog(context, url, new RenrenDialogListener() {

				@Override
				public void onReceivedError(int errorCode, String description, String failingUrl) {
					// WebView load failures reach the caller as auth errors whose code is the
					// numeric error code as a string.
					listener.onAuthError(new KaixinAuthError(String.valueOf(errorCode), description, failingUrl));
				}

				// 1 = processed (redirect URL reached), 0 = not processed
				private int parseUrl(String url) {
					// A prefix match, so redirect URLs that carry a query or fragment after the
					// configured redirect URL still count.
					if (url.startsWith(mRedirectUrl)) {
						Bundle values = Utility.parseUrl(url);

						String error = values.getString("error");
						// access_denied leads to onAuthCancel, login_denied to onAuthCancelLogin,
						// and anything else to onAuthError. In each case cookies and the stored
						// token are cleared after the callback returns.
						if (error != null) {
							if (ACCESS_DENIED.equalsIgnoreCase(error)) {
								listener.onAuthCancel(values);
							} else if (LOGIN_DENIED.equalsIgnoreCase(error)) {
								listener.onAuthCancelLogin();
							} else {
								listener.onAuthError(new KaixinAuthError(error, error, url));
							}
							// 清除cookie
							Utility.clearCookies(context);
							// 清除本地token
							setAccessToken(null);

						} else {
							authComplete(values, url);
						}

						// Success and error both return 1, so onPageStart reports true for every
						// redirect URL and false for all other pages.
						return 1;
					}
					return 0;
				}

				@Override
				public boolean onPageStart(String url) {
					return 1 == parseUrl(url);
				}

				@Override
				public void onPageFinished(String url) {
				}

				@Override
				public int onPageBegin(String url) {
					// Returns 2 for every URL, whatever it is.
					return 2;
				}

				private void authComplete(Bundle values, String url) {
					// 写入缓存
					CookieSyncManager.getInstance().sync();
					// 将token缓存起来

					String token = values.getString(TOKEN);

					// A redirect without access_token is reported as an error; the message says
					// the authorization server's reply was incomplete.
					if (token != null) {

						// Exceptions thrown while building the token or inside the caller's
						// onAuthComplete are turned into onAuthError with the exception class name
						// as the code.
						try {
							setAccessToken(new AccessToken(values));

							// 回调onAuthComplete接口。
							listener.onAuthComplete(values);

						} catch (Exception e) {
							listener.onAuthError(new KaixinAuthError(e.getClass().getName(), e.getMessage(), e.toString()));
						}
					} else {
						listener.onAuthError(new KaixinAuthError("错误", "授权服务器返回的信息不完整", url));
					}
				}

			}).show();
		}
	}

	public void getUserInfo(Context con, final RenrenRunner.RequestListener listener) {

		WeiboParameters bundle = new WeiboParameters();

			bundle.add("method", "users.getInfo");
			bundle.add("v", "1.0");
			// Precondition: a token must already be set, otherwise getAccessToken() returns null
			// and this call throws NullPointerException.
			bundle.add("access_token", Renren.getInstance().getAccessToken().getToken());
			bundle.add("format", "JSON");
			bundle.add("api_key", Renren.getAppKey());
			bundle.add("fields", "uid,name,birthday,sex,hometown_location");

		// The runner shows its progress dialog as soon as it is constructed, so this must run on a
		// thread that can show UI.
		RenrenRunner run = new RenrenRunner(con, bundle, "POST", listener);

		run.execute();

	}
	public void uploadMessage(Context con, String message, final RenrenRunner.RequestListener listener,final RenrenAuthListener auth_listener) {
		// With no token held, it sets the app key and a different redirect URL and then starts
		// authorization. The message is dropped, so the caller must send it again after
		// onAuthComplete.
		if(mAccessToken == null){
			this.setupConsumerConfig("YOUR_RENREN_APP_KEY", "YOUR_RENREN_APP_SECRET");
			this.setRedirectUrl("http://graph.renren.com/oauth/login_success.html");
			authorize(con, auth_listener);
		}else{
			WeiboParameters bundle = new WeiboParameters();
	
			bundle.add("method", "status.set");
			bundle.add("status", message);
			bundle.add("v", "1.0");
			bundle.add("access_token", Renren.getInstance().getAccessToken().getToken());
			bundle.add("format", "JSON");
			bundle.add("api_key", Renren.getAppKey());
	
			RenrenRunner run = new RenrenRunner(con, bundle, "POST", listener);
			run.execute();
		}

	}
}
