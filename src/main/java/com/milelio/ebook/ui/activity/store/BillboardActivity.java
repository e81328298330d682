/*
 * Shows the ranking screen as a group of three tabs (paid, free and latest), each hosting its own
 * embedded list activity. A shared detail panel can sit over the tab content. Whether it is
 * visible decides whether the parent HomeActivity shows its setting and shelf buttons. The Back
 * key closes that panel through backView, which also resets the state of the current tab's
 * activity.
 */
package com.milelio.ebook.ui.activity.store;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.store.paihang.PaiHangFreeActivity;
import com.milelio.ebook.ui.activity.store.paihang.PaiHangLatestActivity;
import com.milelio.ebook.ui.activity.store.paihang.PaiHangMoneyActivity;

/**
 * 排行榜
 */
public class BillboardActivity extends ActivityGroup implements TabHost.OnTabChangeListener {
	private TabHost tabHost;
	/**
	 * Detail panel drawn over the tabs; onResume, onKeyDown and backView all branch on its
	 * visibility.
	 */
	private View detail;
	private ScrollView scrollView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paihang);
		initView();

	}
	@Override
	protected void onResume() {
		super.onResume();
		((HomeActivity) getParent()).setProductTitleVisible(false);
		// The host buttons show only while the detail panel is hidden, so coming back to this
		// screen restores the state it was left in.
		if(detail.getVisibility()==View.INVISIBLE){
			((HomeActivity) getParent()).setSettingVisible(true);
			((HomeActivity) getParent()).setShelfVisible(true);
		}else{
			((HomeActivity) getParent()).setSettingVisible(false);
			((HomeActivity) getParent()).setShelfVisible(false);
		}
		int color = getResources().getColor(R.color.list_bg);
		FusionCode.title_img.setBackgroundColor(color);
	}
	private void initView() {
		detail=findViewById(R.id.detail);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		tabHost = (TabHost) findViewById(R.id.tabhost_approval);
		// Setting up with the local activity manager is needed before adding tabs whose content is
		// an Intent; TabHost throws otherwise.
		tabHost.setup(getLocalActivityManager());
		tabHost.setOnTabChangedListener(this);
		View view3 = LayoutInflater.from(this).inflate(R.layout.paihang_tab,
				null);
		TextView textview3 = (TextView) view3.findViewById(R.id.tab_label);
		textview3.setText(getString(R.string.paihang_money));
		// This tab is added first, so the paid ranking ("tab3") is index 0 and is the tab selected
		// at the end of this method.
		tabHost.addTab(tabHost
				.newTabSpec("tab3")
				.setIndicator(view3)
				.setContent(new Intent(this, PaiHangMoneyActivity.class)));

		View view2 = LayoutInflater.from(this).inflate(R.layout.paihang_tab,
				null);
		TextView textview2 = (TextView) view2.findViewById(R.id.tab_label);
		textview2.setText(getString(R.string.paihang_free));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(view2)
				.setContent(new Intent(this, PaiHangFreeActivity.class)));

		View view1 = LayoutInflater.from(this).inflate(R.layout.paihang_tab,
				null);
		TextView textview1 = (TextView) view1.findViewById(R.id.tab_label);
		textview1.setText(getString(R.string.paihang_latest));
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(view1)
				.setContent(new Intent(this, PaiHangLatestActivity.class)));
		
		tabHost.setCurrentTab(0);
	}
	public View getContent() {
		return tabHost;
	}
	public View getDetail() {
		return detail;
	}
	public View getScroll() {
		return scrollView;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the panel open, Back only closes it; with the panel hidden, the current list
			// activity decides what Back does.
			if (getDetail().getVisibility() == View.VISIBLE) backView();
			else result = getCurrentActivity().onKeyDown(keyCode, event); // 没有打开详情：交给当前列表（回到书架）
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Undoes an opened detail view by restoring the host buttons, showing the tabs, hiding the
	 * panel, then clearing the current tab's holder data, lowering its depth counter and releasing
	 * its click latch. The casts require every tab activity to be a BaseActivity.
	 */
	public void backView(){
		((HomeActivity) getParent()).setSettingVisible(true);
		((HomeActivity) getParent()).setShelfVisible(true);
		getContent().setVisibility(View.VISIBLE);
		getDetail().setVisibility(View.INVISIBLE);
		((BaseActivity)getCurrentActivity()).clearHolderData();
		((BaseActivity)getCurrentActivity()).lay_index--;
		((BaseActivity)getCurrentActivity()).item_clicked=false;
	}
	@Override
	public void onTabChanged(String tabId) {
		// Requests a garbage collection on every tab switch.
		System.gc();
	}

}
