/*
 * Registers a new account. regist shows a cancellable progress dialog and sends the name and
 * password in a RegistRequest to the registered handler, and the reply is passed back to doRegist.
 * On success the decrypted user_id is converted by Util.createUserId and stored in the global
 * FusionCode.use_id. Cancelling the dialog notifies HttpObservable and finishes the current
 * activity, which leaves the registration screen.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.RegistRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

public class RegistManager {

	private Handler handler = null;
	private static RegistManager instance;

	private RegistManager() {
		
	}
	
	public static RegistManager getInstance() {
		if(instance == null){
			instance = new RegistManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	
	/**
	 * Returns true for result "1000" with a "data" field, even when user_id is missing, in which
	 * case use_id keeps its old value. Codes "2641" and "2644" show the user-exists toast and
	 * return false; any other code or a thrown exception also returns false. Example: a result of
	 * " 1000 " passes because it is trimmed first.
	 */
	public boolean doRegist(Object object){
		
		JSONObject json = (JSONObject) object;
		try {
			if (json.has("result")) {
					String code = json.getString("result").trim();
					if(code.equals("1000")){
						if (json.has("data")) {
							String data = json.getString("data");
							data = DES.decryptDES(data, MyEncode.a1());
							JSONObject content = new JSONObject(data);
							if (content.has("user_id")) {
								String temp_id = content.getString("user_id").trim();
								// The id is trimmed before conversion, so surrounding whitespace
								// from the server does not reach FusionCode.use_id.
								FusionCode.use_id = Util.createUserId(temp_id);
							}
							return true;
						}
					}else if(code.equals("2641") || code.equals("2644")){
						ToastUtil.showShotToast(R.string.user_exist);
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void regist(String name, String pwd){
		initProgressDialogCancel();
		pd.showProgress();
		RegistRequest request = new RegistRequest();
		request.setHandler(handler);
		request.getJSONResponse(name, pwd);
	}
	
	private ProgressDialogUtil pd;
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener(){
		
		@Override
		public void onCancel(DialogInterface dialog) {
			HttpObservable.getInstance().noyifyHttp(3);
			LogicFace.currentActivity.finish();
		}
    };
    
    private void initProgressDialogCancel()
	{
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
				.getText(R.string.processing).toString(), true, false, cancle_listener);
	}
    
    public void closeProgressDialog(){
   		if(pd != null)
   			pd.closeProgress();	
   	}
    public void showProgress(){
		if(pd != null)
			pd.showProgress();	
	}
}
