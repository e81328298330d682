/*
 * Hosts four tabs, each one an embedded child activity started through the group's local activity
 * manager: account info, password change, money and detail. The money tab opens
 * AccountMoneyNoMMActivity when LogicFace.channel equals one of two channel names, and
 * AccountMoneyActivity otherwise. When recreated from saved state, it sets isKilled and finishes.
 * This skips both the tab setup and the StatService resume and pause reporting.
 */
package com.milelio.ebook.ui.activity.account;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;

public class AccountActivity extends ActivityGroup {
	/**
	 * Set when the activity is recreated from saved state; it suppresses StatService reporting.
	 */
	private boolean isKilled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		LogicFace.currentActivity = this;
		if (savedInstanceState != null) {
			isKilled = true;
			finish();
		} else {
			initView();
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
		if (!isKilled) {
			StatService.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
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

	private void initView() {
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost_approval);
		// Tabs whose content is an Intent need the group's LocalActivityManager passed here first.
		tabHost.setup(this.getLocalActivityManager());

		// Each tab inflates its own indicator, because one view cannot be attached to two tabs.
		View view1 = LayoutInflater.from(this).inflate(
				R.layout.account_info_menu, null);
		TextView textview1 = (TextView) view1.findViewById(R.id.tab_label);
		textview1.setText(getString(R.string.account_info_tab));
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(view1)
				.setContent(
						new Intent(AccountActivity.this,
								AccountInfoActivity.class)));
		View view2 = LayoutInflater.from(this).inflate(
				R.layout.account_info_menu, null);
		TextView textview2 = (TextView) view2.findViewById(R.id.tab_label);
		textview2.setText(getString(R.string.account_pwd_tab));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(view2)
				.setContent(
						new Intent(AccountActivity.this,
								ChangPwdActivity.class)));
		View view3 = LayoutInflater.from(this).inflate(
				R.layout.account_info_menu, null);
		TextView textview3 = (TextView) view3.findViewById(R.id.tab_label);
		textview3.setText(getString(R.string.account_money_tab));
		// Calling equals on the literal keeps a null channel safe; it simply falls to the else
		// branch.
		String channel = LogicFace.channel;
		if ("联通WO".equals(channel) || "电信天翼".equals(channel)) {
			tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(view3)
					.setContent(new Intent(this, AccountMoneyNoMMActivity.class)));
		} else {
			tabHost.addTab(tabHost
					.newTabSpec("tab3")
					.setIndicator(view3)
					.setContent(
							new Intent(AccountActivity.this,
									AccountMoneyActivity.class)));
		}

		View view4 = LayoutInflater.from(this).inflate(
				R.layout.account_info_menu, null);
		TextView textview4 = (TextView) view4.findViewById(R.id.tab_label);
		textview4.setText(getString(R.string.account_detail_tab));
		tabHost.addTab(tabHost
				.newTabSpec("tab4")
				.setIndicator(view4)
				.setContent(
						new Intent(AccountActivity.this,
								AccountDetailActivity.class)));

		// The info tab is shown first.
		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

}
