/*
 * Sends the user's notification setting to the server and reports whether the server accepted it.
 * setStatus recreates a non-cancellable progress dialog for the current activity, shows it, and
 * sends the status in a SetNotifyRequest to the registered handler. getResult then checks the
 * reply.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.json.more.SetNotifyRequest;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.ProgressDialogUtil;

public class SetNotifyManager {

	private static SetNotifyManager instance;
	private Handler handler = null;
	
	private SetNotifyManager() {
		initProgressDialogNoCancel();
	}
	
	public static SetNotifyManager getInstance() {
		if(instance == null){
			instance = new SetNotifyManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * True only when result trims to "1000" and a "data" key exists. The data itself is never
	 * decrypted or read, and any exception gives false.
	 */
	public boolean getResult(Object object){
		JSONObject json = (JSONObject) object;
		boolean result = false;
		if(json.has("result")){
			try {
				if(json.getString("result").trim().equals("1000")){
					if(json.has("data")){
						result = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public void setStatus(String status){
		initProgressDialogNoCancel();
		pd.showProgress();
		SetNotifyRequest request = new SetNotifyRequest();
		request.setHandler(handler);
		request.getJSONResponse(status);
	}
	
	private ProgressDialogUtil pd;
    public void initProgressDialogNoCancel() {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
				.getText(R.string.processing).toString(), false, false, null);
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
