/*
 * A singleton that starts a login and reads the server's reply. login builds a non-cancelable
 * progress dialog on LogicFace.currentActivity, shows it, and sends a LoginRequest whose reply
 * goes to the handler set by registerHandler, so registerHandler has to come first. doLogin then
 * reads that reply. On "1000" it decrypts the "data" field, builds a User, and stores it and the
 * derived user id in FusionCode. Most other codes clear the login state and close the dialog, and
 * some also show a toast.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.User;
import com.milelio.ebook.logic.user.UserInfo;
import com.milelio.ebook.service.json.LoginRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

public class LoginManager {
	private static LoginManager instance;
	private Handler handler = null;
	private LoginManager(){
		
	}
	/**
	 * Creates the instance on the first call, without any locking.
	 */
	public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }
	public void registerHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Returns a filled User on "1000", an empty User on "2644", and null on other codes, a missing
	 * "result", a success without "data", or any exception during decryption or parsing.
	 */
	public User doLogin(Object object){
		JSONObject jsonobj = (JSONObject) object;
		if(jsonobj.has("result")){
			try {
				String resultStr = jsonobj.getString("result").trim();
				if (resultStr.equals("1000")) {
					String data = null;
					JSONObject data_json = null;
					if (jsonobj.has("data")) {
						// The data field is DES-encrypted text and is decrypted into a JSON object
						// before any field is read.
						data = jsonobj.getString("data");
						// for decrypt json
						data = DES.decryptDES(data, MyEncode
								.a1());
						data_json = new JSONObject(data);
					}
					if (data_json != null) {
						User user = new User();
						if (data_json.has("user_id")) {
							String str = data_json.getString("user_id")
									.trim();
							// The server id goes through Util.createUserId, and the result is kept
							// both globally and in the user.
							FusionCode.use_id = Util
									.createUserId(str);
							user.user_id = FusionCode.use_id;
						}
						if (data_json.has("birthmonth")) {
							String str = data_json
									.getString("birthmonth");
							try {
								// The number is turned back into a string, so "03" becomes "3"; a
								// non-numeric value leaves birthmonth unset.
								int month = Integer.parseInt(str); // 服务器的月份即 1-12，与 AccountInfoManager 一致
								user.birthmonth = month+"";
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (data_json.has("nickname")) {
							String str = data_json
									.getString("nickname");
							user.nickname = str;
						}

						if (data_json.has("mobile")) {
							String str = data_json.getString("mobile");
							user.mobile = str;
						}
						if (data_json.has("email")) {
							String str = data_json.getString("email");
							user.email = str;
						}
						if (data_json.has("birthyear")) {
							String str = data_json
									.getString("birthyear");
							user.birthyear = str;
						}
						if (data_json.has("birthday")) {
							String str = data_json
									.getString("birthday");
							user.birthday = str;
						}
						if (data_json.has("sex")) {
							String str = data_json.getString("sex");
							user.sex = str;
						}
						// On success the progress dialog is left open here.
						FusionCode.user=user;
						return user;
					}
				}

				else if (resultStr.equals("2620")) {
					LogicFace.user_info = null;
					FusionCode.hasLogin = false;
					closeProgressDialog();
					ToastUtil
							.showShotToast(R.string.user_no_exit);
				} else if (resultStr.equals("2621")) {
					LogicFace.user_info = null;
					FusionCode.hasLogin = false;
					closeProgressDialog();
					ToastUtil
							.showShotToast(R.string.login_pwd_error);
				} else if (resultStr.equals("2644")) {
					// This code returns an empty User without clearing the login state or closing
					// the dialog.
					return new User();
				} else if (resultStr.equals("2624")) {
					closeProgressDialog();
					LogicFace.user_info = null;
					FusionCode.hasLogin = false;
					ToastUtil
					.showShotToast(R.string.account_device_error);
				} else {
					LogicFace.user_info = null;
					FusionCode.hasLogin = false;
					closeProgressDialog();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return null;
	}
	/**
	 * Replaced on each login; closeProgressDialog and showProgress do nothing while it is null.
	 */
	private ProgressDialogUtil pd;
	public void login(String userName,String pwd){
		initProgressDialogNoCancel();
		pd.showProgress();
		LoginRequest login = new LoginRequest();
		login.setHandler(handler);
		login.getJSONResponse(userName, pwd);
	}
	
	public void login(UserInfo info){
		initProgressDialogNoCancel();
		pd.showProgress();
		LoginRequest login = new LoginRequest();
		login.setHandler(handler);
		login.getJSONResponse(info);
	}
	
	/**
	 * Needs a non-null LogicFace.currentActivity, whose resources supply the "processing" text.
	 */
	public void initProgressDialogNoCancel() {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getResources().getText(R.string.processing)
						.toString(), false, false,null);
	}
	
	public void closeProgressDialog(){
		if(pd!=null)
			pd.closeProgress();
	}
	public void showProgress(){
		if(pd!=null)
			pd.showProgress();
	}
}
