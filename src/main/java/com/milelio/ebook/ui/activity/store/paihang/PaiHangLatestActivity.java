/*
 * Shows one paged ranking list of books inside a BillboardActivity tab, fetched through
 * BillboardManager.getLatestData and filled in pages of ten. The first onResume with network
 * creates the manager and adapter and requests page 1. addPage and sendRequest override base hooks
 * for loading more. Replies reach the handler, which appends items, sets isEnd and steps page back
 * when a request fails. Tapping a book fires four requests for its id and swaps the parent's
 * content view for its detail view.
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

/**
 * 最新
 * 
 */
public class PaiHangLatestActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private IpListView list;
	private BookItemAdapter adapter;
	private BillboardManager latest;
	/**
	 * Set after initData and the first request, so later resumes do not rebuild the manager and
	 * adapter.
	 */
	private boolean isSended;// 是否发送过请求
	/**
	 * Set when page 1 fails; the next onResume with network resets page to 1 and resends.
	 */
	private boolean isFirstRequestFailed;// 首次请求是否失败
	/**
	 * Stays 0 until a reply reports a nonzero count; after that it is not read again.
	 */
	private int total;// 结果总数
	private int page = 1;// 当前页码
	private TextView info;
	/**
	 * Plain Handler with no handleMessage override, given only to the hit request.
	 */
	private Handler han = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paihang_content);
		initView();
	}

	/**
	 * getParent() must be a BillboardActivity, or these casts throw ClassCastException.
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
	 * Runs once from onResume; until then latest is null, which is why sendRequest and onDestroy
	 * check it.
	 */
	private void initData() {
		latest = new BillboardManager();
		latest.registerHandler(handler);

		adapter = new BookItemAdapter(list);
		refreshAdapter = adapter;
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		// While the inherited item_clicked flag is set, further taps are ignored; the grandparent
		// must be a HomeActivity for the casts below.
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
		// Does nothing when offline or before initData has created the manager.
		if (Util.isNetworkAvailable(LogicFace.currentActivity)) {
			if (latest != null) {
				latest.getLatestData(page);
			}
		}
	}

	@Override
	public void addPage(boolean isFreeSort) {
		// Only advances the counter; the handler steps page back if the request for it fails.
		page++;
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogicFace.detailActivity = null;
		LogicFace.activityForToastShow = this;
		LogicFace.billbordActivity = (BillboardActivity) getParent();

		initHolder();

		// When offline, no request is sent and no flag changes, so the next resume tries again.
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

			// After a failed first page, page is 0 here, so it is set back to 1 before resending.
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
				ArrayList<BookListItem> list = latest.parseList(obj);
				if (list != null) {
					// Reads the count only while total is still 0, so later pages reuse the first
					// nonzero count.
					if (total == 0) {
						total = latest.getNum();

						if (total == 0) {
							info.setVisibility(View.INVISIBLE);
							ToastUtil.showShotToast(R.string.result_null);
						}
					}

					// The first page replaces the empty list; later pages are appended.
					if (adapter.getCount() == 0) {
						adapter.setList(list);
					} else {
						adapter.add(list);
					}

					PaiHangLatestActivity.this.list.resetState();
					adapter.notifyDataSetChanged();

					// 每页10条
					if (page * 10 >= total) {
						isEnd = true;
					}
				} else {
					// An unparsable reply undoes addPage so the same page is asked for again; page
					// 1 stays as it is.
					if (page > 1) {
						page--;
					}

					PaiHangLatestActivity.this.list.resetState();
				}

				if (page == 1) {
					isFirstRequestFailed = false;
				}

				latest.closeProgressDialog();

				break;

			case 529:
				if (page > 1) {
					page--;
				} else if (page == 1) {
					isFirstRequestFailed = true;
					page = 0;
				}

				PaiHangLatestActivity.this.list.resetState();

				break;

			case 500:
			case 520:
				if (page > 1) {
					page--;
				} else if (page == 1) {
					isFirstRequestFailed = true;
					page = 0;
				}

				PaiHangLatestActivity.this.list.resetState();

				latest.closeProgressDialog();

				// Toasts only while this tab is the one onResume registered, so a late reply after
				// switching tabs stays silent.
				if (LogicFace.activityForToastShow instanceof PaiHangLatestActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}

				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		if (latest != null) {
			latest.clear();
		}

		super.onDestroy();
	}
}
