/*
 * Shows one paged ranking list of books inside a BillboardActivity tab, loaded through
 * BillboardManager.getMoneyData ten items per page. onResume creates the manager and adapter on
 * the first visit with network and asks for page 1. Loading more goes through the overridden
 * addPage and sendRequest hooks. The handler parses replies, grows the adapter, marks the end of
 * the list and rolls page back on failure. A tap on a book requests its detail, hit, buy status
 * and related books, then shows the parent's detail view.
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

public class PaiHangMoneyActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private IpListView list;
	private BookItemAdapter adapter;
	private BillboardManager money;
	/**
	 * Guards initData and the first request so they run on only one resume.
	 */
	private boolean isSended;// 是否发送过请求
	/**
	 * Tells onResume to reset page to 1 and request it again.
	 */
	private boolean isFirstRequestFailed;// 首次请求是否失败
	/**
	 * Holds the first nonzero count a reply reports; 0 means not yet known.
	 */
	private int total;// 结果总数
	private int page = 1;// 当前页码
	private TextView info;
	private Handler han = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paihang_content);
		initView();
	}

	/**
	 * Needs a BillboardActivity parent for the casts; the list footer supplies the account button.
	 */
	private void initView() {
		list = (IpListView) findViewById(R.id.list_paihang);
		detail = (RelativeLayout) ((BillboardActivity) getParent())
				.getDetail();
		scrollView = (ScrollView) ((BillboardActivity) getParent()).getScroll();

		View bottom = list.getBottomView();
		list.addFooterView(bottom);
		account = (Button) bottom.findViewById(R.id.account);
		account.setOnClickListener(accountListener);

		info = (TextView) findViewById(R.id.info);
		info.setVisibility(View.VISIBLE);

		list.setOnScrollListener(this);
	}

	/**
	 * Called only from onResume once network is available, so money may still be null in
	 * sendRequest and onDestroy.
	 */
	private void initData() {
		money = new BillboardManager();
		money.registerHandler(handler);

		adapter = new BookItemAdapter(list);
		refreshAdapter = adapter;
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		// A second tap is ignored while item_clicked is set; this method only sets it.
		if (!item_clicked) {
			((HomeActivity) getParent().getParent()).setSettingVisible(false);
			((HomeActivity) getParent().getParent()).setShelfVisible(false);
			item_clicked = true;
			lay_index++;

			BookListItem listItem = (BookListItem) adapter.getItem(position);
			initHolderData(listItem);
			BookInfoManager.getInstance().getDetail(listItem.book_id);

			DoHitRequest hit_req = new DoHitRequest();
			hit_req.setHandler(han);
			hit_req.getJSONResponse(listItem.book_id);

			BuyRecordManager.getInstance().getStatus(listItem.book_id);
			RelativeBookManager.getInstance().getInfo(listItem.book_id);

			((BillboardActivity) getParent()).getContent().setVisibility(
					View.INVISIBLE);
			((BillboardActivity) getParent()).getDetail().setVisibility(
					View.VISIBLE);
		}
	}

	@Override
	public void sendRequest(boolean isFreeSort) {
		// Skips the request when offline or when money has not been created yet.
		if (Util.isNetworkAvailable(LogicFace.currentActivity)) {
			if (money != null) {
				money.getMoneyData(page);
			}
		}
	}

	@Override
	public void addPage(boolean isFreeSort) {
		// Just increments page; a failed request makes the handler decrement it again.
		page++;
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogicFace.detailActivity = null;
		LogicFace.activityForToastShow = this;
		LogicFace.billbordActivity = (BillboardActivity) getParent();

		initHolder();

		if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
			DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
		} else {
			if (!hasGetDetailAd) {
				AdvManager.getInstance().getDetailAdData(detailAdHandler);
			}
			
			showOrHideAd(SystemInitManager.getInstance().getSwictNode().bookInfoAdSwitch);

			if (!isSended) {
				initData();
				sendRequest(false);
				isSended = true;
			}

			// page was set to 0 by the failure branch, so it is reset to 1 before the retry.
			if (isFirstRequestFailed) {
				page = 1;
				sendRequest(false);
				isFirstRequestFailed = false;
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object obj = msg.obj;

			switch (id) {
			case 300:
				ArrayList<BookListItem> list = money.parseList(obj);
				if (list != null) {
					// If the first reply reports 0, the next success reads the count again.
					if (total == 0) {
						total = money.getNum();

						if (total == 0) {
							info.setVisibility(View.INVISIBLE);
							ToastUtil.showShotToast(R.string.result_null);
						}
					}

					if (adapter.getCount() == 0) {
						adapter.setList(list);
					} else {
						adapter.add(list);
					}

					PaiHangMoneyActivity.this.list.resetState();
					adapter.notifyDataSetChanged();

					// 每页10条
					if (page * 10 >= total) {
						isEnd = true;
					}
				} else {
					// A null parse result rolls page back so the same page is asked for again.
					if (page > 1) {
						page--;
					}

					PaiHangMoneyActivity.this.list.resetState();
				}

				// A successful reply on page 1 clears any earlier failure flag.
				if (page == 1) {
					isFirstRequestFailed = false;
				}

				money.closeProgressDialog();

				break;

			case 529:
				// From page 4 this goes to 3 so the failed page is fetched again; from page 1 it
				// drops to 0 and flags a retry.
				if (page > 1) {
					page--;
				} else if (page == 1) {
					isFirstRequestFailed = true;
					page = 0;
				}

				PaiHangMoneyActivity.this.list.resetState();

				break;

			case 500:
			case 520:
				if (page > 1) {
					page--;
				} else if (page == 1) {
					isFirstRequestFailed = true;
					page = 0;
				}

				PaiHangMoneyActivity.this.list.resetState();

				money.closeProgressDialog();

				// Shows the timeout toast only if this tab is still the one registered for toasts.
				if (LogicFace.activityForToastShow instanceof PaiHangMoneyActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}

				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		// money stays null if no resume ever found a network.
		if (money != null) {
			money.clear();
		}

		super.onDestroy();
	}
}
