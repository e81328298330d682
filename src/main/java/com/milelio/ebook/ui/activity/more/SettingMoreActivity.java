/*
 * Shows an about text and a list of linked items, both loaded through AdvManager. onCreate starts
 * two requests: getMoreData, answered on AdvHandler, which inflates one row per MoreItem into
 * appList, and getAboutData, answered on aboutHandler, which fills the about text and closes the
 * progress dialog opened just before. Each row's tag is its index into data, and onClick uses it
 * to report the click and, for type "2", open the item's link. A restored instance finishes at
 * once and skips both requests.
 */
package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.logic.model.store.MoreItem;
import com.milelio.ebook.logic.report.ReportManager;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;

public class SettingMoreActivity extends Activity implements View.OnClickListener {
	private boolean isKilled;
	private LinearLayout appList;
	private TextView textView_about;
	private LayoutInflater inflator;
	/**
	 * The list last parsed by AdvHandler; row tags are indices into it, so onClick depends on it
	 * matching the rows that were built.
	 */
	private ArrayList<MoreItem> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_more);

		if (null != savedInstanceState) {
			isKilled = true;
			finish();
		} else {
			inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LogicFace.currentActivity = SettingMoreActivity.this;
			appList = (LinearLayout) findViewById(R.id.adlist);

			AdvManager.getInstance().getMoreData(AdvHandler);

			textView_about = (TextView) this.findViewById(R.id.textview_about);
			// The progress dialog is shown for the about request; aboutHandler closes it on code
			// 300 and on codes 500 and 520.
			AdvManager.getInstance().initProgressDialogCancel();
			AdvManager.getInstance().showProgress();
			AdvManager.getInstance().getAboutData(aboutHandler);
		}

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

		LogicFace.currentActivity = SettingMoreActivity.this;
		LogicFace.activityForToastShow = SettingMoreActivity.this;

		if (!isKilled) {
			StatService.onResume(this);
			// AdvHandler is registered again on every resume, in addition to being passed to
			// getMoreData in onCreate.
			AdvManager.getInstance().registerHandler(AdvHandler);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isKilled) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isKilled) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

	private Handler AdvHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int code = msg.what;
			Object bady = msg.obj;

			switch (code) {
			case 300:

				data = AdvManager.getInstance().parseMore(bady);
				if (data != null) {

					fillView(data);
				}
				break;
			}
		}
	};

	private void fillView(ArrayList<MoreItem> data) {
		int i = 0;
		for (MoreItem moreItem : data) {
			// Each row is tagged with its index i, and its ImageView with the image url, so the
			// image callback can find the view by url later.
			View convertView = inflator.inflate(R.layout.more_list_item, null);
			convertView.setOnClickListener(this);
			convertView.setTag(i);
			ImageView img_view = (ImageView) convertView
					.findViewById(R.id.image);
			img_view.setTag(data.get(i).sf);
			appList.addView(convertView);
			// A non-null result is shown at once; otherwise the default icon stays until the
			// callback supplies the bitmap.
			Bitmap temp = ImageManager.getInstance().getBitmap(data.get(i).sf,
					new ImageManager.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) appList
								.findViewWithTag(imageUrl);
							// If no view with that url tag is found when the image arrives, the
							// bitmap is dropped.
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}
						}
					});
			if (temp != null) {
				img_view.setImageBitmap(temp);
			} else {
				img_view.setImageResource(R.drawable.icon);
			}
			i++;
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// The tag is the row index set in fillView, used to look up the matching MoreItem.
			Integer position = (Integer) v.getTag();
			MoreItem item = data.get(position);
			// The click is reported only when network is available; the browser opens only for
			// type "2", and other types are only reported.
			if (item != null && Util.isNetworkAvailable(this)) {

				AdReportItem temp = new AdReportItem();
				temp.user_id = FusionCode.use_id;
				temp.ads_id = item.id;
				temp.ip = Util.getLocalIpAddress();
				temp.ts = "" + System.currentTimeMillis();
				temp.isRecomApp = true;

				ReportManager.getInstance().sendRecomAdReport(temp,
						reportHandler);
				if (item.type.equals("2"))
					Util.startBrowser(LogicFace.currentActivity,item.link);
			}
		}
	}

	public Handler reportHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int code = msg.what;
			Object bady = msg.obj;

			switch (code) {

			case 300:

				boolean isOk = ReportManager.getInstance().parseAdReport(bady);

				if (isOk) {
					// Only a code 300 reply that parses as success leads to deleteAdReport(true).
					ReportManager.getInstance().deleteAdReport(true);
				}

				break;

			}
		}
	};

	private Handler aboutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int code = msg.what;
			Object bady = msg.obj;

			switch (code) {
			case 300:
				String about = AdvManager.getInstance().parseAbout(bady);
				// The parsed text is shown before the progress dialog is closed; on codes 500 and
				// 520 the about text stays as it was.
				textView_about.setText(about);
				AdvManager.getInstance().closeProgressDialog();
				break;
			case 500:
			case 520:
				AdvManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof SettingMoreActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}

				break;
			}
		}
	};
}
