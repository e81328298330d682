/*
 * Shows a grid of recommended apps fetched through AdvManager, and on a tap reports the click and
 * opens the item's url in a browser. onCreate builds the grid and requests the data with
 * appHandler, whose code 300 reply fills the adapter. onItemClick then reads the tapped item back
 * from that same adapter. A recreated instance (non-null saved state) finishes at once without
 * building views, so neither handler is wired up in that case.
 */
package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.logic.model.store.RecomAppItem;
import com.milelio.ebook.logic.report.ReportManager;
import com.milelio.ebook.ui.adapter.RecomAppAdapter;
import com.milelio.ebook.ui.myview.RecomAppView;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.List;

public class RecomAppActivity extends Activity implements AdapterView.OnItemClickListener {

	RecomAppView app_grid;
	RecomAppAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommapp);
		// Restoring from saved state finishes immediately; the saved bundle is the one SavePower
		// fills in onSaveInstanceState.
		if (null != savedInstanceState) {
			finish();
		} else {
			initView();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume so the shared references point here; appHandler checks
		// activityForToastShow before showing a timeout toast.
		LogicFace.currentActivity = RecomAppActivity.this;
		LogicFace.activityForToastShow = RecomAppActivity.this;
	}

	private void initView() {
		app_grid = (RecomAppView) this.findViewById(R.id.recomapp);
		adapter = new RecomAppAdapter(this, app_grid);
		app_grid.setAdapter(adapter);
		app_grid.setOnItemClickListener(this);
		// The reply arrives later on appHandler, and until then the adapter has no items.
		AdvManager.getInstance().getRecomAppAdData(appHandler);
	}

	private Handler appHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int code = msg.what;
			Object bady = msg.obj;

			switch (code) {

			case 300:
				List<RecomAppItem> data = AdvManager.getInstance()
						.parseRecomApp(bady);
				// A null parse result leaves the grid as it was.
				if (data != null) {
					adapter.setList(data);
					adapter.notifyDataSetChanged();
				}
				break;
			case 500:
			case 520:
				// The timeout toast shows only while this activity is the one registered for
				// toasts, so a late reply after moving to another screen stays silent.
				if (LogicFace.activityForToastShow instanceof RecomAppActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		RecomAppItem item = (RecomAppItem) adapter.getItem(position);
		// Without network nothing happens: no report and no browser.
		if (item != null && Util.isNetworkAvailable(RecomAppActivity.this)) {

			AdReportItem temp = new AdReportItem();
			temp.user_id = FusionCode.use_id;
			temp.ads_id = item.id;
			temp.ip = Util.getLocalIpAddress();
			temp.ts = "" + System.currentTimeMillis();
			temp.isRecomApp = true;

			// The report is sent before the browser opens, and its reply goes to reportHandler.
			ReportManager.getInstance().sendRecomAdReport(temp, reportHandler);
			Util.startBrowser(RecomAppActivity.this, item.url);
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
					// Only a code 300 reply that parses as success leads to deleteAdReport(true);
					// other codes are ignored.
					ReportManager.getInstance().deleteAdReport(true);
				}

				break;

			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);

	}
}
