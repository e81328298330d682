/*
 * Feedback screen: the user types a message, the send button passes it to FeedBackManager, and
 * results come back as messages to a Handler registered on first creation. The Handler shows a
 * toast, closes the screen on success and always dismisses the manager's progress dialog.
 * LogicFace's static activity fields are pointed at this screen on create and resume.
 */
package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.setting.FeedBackManager;
import com.milelio.ebook.util.ToastUtil;

/**
 * 意见反馈界面，用户输入要反馈的信息
 *
 */
public class FeedBackActivity extends Activity {

	EditText content;
	Button commit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		// A recreated instance finishes at once, so it never builds views or registers the
		// handler.
		if (savedInstanceState != null) {
			finish();
		} else {
			LogicFace.currentActivity = this;
			initView();
			FeedBackManager.getInstance().registerHandler(handler);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timeout branch in the handler checks this field before showing its toast.
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
	}

	private void initView() {
		content = (EditText) findViewById(R.id.edit_msg);
		commit = (Button) findViewById(R.id.btn_send);
		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String data = content.getText().toString().trim();
				// Because of trim(), whitespace-only input shows the error toast and nothing is
				// sent.
				if (data.length() > 0) {
					FeedBackManager.getInstance().sendMessage("test", data);
				} else {
					ToastUtil.showShotToast(R.string.feed_back_error);
				}
			}
		});
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			// 反馈结果
			case 300:
				// Code 300 carries the reply; only a successful result closes the screen, while a
				// failure leaves the text for retry.
				boolean isSuccess = FeedBackManager.getInstance().doFeedBack(
						object);
				if (isSuccess) {
					ToastUtil.showShotToast(R.string.send_message_success);
					FeedBackActivity.this.finish();
				} else {
					ToastUtil.showShotToast(R.string.send_message_fail);
				}
				break;
			// 连接错误 / 超时
			case 500:
			case 520:
				// Shown only while this screen is the latest to have set the toast target, for
				// example not after another screen resumes.
				if (LogicFace.activityForToastShow instanceof FeedBackActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			default:
				break;
			}
			// Runs for every code, including unknown ones, so the dialog never stays open.
			FeedBackManager.getInstance().closeProgressDialog();
		};
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
