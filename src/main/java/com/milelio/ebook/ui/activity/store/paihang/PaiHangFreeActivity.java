/*
 * Shows the free-book ranking as a tab inside a BillboardActivity, which itself sits in a
 * HomeActivity; both parents are reached by casting getParent. Loading is deferred to the first
 * onResume with a network: initData creates a BillboardManager, registers the handler and binds
 * the adapter, then page 1 is requested. Scrolling pages through addPage and sendRequest, and the
 * handler appends results. A failed first page sets page to 0 and a retry flag, so the next resume
 * asks for page 1 again. Tapping a book hides the parent's list, shows its detail panel and starts
 * the detail requests.
 */
package com.milelio.ebook.ui.activity.store.paihang;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.BillboardManager;
import com.milelio.ebook.logic.bookstore.BookInfoManager;
import com.milelio.ebook.logic.bookstore.BuyRecordManager;
import com.milelio.ebook.logic.bookstore.RelativeBookManager;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.activity.store.BillboardActivity;
import com.milelio.ebook.ui.adapter.BookItemAdapter;
import com.milelio.ebook.ui.myview.IpListView;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;

public class PaiHangFreeActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private IpListView list;
	private BillboardManager free;
	private BookItemAdapter adapter;
	private int page = 1;
	private int total;
	private boolean isSended;
	private TextView info;
	private boolean isFirstRequestFailed;
	/**
	 * Given to DoHitRequest without overriding handleMessage, so replies to the hit request are
	 * ignored.
	 */
	private Handler han = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paihang_content);
		initView();
	}

	private void initView() {
		list = (IpListView) findViewById(R.id.list_paihang);
		// These casts require the parent to be a BillboardActivity; the detail panel and scroll
		// view belong to that parent.
		detail = (RelativeLayout) ((BillboardActivity) getParent())
				.getDetail();
		scrollView = (ScrollView) ((BillboardActivity) getParent())
				.getScroll();

		View bottom = list.getBottomView();
		list.addFooterView(bottom);
		account = (Button) bottom.findViewById(R.id.account);
		account.setOnClickListener(accountListener);
		info = (TextView) findViewById(R.id.info);
		info.setVisibility(View.VISIBLE);

		// The activity itself is the scroll listener, so scrolling drives the inherited paging
		// logic.
		list.setOnScrollListener(this);
	}

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				ArrayList<BookListItem> data = (ArrayList<BookListItem>) free
						.parseList(object);
				if (data != null) {
					// The total is read once from the manager on the first parsed page; zero hides
					// the info view and shows a no-result toast.
					if (total == 0) {
						total = free.getNum();
						if (total == 0) {
							info.setVisibility(View.INVISIBLE);
                            ToastUtil.showShotToast(R.string.result_null);
						}
					}
					if (adapter.getCount() == 0) {
						adapter.setList(data);
					} else {
						adapter.add(data);
					}
					list.resetState();
					adapter.notifyDataSetChanged();

					// 10 books per page
					if (page * 10 >= total) {
						isEnd = true;
					}
				} else {
					// A null parse result undoes the page increment so the same page is requested
					// again.
					if (page > 1) {
						page--;
					}
					list.resetState();
				}
				// Clears the retry flag whenever the handler finishes a 300 reply while on page 1,
				// whether parsing worked or not.
				if (page == 1) {
					isFirstRequestFailed = false;
				}
				free.closeProgressDialog();

				break;
			case 500:
			case 520:
				if (page > 1) {
					page--;
				} else if (page == 1) {
					isFirstRequestFailed = true;
					page = 0;
				}
				list.resetState();
				free.closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof PaiHangFreeActivity) {
	                ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			// Same rollback as the failure codes above, but no progress dialog is closed and no
			// toast is shown.
			case 529:
				if (page > 1) {
					page--;
				} else if (page == 1) {
					isFirstRequestFailed = true;
					page = 0;
				}
				list.resetState();
				break;
			}
		}

	};

	/**
	 * Called only from onResume, once, so free stays null until the first resume with a network;
	 * sendRequest and onDestroy check for that.
	 */
	private void initData() {
		free = new BillboardManager();
		free.registerHandler(handler);
		adapter = new BookItemAdapter(list);
		refreshAdapter = adapter;
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// item_clicked blocks further taps, so one tap opens one detail view.
		if (!item_clicked) {
			((HomeActivity) getParent().getParent()).setSettingVisible(false);
			((HomeActivity) getParent().getParent()).setShelfVisible(false);
			item_clicked = true;
			lay_index++;
			BookListItem item = (BookListItem) adapter.getItem(position);
			// The detail holder is filled from the list item, then the detail, hit, purchase
			// status and related-book requests are all sent for the same book_id.
			initHolderData(item);
			BookInfoManager.getInstance().getDetail(item.book_id);
			DoHitRequest req = new DoHitRequest();
			req.setHandler(han);
			req.getJSONResponse(item.book_id);
			BuyRecordManager.getInstance().getStatus(item.book_id);
			RelativeBookManager.getInstance().getInfo(item.book_id);
			((BillboardActivity) getParent()).getContent().setVisibility(
					View.INVISIBLE);
			((BillboardActivity) getParent()).getDetail().setVisibility(
					View.VISIBLE);
		}
	}

	@Override
	public void sendRequest(boolean isFreeSort) {
		// Nothing is sent when offline or before initData has created the manager.
		if (Util.isNetworkAvailable(LogicFace.currentActivity) && free != null) {
			free.getFreeData(page);
		}
	}

	@Override
	public void addPage(boolean isFreeSort) {
		page++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;

		// Each resume points the shared LogicFace references at this tab's parent and clears the
		// detail activity.
		LogicFace.detailActivity = null;
		LogicFace.billbordActivity = ((BillboardActivity) getParent());
		initHolder();

		if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
            DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
		} else {
			// Detail-screen ad data is fetched only while hasGetDetailAd is false.
			if (!hasGetDetailAd) {
				// 获取详细界面广告数据
				AdvManager.getInstance().getDetailAdData(detailAdHandler);
			}
			//详细界面开关
			showOrHideAd(SystemInitManager.getInstance().getSwictNode().bookInfoAdSwitch);
			
			if (!isSended) {
				initData();
				sendRequest(false);
				isSended = true;
			}
			
			// Retries the first page after a failure, since isSended prevents the block above from
			// loading again.
			if(isFirstRequestFailed){
				page = 1;
				sendRequest(false);
				isFirstRequestFailed = false;
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The manager is null if the tab was never resumed with a network.
		if (free != null) {
			free.clear();
		}
		super.onDestroy();
	}

}
