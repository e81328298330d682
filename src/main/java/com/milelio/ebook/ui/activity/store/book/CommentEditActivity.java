/*
 * Collects a title, body and star rating and posts them as a review of the book id passed in the
 * intent. The send button is guarded by isMsgSended, so taps while a request is pending do
 * nothing. The guard is cleared when the rating is missing or when the handler receives a 300, 500
 * or 520 reply. A 300 reply is read as JSON: result "1000" with a data field, or result "2023",
 * shows a toast and closes the screen, and any other result leaves the form open for another try.
 */
package com.milelio.ebook.ui.activity.store.book;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.CommentManager;
import com.milelio.ebook.service.json.recommend.AddCommentRequest;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.ToastUtil;

public class CommentEditActivity extends Activity {

	private boolean isKilled;
	Button send;

	EditText title;
	EditText content;
	RatingBar star;
	String id;
	/**
	 * Set when a send starts, so a second tap cannot post a duplicate review before the reply
	 * arrives.
	 */
	private boolean isMsgSended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_edit);
		if (savedInstanceState != null) {
			isKilled = true;
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 调用自定义的SavePower保存activity
		SavePower.getInstance().SaveActivity(outState, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isKilled) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isKilled) {
			LogicFace.currentActivity = this;
			LogicFace.activityForToastShow = this;
			StatService.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!isKilled){
			StatService.onPause(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isKilled) {

		}
	}

	private void initView() {
		id = getIntent().getStringExtra("id");
		send = (Button) findViewById(R.id.btn_send);
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		star = (RatingBar) findViewById(R.id.rating);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isMsgSended){
					isMsgSended = true;
					String temp1 = title.getText().toString().trim();
					String temp2 = content.getText().toString().trim();
					float points = star.getRating();
					// A rating of zero means no star was chosen; the guard is reset so the user
					// can rate and tap again.
					if (points <= 0) {
                        ToastUtil.showShotToast(R.string.tip_please_rate);
						isMsgSended = false;
					} else {
						CommentManager.getInstance().showProgressDialog();
						AddCommentRequest request = new AddCommentRequest();
						request.setHandler(handler);
						// The rating goes as text, so 3.5 stars is sent as "3.5"; the trimmed
						// title and body may be empty.
						request.getJSONResponse(id, temp1, temp2, "" + points);
					}
				}
			}
		});
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				// The 300 payload is cast straight to JSONObject, so any other object type fails
				// here.
				JSONObject json = (JSONObject) object;
				if (json.has("result")) {
					try {
						if (json
								.getString("result")
								.equals("1000")) {
							// Result "1000" without a data field shows nothing and keeps the
							// screen open.
							if (json.has("data")) {
                                ToastUtil.showShotToast(R.string.pinlun_success);
								CommentEditActivity.this.finish();
							}
						} else if(json
								.getString("result")
								.equals("2023")){
                            ToastUtil.showShotToast(R.string.pinlun_error);
							CommentEditActivity.this.finish();
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached for every 300 reply, so a result that does not close the screen still
				// re-enables sending.
				isMsgSended = false;
				break;
			case 500:
			case 520:
				if (LogicFace.activityForToastShow instanceof CommentEditActivity) {
                    ToastUtil.showShotToast(R.string.connect_timeout);
				}
				isMsgSended = false;
			}

			// Runs for every message code, including codes no case handles.
			CommentManager.getInstance().closeProgressDialog();

		}
	};

}
