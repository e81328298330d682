/*
 * Loads pages of recommended books and parses them into BookListItem lists using helpers inherited
 * from JsonManager. getRecommendData removes all HttpObservable observers, shows a cancellable
 * progress dialog, and sends a RecomRequest for the page to the registered handler. The reply is
 * later passed to parseRecommList. total keeps the count read from the first successful reply
 * until clear sets it back to 0, so clear must run before a fresh list is loaded. Cancelling the
 * dialog notifies HttpObservable.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.recommend.RecomRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;

public class RecommendManager extends JsonManager{
	
	private static RecommendManager instance;
	private int total;
	
	private RecommendManager() {
		
	}
	
	public static RecommendManager getInstance() {
		if (instance == null) {
			instance = new RecommendManager();
		}
		return instance;
	}
	
	public int getNum(){
		return total;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	public void getRecommendData(int page) {
		HttpObservable.getInstance().deleteObservers();
		initProgressDialogCancel();
		pd.showProgress();
		RecomRequest request = new RecomRequest();
		request.setHandler(handler);
		request.getJSONResponse(page);
	}
	
	/**
	 * Returns null when the status check fails, when "data" or "list" is missing, or when
	 * decryption or parsing throws.
	 */
	public ArrayList<BookListItem> parseRecommList(Object object) {
		JSONObject json = (JSONObject) object;
		try {
			if ((json.has("result") && checkStatus(json.getString("result")))) {
				if (json.has("data")) {
					String data = json.getString("data");
					data = DES.decryptDES(data, MyEncode.a1());
					JSONObject content = new JSONObject(data);
					// Set only while total is 0, so later pages keep the first page's count. A
					// reply that reports 0 leaves total open to be set again by the next page.
					if(total == 0)
						total = getTotal(content);
					if (content != null) {
						if(content.has("list"))
							return getList(content);
						else 
							return null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void clear(){
		total = 0;
	}
	
	private ProgressDialogUtil pd;
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener(){
		
		@Override
		public void onCancel(DialogInterface dialog) {
			HttpObservable.getInstance().noyifyHttp(1);
		}
    };
    
    public void initProgressDialogCancel() {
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
