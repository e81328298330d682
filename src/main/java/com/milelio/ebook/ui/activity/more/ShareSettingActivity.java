/*
 * Lists the share platforms with the nickname of the bound account on each, and starts
 * authorization for any unbound one. Bound state is read from SettingManager's account list after
 * setTokenData, matched by the account type string "1" to "4". Slot i in the view arrays stands
 * for type i+1. Each authorize call gets the matching listener held by WeiBoLogic, and the handler
 * registered with WeiBoLogic on every resume refreshes the nicknames on message 0. A recreated
 * instance finishes at once instead of rebuilding.
 */
package com.milelio.ebook.ui.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.model.share.ShareAccount;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.setting.WeiBoLogic;
import com.milelio.ebook.login.kaixin.Kaixin;
import com.milelio.ebook.login.renren.Renren;
import com.milelio.ebook.login.sina.SinaWeibo;
import com.milelio.ebook.login.tt.TengXunWeibo;

/**
 * 分享账号设置：显示各平台绑定的昵称，未绑定的可发起授权绑定
 * 
 */
public class ShareSettingActivity extends Activity implements View.OnClickListener {
	/**
	 * 下标 0-3 对应账号类型 1 新浪微博，2 腾讯微博，3 人人网，4 开心网
	 */
	private TextView[] nicks = new TextView[4];
	/**
	 * Bind buttons in the same slot order as nicks; a slot's button is hidden once its platform
	 * has a bound account.
	 */
	private Button[] binds = new Button[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_setting);
		// A restored bundle exists only after onSaveInstanceState ran, and then the activity
		// closes instead of rebuilding its views.
		if (savedInstanceState != null) {
			finish();
		} else {
			LogicFace.currentActivity = this;
			SettingManager.getInstance().setTokenData();
			initView();
			setNickNames();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both statics are set again on every resume, since another screen may have taken them
		// while this one was in the background.
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
		// 分享界面也登记同一个 WeiBoLogic，回到这里时重新登记
		WeiBoLogic.getInstance().registerHandler(handler);
	}

	private void initView() {
		nicks[0] = (TextView) findViewById(R.id.share_setting_sina_nick);
		nicks[1] = (TextView) findViewById(R.id.share_setting_tencent_nick);
		nicks[2] = (TextView) findViewById(R.id.share_setting_renren_nick);
		nicks[3] = (TextView) findViewById(R.id.share_setting_kaixin_nick);
		binds[0] = (Button) findViewById(R.id.share_setting_sina_bind);
		binds[1] = (Button) findViewById(R.id.share_setting_tencent_bind);
		binds[2] = (Button) findViewById(R.id.share_setting_renren_bind);
		binds[3] = (Button) findViewById(R.id.share_setting_kaixin_bind);
		// All four buttons share this activity as listener; onClick tells them apart by view id.
		for (int i = 0; i < 4; i++) {
			binds[i].setOnClickListener(this);
		}
		// 三星渠道不提供开心网分享，与分享界面一致
		if ("\u4e09\u661f".equals(LogicFace.channel)) {
			findViewById(R.id.share_setting_kaixin_lay).setVisibility(View.GONE);
		}
	}

	/**
	 * 已绑定的平台显示昵称并隐藏绑定按钮，未绑定的显示“未绑定”
	 */
	private void setNickNames() {
		// For each type 1 to 4 the account list is scanned for the first entry whose type equals
		// that number as text, e.g. type 2 matches an account with type "2" and fills slot 1;
		// accounts with any other type string are ignored.
		for (int type = 1; type <= 4; type++) {
			ShareAccount bound = null;
			int len = SettingManager.getInstance().getAccounts().size();
			for (int i = 0; i < len; i++) {
				ShareAccount account = (ShareAccount) SettingManager.getInstance().getAccounts().get(i);
				if (String.valueOf(type).equals(account.type)) {
					bound = account;
					break;
				}
			}
			// Visibility is set on both branches, so a refresh after binding hides a button that
			// was shown before.
			if (bound == null) {
				nicks[type - 1].setText(R.string.share_setting_unbind);
				binds[type - 1].setVisibility(View.VISIBLE);
			} else {
				nicks[type - 1].setText(bound.nick_name);
				binds[type - 1].setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each case passes the platform's authorize call the listener that WeiBoLogic keeps for
		// that platform.
		WeiBoLogic logic = WeiBoLogic.getInstance();
		switch (v.getId()) {
		case R.id.share_setting_sina_bind:
			SinaWeibo.getInstance().authorize(this, logic.sina_listener);
			break;
		case R.id.share_setting_tencent_bind:
			TengXunWeibo.getInstance().authorize(this, logic.tengxun_listener);
			break;
		case R.id.share_setting_renren_bind:
			// 与 Renren.uploadMessage 授权前的配置相同
			Renren.getInstance().setupConsumerConfig("YOUR_RENREN_APP_KEY", "YOUR_RENREN_APP_SECRET");
			Renren.getInstance().setRedirectUrl("http://graph.renren.com/oauth/login_success.html");
			Renren.getInstance().authorize(this, logic.renren_listener);
			break;
		case R.id.share_setting_kaixin_bind:
			Kaixin.getInstance().authorize(this, logic.kaixin_listener);
			break;
		default:
			break;
		}
	}

	/**
	 * 0 绑定成功后刷新昵称；1（重新发送）、2（关闭）只对分享界面有意义
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 triggers a refresh; any other code is ignored on this screen.
			if (msg.what == 0) {
				setNickNames();
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Because the bundle is then non-null, the recreated activity finishes in onCreate rather
		// than restoring.
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
