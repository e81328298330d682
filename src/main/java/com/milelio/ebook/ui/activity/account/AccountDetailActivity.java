/*
 * Shows the user's account records as a paged list, fetched through AccountDetailManager, whose
 * replies arrive at the Handler registered in onCreate. Each onResume clears the list, resets the
 * counters and requests page 1. Message 300 carries a page, which replaces or extends the
 * adapter's list. Messages 500, 520 and 529 are failures that roll currentPage back; only 500 and
 * 520 show a toast. isMsgSend allows one request at a time: it is set when a request goes out and
 * cleared after any message is handled. addPage advances currentPage, and sendRequest then fetches
 * that page.
 */
package com.milelio.ebook.ui.activity.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.AccountDetailManager;
import com.milelio.ebook.logic.model.store.AccountListItem;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.adapter.AccountItemAdapter;
import com.milelio.ebook.ui.myview.IpListView;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;

public class AccountDetailActivity extends BaseActivity {
	/**
	 * True while a page request is outstanding; sendRequest sends nothing while it is set.
	 */
	private boolean isMsgSend;

	IpListView list;
	LayoutInflater inflater;
	AccountItemAdapter adapter;

	/**
	 * One-based page to request; it drops to 0 when page 1 fails.
	 */
	private int currentPage = 1;
	/**
	 * Total record count from the manager; 0 means it has not been read since the last resume.
	 */
	private int total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_detail);
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
			AccountDetailManager.getInstance().registerHandler(handler);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so no default action such as
		// back-finish happens here.
		return false;
	}

	@Override
	public void addPage(boolean fromFooter) {
		currentPage++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		LogicFace.currentActivity = this;
		// The parent is the hosting tab group.
		Util.hidekeyboard(getParent());
		isMsgSend = true;
		currentPage = 1;
		total = 0; isEnd = false; // 总数与是否到底随第 1 页重新取
		// Empties the adapter only when it holds items, so the reload starts from a blank list.
		if (adapter.getCount() > 0) {
			adapter.setList(new ArrayList<AccountListItem>());
			list.resetState();
			adapter.notifyDataSetChanged();
		}
		AccountDetailManager.getInstance().getList(currentPage);
	}

	private void initView() {
		list = (IpListView) findViewById(R.id.list_detail);
		inflater = getLayoutInflater();
		View head = inflater.inflate(R.layout.account_detail_head, null);
		list.addHeaderView(head);
		adapter = new AccountItemAdapter();

		list.setAdapter(adapter);
		View bottom = list.getBottomView();
		account = (Button) bottom.findViewById(R.id.account);
		account.setVisibility(View.GONE);
		account.setOnClickListener(accountListener);
		list.addFooterView(bottom);
		list.setOnScrollListener(this);
	}

	@Override
	public void sendRequest(boolean flag) {
		super.sendRequest(flag);
		if (!Util.isNetworkAvailable(this)) {
		} else {
			Util.hidekeyboard();
			LogicFace.currentActivity = this;
			if (!isMsgSend) {
				isMsgSend = true;
				// The log call has no function beyond tracing.
				AccountDetailManager.getInstance().getList(currentPage);
				Log.i("------------------", "--------");
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			int type = msg.what;
			Object data = msg.obj;
			switch (type) {
			// page of account records received
			case 300:
				AccountDetailManager.getInstance().closeProgressDialog();
				ArrayList<AccountListItem> list = AccountDetailManager
						.getInstance().doList(data);
				if (list != null) {
					// total is read only while still 0, that is once after each resume.
					if (total == 0) {
						total = AccountDetailManager.getInstance().getCounts();
						if (total == 0) {
							ToastUtil.showShotToast(R.string.result_null);
						}
					}
					// Page 1 fills an empty adapter; later pages are appended.
					if (adapter.getCount() == 0) {
						adapter.setList(list);
					} else {
						adapter.addList(list);
					}

					AccountDetailActivity.this.list.resetState();
					adapter.notifyDataSetChanged();
					// 20 records per page
					if (currentPage * 20 >= total) {
						// For example, with total 45, page 1 gives 20 < 45 and page 2 gives 40 <
						// 45, while page 3 gives 60 >= 45 and marks the end.
						isEnd = true;
					}
				} else {
					
					// A page that cannot be parsed is stepped back so that the same page is
					// requested again.
					if (currentPage > 1) {
						currentPage--;
					}

					AccountDetailActivity.this.list.resetState();
				}
				if (currentPage == 1) {
					AccountDetailManager.getInstance().closeProgressDialog();
				}
				break;
			// request failed, roll back the page and tell the user
			case 500:
			case 520:
				if (currentPage > 1) {
					currentPage--;
				} else if (currentPage == 1) {
					currentPage = 0;
				}
				AccountDetailActivity.this.list.resetState();
				AccountDetailManager.getInstance().closeProgressDialog();
				// The toast appears only while this activity is the one that onResume registered
				// for toasts.
				if (LogicFace.activityForToastShow instanceof AccountDetailActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			// request failed, roll back the page silently
			case 529:
				if (currentPage > 1) {
					currentPage--;
				} else if (currentPage == 1) {
					currentPage = 0;
				}
				AccountDetailActivity.this.list.resetState();
				break;
			default:
				break;
			}
			// Cleared after every message, including unknown codes, so sendRequest can issue the
			// next request.
			isMsgSend = false;
		};
	};

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
