/*
 * Runs keyword searches page by page and parses the results into BookListItem lists using the
 * JsonManager helpers. getSearchData shows a cancellable progress dialog and sends the key and
 * page in a SearchRequest to the registered handler. parseList decodes the reply and stores the
 * reported total, which getNum reads back. Unlike the recommendation loader, total is overwritten
 * on every decoded reply, and existing HttpObservable observers are left in place.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.search.SearchRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;

public class SearchManager extends JsonManager{
	
	private static SearchManager instance;
	private int total;
	
	private SearchManager() {
		
	}
	
	public static SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	public int getNum(){
		return total;
	}
	
	public void getSearchData(String key, int page) {
		initProgressDialogCancel();
		pd.showProgress();
		SearchRequest request = new SearchRequest();
		request.setHandler(handler);
		request.getJSONResponse(key, page);
	}

	/**
	 * Returns null when the status check fails, when "data" or "list" is missing, or when
	 * decryption or parsing throws.
	 */
	public ArrayList<BookListItem> parseList(Object object) {
		JSONObject json = (JSONObject) object;
		try {
			if ((json.has("result") && checkStatus(json.getString("result")))) {
				if (json.has("data")) {
					String data = json.getString("data");
					data = DES.decryptDES(data, MyEncode.a1());
					JSONObject content = new JSONObject(data);
					// Reassigned on every decrypted reply, so getNum reflects the latest page.
					// clear resets it to 0 between searches.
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
	
	private ProgressDialogUtil pd;
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener(){
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling only notifies HttpObservable; the current activity stays open.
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
    public void clear(){
		total = 0;
	}
}
