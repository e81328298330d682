/*
 * An AsyncTask that sends one REST request through the Renren instance on a background thread. It
 * hands the raw response, or the caught WeiboException, to a RequestListener on the UI thread. The
 * constructor shows a progress dialog at once. Back dismisses the dialog and cancels the task,
 * Search is swallowed, and onPostExecute dismisses the dialog after the callback.
 */
package com.milelio.ebook.login.renren;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Window;

import com.milelio.ebook.R;

public class RenrenRunner extends AsyncTask<Void, Long, Boolean> {
	private Renren mWeibo = Renren.getInstance();
	private String response;
	private WeiboException exception;
	private RequestListener listener;
	private Context context;
	private ProgressDialog mProgress;
	private String httpMethod;
	private WeiboParameters parameters;
	public RenrenRunner(Context context, WeiboParameters params, String httpMethod, RequestListener listener) {
		this.context = context;
		this.httpMethod = httpMethod;
		this.parameters = params;
		this.listener = listener;
		this.mProgress = new ProgressDialog(context) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						dismiss();
						// cancel(true) means onPostExecute is not run, so the listener gets
						// neither onComplete nor onError.
						RenrenRunner.this.cancel(true);
					} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
				}
				return super.dispatchKeyEvent(event);
			}
		};
		this.mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mProgress.setMessage(context.getText(R.string.processing));
		this.mProgress.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {

			// The response and exception fields carry the result from the background thread to
			// onPostExecute.
			response = mWeibo.request(context, parameters, (httpMethod));
		} catch (WeiboException e) {
			exception = e;
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (result)
			listener.onComplete(response);
		else
			listener.onError(exception);

		// Dismissed only after the listener returns; an exception thrown by the listener leaves
		// the dialog showing.
		mProgress.dismiss();
	}

	public interface RequestListener {

		public void onComplete(String response);

		public void onError(WeiboException e);
	}
}
