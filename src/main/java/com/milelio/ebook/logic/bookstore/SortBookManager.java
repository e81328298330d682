/*
 * Fetches one page of a category's book list and parses the server reply. getData resets the
 * running total on page 1, detaches every HttpObservable observer, shows a progress dialog and
 * sends a CategoryDetailRequest whose reply goes to the caller's handler. The caller then passes
 * that reply to parseList, which checks the status, decrypts the data field with DES, records the
 * reply's total for getNum and builds the list. Cancelling the dialog notifies HttpObservable with
 * code 3 and backs out of the detail activity when one is set.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.sort.CategoryDetailRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;

/**
 * 按分类获取图书列表
 */
public class SortBookManager extends JsonManager {

	private static SortBookManager instance;
	private ProgressDialogUtil pd;
	/**
	 * Item count from the most recently parsed reply; reset to 0 by a page-1 request and by
	 * clear().
	 */
	private int total;

	public static SortBookManager getInstance() {
		if (instance == null) {
			instance = new SortBookManager();
		}
		return instance;
	}

	private SortBookManager() {
	}

	public void getData(String cid, int page,boolean isFree,Handler handler) {
		// Only the first page resets the count, so while a later page loads getNum still returns
		// the previous reply's total.
		if (page == 1) {
			total = 0;
		}
		HttpObservable.getInstance().deleteObservers();
		// Must run before pd.showProgress(), because it is what creates pd.
		initProgressDialogCancel();
		pd.showProgress();
		CategoryDetailRequest request = new CategoryDetailRequest();
		request.setHandler(handler);
		request.getJSONResponse(cid, page, isFree);
	}

	/**
	 * Attached to the dialog built in initProgressDialogCancel, so it fires only when the user
	 * cancels a getData request.
	 */
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			HttpObservable.getInstance().noyifyHttp(3);
			if (LogicFace.detailActivity != null) {
				LogicFace.detailActivity.backView();
			}

		}
	};

	/**
	 * Returns null when result or data is missing, when checkStatus rejects the result, when the
	 * decrypted object has no list, or on any exception; otherwise the list built by the inherited
	 * getList.
	 */
	public ArrayList<BookListItem> parseList(Object object) {
		JSONObject json = (JSONObject) object;
		try {
			if (!json.has("result"))
				return null;
			String result = json.getString("result");
			if (!checkStatus(result))
				return null;
			if (!json.has("data"))
				return null;
			String data = json.getString("data");
			data = DES.decryptDES(data, MyEncode.a1());
			JSONObject array = new JSONObject(data);
			// Set before the list check, so a reply with a total but no list still updates getNum.
			total = getTotal(array); // 每个分类、每个列表的回复都带自己的总数
			if (array != null&&array.has("list")){
				return getList(array);				
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void initProgressDialogCancel() {
		pd = null;
		// Builds a new dialog bound to LogicFace.currentActivity on every call, so it follows
		// whichever activity is current at request time.
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getResources().getText(
						R.string.processing).toString(), true, false,
				cancle_listener);
	}

	public void closeProgressDialog() {
		if (pd != null) {
			pd.closeProgress();
		}
	}

	public void showProgress() {
		if (pd != null) {
			pd.showProgress();
		}
	}

	
	public int getNum() {
		return total;
	}
	
	public void clear(){
		total=0;
	}
}
