/*
 * Settings screen that shows account, notification, download-jump and reading-reminder options and
 * opens the other screens in this package. onCreate wires listeners only on a fresh start; a
 * restored instance sets isKilled and finishes, and onPause and onResume then skip statistics and
 * the account label. The notify toggle writes a preference and pushes the status through
 * SetNotifyManager, whose reply comes back on handler. The jump toggle and the reminder choice are
 * held in jump_tag and time_index and are written to SettingManager and LogicFace only when Back
 * is pressed. Logging out through AccountDialog resets the shared login state across several
 * managers.
 */
package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.GetBuyManager;
import com.milelio.ebook.logic.bookstore.SetNotifyManager;
import com.milelio.ebook.logic.bookstore.setting.ShopSetInfo;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.logic.model.store.RecomAppItem;
import com.milelio.ebook.logic.report.ReportManager;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.upload.UploadManager;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.ui.activity.HtmlActivity;
import com.milelio.ebook.ui.activity.account.AccountActivity;
import com.milelio.ebook.ui.activity.dialog.AccountDialog;
import com.milelio.ebook.ui.activity.dialog.AccountDialogListener;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.List;

public class SettingActivity extends Activity implements AccountDialogListener {

	/**
	 * True when the activity was recreated from saved state and has already called finish; the
	 * lifecycle methods check it before touching statistics or views.
	 */
	private boolean isKilled;

	ToggleButton notify;
	ToggleButton jump;
	TextView account_show;
	TextView readtime_show;

	View recommand;
	View mm_read;
	View help;
	View feedback;
	View about_us;

	private View account_lay;
	private View share_lay;
	private View read_tip_lay;
	/**
	 * Index into FusionCode.READTIPS of the reminder option chosen on this screen; it is stored
	 * only in onKeyDown.
	 */
	private int time_index;
	/**
	 * Download-jump flag as last toggled; like time_index, it is stored only when Back is pressed.
	 */
	private boolean jump_tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Set before the saved-state check, so dialogs built from LogicFace.currentActivity use
		// this instance.
		LogicFace.currentActivity = SettingActivity.this;

		if (null != savedInstanceState) {
			isKilled = true;
			finish();
		} else {

			// Registered before any toggle listener exists, so the handler is in place for the
			// first status request.
			SetNotifyManager.getInstance().registerHandler(handler);
			initView();
			initData();

			// Listeners are attached after initData has set the toggles' checked state, so those
			// initial setChecked calls do not fire notify_listener or download_listener and do not
			// send a status or show a toast.
			account_lay.setOnClickListener(accountListener);
			share_lay.setOnClickListener(shareListener);
			read_tip_lay.setOnClickListener(read_tipListener);
			notify.setOnCheckedChangeListener(notify_listener);
			jump.setOnCheckedChangeListener(download_listener);

			recommand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(SettingActivity.this, RecomAppActivity.class);
					startActivity(it);

				}
			});
			mm_read.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The MM ad data is requested only so advHandler can report the click, while
					// the page opens straight away with the fixed FusionCode.MM_URL.
					AdvManager.getInstance().getMMAdData(advHandler);
					Intent it = new Intent();
					it.setClass(SettingActivity.this, HtmlActivity.class);
					it.putExtra("url", FusionCode.MM_URL);
					startActivity(it);
				}
			});
			feedback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(SettingActivity.this, FeedBackActivity.class);
					startActivity(it);

				}
			});

			about_us.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.setClass(SettingActivity.this, SettingMoreActivity.class);
					startActivity(it);
				}
			});

			help.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(SettingActivity.this,
							HelpActivity.class));

				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isKilled) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped for a restored instance, matching the check in onResume.
		if (!isKilled) {
			StatService.onPause(this);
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

	@Override
	protected void onResume() {
		super.onResume();

		LogicFace.currentActivity = SettingActivity.this;
		LogicFace.activityForToastShow = SettingActivity.this;

		// The label is refreshed on each resume, so a login or logout made on another screen shows
		// on return.
		if (!isKilled) {
			StatService.onResume(this);
			if (FusionCode.hasLogin) {
				account_show.setText(FusionCode.user.email);
			} else {
				account_show.setText(R.string.account_setting_tip);
			}
		}
	}

	private void initView() {
		TextView versionTextView = (TextView) this
				.findViewById(R.id.textview_version);
		// The version string resource holds a "##" marker that is replaced with
		// LogicFace.engine_version.
		versionTextView.setText(this.getString(R.string.setting_version)
				.replace("##", LogicFace.engine_version));
		account_lay = this.findViewById(R.id.login_lay);
		share_lay = this.findViewById(R.id.share_lay);
		jump = (ToggleButton) findViewById(R.id.download_set);
		notify = (ToggleButton) this.findViewById(R.id.notify);
		read_tip_lay = this.findViewById(R.id.switch_bottom_lay);
		recommand = this.findViewById(R.id.other_top_lay);
		mm_read = this.findViewById(R.id.other_middle_zero_lay);
		feedback = this.findViewById(R.id.other_middle_one_lay);
		help = this.findViewById(R.id.other_middle_two_lay);
		about_us = this.findViewById(R.id.other_bottom_lay);

		account_show = (TextView) this.findViewById(R.id.account_setting_txt);
		readtime_show = (TextView) this.findViewById(R.id.time_setting_txt);
		// 三星渠道去推荐应用
		if ("\u4e09\u661f".equals(LogicFace.channel)) {
			// With the recommended-apps row hidden, the MM row takes the top background so the
			// group still starts with a top-styled row.
			recommand.setVisibility(View.GONE);
			mm_read.setBackgroundResource(R.drawable.setting_top);
		}
		// 联通wo渠道去推荐应用与MM阅读
		if ("\u8054\u901aWO".equals(LogicFace.channel)) {
			mm_read.setVisibility(View.GONE);
			recommand.setVisibility(View.GONE);
			// With both upper rows hidden, the feedback row becomes the first visible row and
			// takes the top background.
			feedback.setBackgroundResource(R.drawable.setting_top);
		}
	}

	private void initData() {

		boolean notifyO = false;
		// Defaults to true when the preference was never written; LogicFace.notifyOn mirrors the
		// stored value.
		notifyO = LogicFace.sPrefer.getBoolean("notify", true);
		if (notifyO) {
			LogicFace.notifyOn = true;
		} else {
			LogicFace.notifyOn = false;
		}

		if (LogicFace.notifyOn) {
			notify.setChecked(true);
		} else {
			notify.setChecked(false);
		}

		// The stored values seed jump_tag and time_index, so pressing Back without changes writes
		// the same values back.
		info = SettingManager.getInstance().getSetInfo();
		jump_tag = info.need_jump;
		if (info.need_jump) {
			jump.setChecked(true);
		} else {
			jump.setChecked(false);
		}
		time_index = info.read_tip;
		// Only read_tip values 0 to 4 set the label; any other value leaves the layout's text,
		// while time_index still holds that value and preselects it in the dialog.
		switch (info.read_tip) {
		case 0:
			readtime_show.setText(FusionCode.READTIPS[0]);
			break;
		case 1:
			readtime_show.setText(FusionCode.READTIPS[1]);
			break;
		case 2:
			readtime_show.setText(FusionCode.READTIPS[2]);
			break;
		case 3:
			readtime_show.setText(FusionCode.READTIPS[3]);
			break;
		case 4:
			readtime_show.setText(FusionCode.READTIPS[4]);
			break;
		}
	}

	View.OnClickListener accountListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// When not logged in, result code 9003 goes back to the calling activity and this
			// screen closes without saving the jump or reminder settings.
			if (!FusionCode.hasLogin) {
				// 登录，绑定账户
				setResult(9003);
				finish();
			} else {
				showLookDialog();
			}

		}
	};

	private AccountDialog accountDialog = null;

	// 显示账户对话框
	private void showLookDialog() {

		// The dialog is created once and reused; setName runs before every show.
		if (accountDialog == null) {
			accountDialog = new AccountDialog(LogicFace.currentActivity, this,
					R.style.custom_dialog);
		}

		accountDialog.setName();
		accountDialog.show();
	}

	@Override
	public void onLookClick() {
		// Dismisses the dialog before opening the account screen, so it is not left showing on
		// return.
		accountDialog.dismiss();
		Intent it = new Intent();
		it.setClass(SettingActivity.this, AccountActivity.class);
		startActivity(it);
	}

	@Override
	public void onExitClick() {
		// Logout clears the login flags, sets use_id to "00000000", drops the user, favourites,
		// stored settings and purchase count, then fails shelf downloads, notifies HTTP observers
		// and stops uploads.
		accountDialog.dismiss();
		account_show.setText(R.string.account_setting_tip);
		FusionCode.hasLogin = false;
		FusionCode.isClickLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.collect_date = null;
		FavoriteManager.getInstance().clear();
		// 退出登录清空配置信息
		SettingManager.getInstance().removeInfo();
		LogicFace.user_info = null;
		GetBuyManager.getInstance().resetNum();
		LogicFace.getInstance().product_req_id++;
		LogicFace.getInstance().hasNobook = false;

		if (BookShelfManager.getInstance().localBookNodes.size() != 0) {
			// Walking from the end keeps the remaining indices valid if onFailedTask shortens
			// localBookNodes.
			for (int i = BookShelfManager.getInstance().localBookNodes.size() - 1; i >= 0; i--) {
				MyBookNode bookNode = BookShelfManager.getInstance().localBookNodes
						.get(i);
				if (bookNode.isDownloading2()) {
					BookShelfManager.getInstance().onFailedTask(bookNode);
				}
			}
		}

		HttpObservable.getInstance().noyifyHttp(2);

		//停止上传
		UploadManager.getInstance().cancle();
	}

	View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			LogicFace.getInstance().startActivity(SettingActivity.this,
					ShareSettingActivity.class, null, null);
		}
	};

	View.OnClickListener read_tipListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog opens with the current time_index preselected.
			showTimeChoiceDialog(time_index);

		}
	};

	CompoundButton.OnCheckedChangeListener notify_listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// The preference and the server status change only when Util.isFastDoubleClick returns
			// false. On a fast double click the toggle moves without saving anything.
			boolean temp = Util.isFastDoubleClick();
			if (!temp) {
				if (isChecked) {
					LogicFace.sPrefer.edit().putBoolean("notify", true)
							.commit();
					SetNotifyManager.getInstance().setStatus("1");
				} else {
					LogicFace.sPrefer.edit().putBoolean("notify", false)
							.commit();
					SetNotifyManager.getInstance().setStatus("0");
				}
			}
		}
	};

	CompoundButton.OnCheckedChangeListener download_listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only the in-memory flag changes here; SettingManager is updated on Back.
			jump_tag = isChecked;
			if (isChecked) {
				ToastUtil.showShotToast(R.string.setting_download_jump_on);
			} else {
				ToastUtil.showShotToast(R.string.setting_download_jump_off);
			}

		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int code = msg.what;
			Object bady = msg.obj;

			switch (code) {

			case 300:

				// The progress dialog is closed on success, failure and timeout codes alike,
				// before any toast.
				SetNotifyManager.getInstance().closeProgressDialog();
				boolean isSuc = SetNotifyManager.getInstance().getResult(bady);
				if (isSuc) {
					ToastUtil.showShotToast(R.string.setting_notify_success);
				} else {
					ToastUtil.showShotToast(R.string.setting_notify_fail);
				}

				break;
			case 500:
			case 520:
				SetNotifyManager.getInstance().closeProgressDialog();
				// The timeout toast appears only while this activity is registered for toasts.
				if (LogicFace.activityForToastShow instanceof SettingActivity) {

					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;

			}
		}
	};

	private void showTimeChoiceDialog(int index) {

		try {
			// The builder uses LogicFace.currentActivity as its context, which onCreate and
			// onResume set to this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LogicFace.currentActivity)
					.setTitle(R.string.setting_time_title)
					.setSingleChoiceItems(FusionCode.READTIPS, index,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Picking an option updates time_index and the label at once;
									// cancelling the dialog keeps the previous index.
									time_index = which;
									readtime_show
											.setText(FusionCode.READTIPS[which]);
									dialog.dismiss();
								}
							});

			builder.setCancelable(true);

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ShopSetInfo info;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, jump_tag and time_index are copied into LogicFace and stored as a new
		// ShopSetInfo; super still handles the key, so the activity closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			LogicFace.getInstance().need_jump = jump_tag;
			LogicFace.getInstance().tip_index = time_index;
			// This local ShopSetInfo shadows the info field, so the object loaded in initData is
			// left unchanged.
			ShopSetInfo info = new ShopSetInfo();
			info.need_jump = jump_tag;
			info.read_tip = time_index;
			SettingManager.getInstance().addShopSetInfo(info);
		}
		return super.onKeyDown(keyCode, event);
	}

	private Handler advHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int code = msg.what;
			Object bady = msg.obj;

			switch (code) {

			case 300:
				List<RecomAppItem> temp = AdvManager.getInstance()
						.parseRecomApp(bady);
				// Only the first parsed item is reported; its reply is not used.
				if (temp != null && temp.size() > 0) {
					RecomAppItem mmRecomAppItem = temp.get(0);
					AdReportItem temp1 = new AdReportItem();
					temp1.user_id = FusionCode.use_id;
					temp1.ads_id = mmRecomAppItem.id;
					temp1.ip = Util.getLocalIpAddress();
					temp1.ts = "" + System.currentTimeMillis();
					// isRecomApp false and sendMMClickReport set this report apart from the
					// recommended-app clicks, which use true and sendRecomAdReport.
					temp1.isRecomApp = false;
					ReportManager.getInstance().sendMMClickReport(temp1, new Handler());
				}

				break;

			}

		}
	};
}
