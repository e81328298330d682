/*
 * Fetches the user's account balance and red-bag figure from the server and decodes the reply.
 * getMoney builds and shows a progress dialog, then sends a BalanceRequest to whichever Handler
 * was last passed to registerHandler, so registerHandler has to be called first. The caller later
 * hands the JSON reply to doMoney and calls closeProgressDialog. doMoney yields values only for a
 * "1000" result, after DES-decrypting the "data" string into a JSON object. Cancelling the dialog
 * notifies HttpObservable and finishes LogicFace.currentActivity.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.BalanceRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

public class MoneyManager {

	private static MoneyManager instance;
	private Handler handler = null;
	
	private MoneyManager() {
		
	}
	
	public static MoneyManager getInstance() {
		if(instance == null){
			instance = new MoneyManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Returns a two-slot array: index 0 is balance and index 1 is redbag, and either slot stays
	 * null if its key is absent. It returns null when "result" is missing or not "1000", when
	 * "data" is missing, or when decryption or parsing throws. Example: a decrypted
	 * {"balance":"12"} gives ["12", null].
	 */
	public String[] doMoney(Object object){
		String[] temp = null;
		JSONObject json = (JSONObject) object;
		if(json.has("result")){
			try {
				if(json.getString("result").trim().equals("1000")){
					if(json.has("data")){
						String data = json.getString("data");
						data = DES.decryptDES(data, MyEncode.a1());
						JSONObject content = new JSONObject(data);
						if (content != null) {
							temp = new String[2];
							if(content.has("balance")){
								temp[0] = content.getString("balance");
							}
							if(content.has("redbag")){
								temp[1] = content.getString("redbag");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return temp;
	}
	
	public void getMoney(){
		initProgressDialogCancel();
		pd.showProgress();
		BalanceRequest request = new BalanceRequest();
		request.setHandler(handler);
		request.getJSONResponse();
	}
	
	
	private ProgressDialogUtil pd;
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener(){
		
		@Override
		public void onCancel(DialogInterface dialog) {
			HttpObservable.getInstance().noyifyHttp(3);
			LogicFace.currentActivity.finish();
		}
    };
    
    private void initProgressDialogCancel() {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
				.getText(R.string.processing).toString(), false, false,cancle_listener);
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
