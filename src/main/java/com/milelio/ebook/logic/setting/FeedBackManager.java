/*
 * Sends user feedback and reads the server's answer. sendMessage shows a cancelable progress
 * dialog and starts a FeedBackRequest that reports to the handler registered beforehand.
 * Cancelling the dialog notifies HttpObservable to stop the request, and the screen later passes
 * the JSON reply to doFeedBack and calls closeProgressDialog.
 */
package com.milelio.ebook.logic.setting;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.JsonManager;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.FeedBackRequest;
import com.milelio.ebook.util.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedBackManager extends JsonManager {
	private static FeedBackManager instance;
	private Handler handler = null;

	private FeedBackManager() {
	}

	public static FeedBackManager getInstance() {
		if (instance == null) {
			instance = new FeedBackManager();
		}
		return instance;
	}

	/**
	 * Must be called before sendMessage; the request is given whatever handler is set at that
	 * moment, possibly null.
	 */
	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 反馈结果，result 为 1000 即成功
	 */
	public boolean doFeedBack(Object object) {
		// The argument must be a JSONObject, otherwise the cast throws.
		JSONObject json = (JSONObject) object;
		boolean isSuccess = false;
		try {
			// A missing "result" key, a failed read, or a status that checkStatus rejects all give
			// false; the value is trimmed before checking.
			if (json.has("result") && checkStatus(json.getString("result").trim())) {
				isSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public void sendMessage(String title, String content) {
		// A new dialog is created on every send, replacing the previous reference; it uses
		// currentActivity, which must be set.
		initProgressDialogCancel();
		pd.showProgress();
		FeedBackRequest request = new FeedBackRequest();
		request.setHandler(handler);
		request.getJSONResponse(title, content);
	}

	private ProgressDialogUtil pd;
	// 取消进度框即取消请求，界面收到 529 后关闭进度框
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Passes code 3 to HttpObservable when the user cancels the progress dialog.
			HttpObservable.getInstance().noyifyHttp(3);
		}
	};

	private void initProgressDialogCancel() {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
				.getText(R.string.processing).toString(), true, false, cancle_listener);
	}

	/**
	 * Does nothing if no feedback was ever sent.
	 */
	public void closeProgressDialog() {
		if (pd != null)
			pd.closeProgress();
	}
}
