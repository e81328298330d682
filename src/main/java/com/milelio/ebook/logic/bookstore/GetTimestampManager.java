/*
 * Fetches the time the bookshelf last changed on the server and keeps a local copy of it. getDate
 * and getDateProgress send their request to the Handler set by registerHandler, so that must be
 * called first. getDateProgress also shows a dialog that cannot be cancelled, which
 * closeProgressDialog later dismisses. doDate reads "collect_date" from a decrypted reply, and
 * updateTimeStamp writes a date either as an update or as an insert.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.user.FavTimeDBHelper;
import com.milelio.ebook.service.json.GetFavTimeRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

/**
 * 同步书架里更新的时间
 */
public class GetTimestampManager   {

	private static GetTimestampManager instance;

	private Handler handler = null;
	private FavTimeDBHelper db=new FavTimeDBHelper();
	private ProgressDialogUtil pd;
	private GetTimestampManager() {
	}

	public static GetTimestampManager getInstance() {
		if (instance == null) {
			instance = new GetTimestampManager();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public String doDate(Object obj) {
		JSONObject jso = (JSONObject) obj;
		String succ = null;
		if (jso.has("result")) {
			try {
				// Only a result of "1000", after trimming spaces, counts as success; anything else
				// leaves succ null.
				if (jso.getString("result").trim().equals("1000")
						&& jso.has("data")) {
					String message = jso.getString("data");
					message = DES.decryptDES(message, MyEncode.a1());
					JSONObject content = new JSONObject(message);
					if (content != null) {
						if (content.has("collect_date")) {
							succ = content.getString("collect_date");
							// LogicFace.collect_date takes the value already stored for the user,
							// while the newly received date is only returned.
							LogicFace.collect_date=db.getDate(FusionCode.use_id);
						}
					}
				}
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return succ;
	}
	public void updateTimeStamp(String date) {
		// Keeps a single stored date: update it when one exists, otherwise insert it.
		if(db.isExist()){
			db.updateToDB(date);
		}else{
			db.addDate(date);
		}
	}
	// 获取时间戳
	public void getDate() {
		GetFavTimeRequest req = new GetFavTimeRequest();
		req.setHandler(handler);
		req.getJSONResponse();
	}
	
	//获取时间戳,有进度框
	public void getDateProgress( ) {
	
		// The dialog is built from LogicFace.currentActivity, which must be set when this runs.
		initProgressDialogNoCancel();
		pd.showProgress();
	
		GetFavTimeRequest req = new GetFavTimeRequest();
		req.setHandler(handler);	
		req.getJSONResponse();
	}
	
	private void initProgressDialogNoCancel() {
		// Each call replaces the earlier dialog object, so closeProgressDialog reaches only the
		// latest one.
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getResources().getText(R.string.processing)
						.toString(), false, false, null);
	}
	public	void closeProgressDialog() {
		if (pd != null) {
			pd.closeProgress();
		}
	}
	public	void showProgress() {
		if (pd != null) {
			pd.showProgress();
		}
	}
}
