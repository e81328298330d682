/*
 * Shows a category tree as a list and lets the user drill down level by level through SortManager;
 * a leaf category loads paged book lists from SortBookManager into two IpListViews, a normal tab
 * and a free tab, each with its own handler, page counter and total. Tapping a book hides the
 * lists and opens the detail pane, which triggers detail, hit, purchase-status and related-book
 * requests for that book id. onResume does the first category load once and reacts to entry from
 * an ad through the static LogicFace sort_id and detail_id fields. The status flag blocks repeated
 * taps until freshUi or a book list handler clears it, and isPulled blocks overlapping page
 * requests until a book list handler answers.
 */
package com.milelio.ebook.ui.activity.store;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.BookInfoManager;
import com.milelio.ebook.logic.bookstore.BuyRecordManager;
import com.milelio.ebook.logic.bookstore.RelativeBookManager;
import com.milelio.ebook.logic.bookstore.SortBookManager;
import com.milelio.ebook.logic.bookstore.SortManager;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.model.store.SortItem;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.adapter.BookItemAdapter;
import com.milelio.ebook.ui.adapter.SortItemAdapter;
import com.milelio.ebook.ui.myview.IpListView;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One onItemClick serves the category list and both book lists; it tells them apart by whether
 * book_data is set and which book list is visible.
 */
public class SortActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Rows come from data, rebuilt from SortItem entries in freshUi; it is shown while browsing
	 * categories and hidden once a book list or the detail pane is open.
	 */
	private ListView list;// 连续不同结构的list
	public ArrayList<BookListItem> data;// 一级分类数据
	SortItemAdapter adapter;// 一级分类适配器

	/**
	 * Left tab page: addPage raises it, the left handler lowers it again after a failed or empty
	 * answer, and freshUi resets it to 1.
	 */
	private int page = 1;// 二级分类第几页
	private RelativeLayout Iplist_lay;// 包含IPList的容器，方便用于显示与隐藏

	private IpListView list_book;
	public ArrayList<BookListItem> book_data;// 二级分类数据集合
	BookItemAdapter book_adapter;// 二级分类数据的适配器

	private IpListView free_list_book;
	public ArrayList<BookListItem> free_book_data;// 限免二级分类数据集合
	BookItemAdapter free_book_adapter;// 限免二级分类数据的适配器
	/**
	 * Page counter for the free tab, kept separately from page so the two tabs page independently.
	 */
	private int right_page = 1;

	private String cat_id;

	private TextView tip_view;
	private TextView free_tip_view;

	private boolean isSended;

	/**
	 * Set by sendRequest and cleared by both book list handlers; while set, addPage and
	 * sendRequest do nothing.
	 */
	private boolean isPulled;// 是否允许发送网络请求的标志位，防止用户在一次未响应的网络请求中多次滚动到Footer

	// 左右标签：普通列表与限免列表
	View leftTag;
	View rightTag;
	TextView left_tv;
	TextView right_tv;
	ImageView left_img;
	ImageView right_img;

	private Handler han = new Handler();

	/**
	 * Read from SortBookManager.getNum only while still 0, so it is taken from the first
	 * successful page after freshUi resets it.
	 */
	private int total;// 记录左边区域，二级分类下的总数量
	private int free_total;// 记录右边区域，二级分级下的免费总数量
	/**
	 * The right tab only requests data while this is false; success sets it and failure clears it,
	 * so tapping the tab again retries after a timeout.
	 */
	private boolean has_getFreeList = false;// 判断是否获取了右边区域下的免费分类

	/**
	 * Set by the first tap in onItemClick; freshUi and both book list handlers clear it, so taps
	 * are ignored while a request is pending.
	 */
	public boolean status;// 状态标志， 拥有该标示的控件表示不可用，否则表示可用（防止连续点击分类）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort);
		initView();
	}

	private void initView() {
		list = (ListView) findViewById(R.id.list_sort);
		Iplist_lay = (RelativeLayout) findViewById(R.id.list_sort_lay);

		list_book = (IpListView) findViewById(R.id.list_sort_book);

		// 初始化限免列表
		free_list_book = (IpListView) findViewById(R.id.list_sort_free_book);
		free_list_book.setAdapterType();

		leftTag = findViewById(R.id.left_tag);
		rightTag = findViewById(R.id.right_tag);
		left_tv = (TextView) findViewById(R.id.left_tv);
		right_tv = (TextView) findViewById(R.id.right_tv);
		left_img = (ImageView) findViewById(R.id.left_img);
		right_img = (ImageView) findViewById(R.id.right_img);
		detail = ((RelativeLayout) findViewById(R.id.detail));
		scrollView = ((ScrollView) findViewById(R.id.scroll));
		// Footers are added here in onCreate, before initData sets the adapters in onResume; older
		// ListView versions reject addFooterView after setAdapter.
		View bottom_book = list_book.getBottomView();
		list_book.addFooterView(bottom_book);
		View free_bottom_book = free_list_book.getBottomView();
		free_list_book.addFooterView(free_bottom_book);
		account = ((Button) bottom_book.findViewById(R.id.account));
		account.setOnClickListener(accountListener);

		freeAccount = (Button) free_bottom_book.findViewById(R.id.free_account);
		freeAccount.setOnClickListener(accountListener);
		// The free footer button shows the logged-in user's email, or the login label when no user
		// or email is known.
		if (freeAccount != null) {
			if (FusionCode.user != null && FusionCode.user.email != null) {
				freeAccount.setText(FusionCode.user.email);
			} else {
				freeAccount.setText(R.string.login);
			}
		}

		// Each footer's info text is the list end prompt; freshUi resets both to the pull-down
		// text, and a zero total hides it.
		tip_view = (TextView) bottom_book.findViewById(R.id.info);
		tip_view.setVisibility(View.VISIBLE);

		free_tip_view = (TextView) free_bottom_book.findViewById(R.id.info);
		free_tip_view.setVisibility(View.VISIBLE);

	}

	/**
	 * Runs once from onResume, guarded by isSended. It registers the category handler with
	 * SortManager, builds the three adapters and makes this activity the click and scroll listener
	 * for all three lists.
	 */
	private void initData() {
		SortManager.getInstance().registerHandler(handler);
		adapter = new SortItemAdapter(list);
		book_adapter = new BookItemAdapter(list_book);
		sort_refreshAdapter = adapter;
		free_book_adapter = new BookItemAdapter(free_list_book);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		list_book.setAdapter(book_adapter);
		list_book.setOnItemClickListener(this);

		free_list_book.setAdapter(free_book_adapter);
		free_list_book.setOnItemClickListener(this);

		list.setOnScrollListener(this);
		list_book.setOnScrollListener(this);
		free_list_book.setOnScrollListener(this);

		leftTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left tab makes the normal adapter the refresh target and marks the left list
				// as active; it issues no request because the left list is loaded on category
				// selection.
				refreshAdapter = book_adapter;
				changeTab(true);
				isSortLeftList = true;
				list_book.setVisibility(View.VISIBLE);
				free_list_book.setVisibility(View.INVISIBLE);
			}
		});

		rightTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshAdapter = free_book_adapter;
				changeTab(false);
				isSortLeftList = false;
				list_book.setVisibility(View.INVISIBLE);
				free_list_book.setVisibility(View.VISIBLE);

				// The free list is fetched only the first time the right tab is opened for a
				// category, starting at right_page.
				if (!has_getFreeList) {
					SortBookManager.getInstance().getData(cat_id, right_page,
							true, right_bookListHandler);
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		((HomeActivity) getParent()).setProductTitleVisible(false);

		// The detail pane's visibility decides whether the home screen's setting and shelf buttons
		// are shown.
		if (detail.getVisibility() == View.INVISIBLE) {
			((HomeActivity) getParent()).setSettingVisible(true);
			((HomeActivity) getParent()).setShelfVisible(true);
		} else {
			((HomeActivity) getParent()).setSettingVisible(false);
			((HomeActivity) getParent()).setShelfVisible(false);
		}
		LogicFace.detailActivity = this;
		initHolder();
		// Without a network only the dialog is shown, and none of the loading below runs on this
		// resume.
		if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
			DialogUtil.showNetWorkConfirm(R.string.tip_no_network);

		} else {

			if (!hasGetDetailAd) {
				AdvManager.getInstance().getDetailAdData(detailAdHandler);
			}
			showOrHideAd(SystemInitManager.getInstance().getSwictNode().bookInfoAdSwitch);
			// The first category request goes out once, and not when arriving from an ad that
			// already names a book, since that path opens the detail pane instead.
			if (!isSended && (!LogicFace.fromAd || LogicFace.detail_id == null)) {
				initData();
				SortManager.getInstance().getSortData();
				isSended = true;
			}
			int c = getResources().getColor(R.color.list_bg);
			FusionCode.title_img.setBackgroundColor(c);
			// Retries the category request after the handler flagged a timeout on an earlier
			// attempt.
			if (sortRequestFailed
					&& (!LogicFace.fromAd || LogicFace.detail_id == null)) {
				SortManager.getInstance().getSortData();
				sortRequestFailed = false;
			}
			// Returning from the comment or book screens keeps the current navigation untouched.
			if (!LogicFace.isFromCommment && !LogicFace.isFromBook) {
				// Entry from an ad with a sort id resets depth and book mode; a detail id then
				// opens that book directly, otherwise the children of the sort id at level 1 are
				// shown.
				if (LogicFace.fromAd && LogicFace.sort_id != null) {
					book_data = null;
					lay_index = 0;
					SortManager.getInstance().clear();
					if (LogicFace.fromAd && LogicFace.detail_id != null) {

						book_id = LogicFace.detail_id;
						initHolderData();
						BookInfoManager.getInstance().getDetail(
								LogicFace.detail_id);
						DoHitRequest req = new DoHitRequest();
						req.setHandler(han);
						req.getJSONResponse(LogicFace.detail_id);
						BuyRecordManager.getInstance().getStatus(
								LogicFace.detail_id);
						RelativeBookManager.getInstance().getInfo(
								LogicFace.detail_id);
						detail.setVisibility(View.VISIBLE);
					}
					if (LogicFace.fromAd && LogicFace.detail_id == null) {
						detail.setVisibility(View.INVISIBLE);
						if (data != null) {
							Vector<SortItem> items = SortManager.getInstance()
									.getList(LogicFace.sort_id, "1");
							// A missing child list becomes an empty vector, so freshUi still
							// clears the list instead of failing.
							if (items == null) items = new Vector<SortItem>();
							freshUi(items);
						}
					}
				} else {
					// A leftover sort id without a detail id sends the list back to the top level
					// and clears both static ids so this runs only once.
					if (LogicFace.detail_id == null && LogicFace.sort_id != null) {
						detail.setVisibility(View.INVISIBLE);
						if (data != null) {
							Vector<SortItem> items = SortManager.getInstance()
									.getFirstList();
							LogicFace.detail_id = null;
							LogicFace.sort_id = null;
							book_data = null;
							lay_index = 0;
							SortManager.getInstance().clear();
							freshUi(items);
						}
					}
				}
			}
		}
	}

	/**
	 * Book mode is detected by book_data being non-null; category mode uses data.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!status) {
			status = true;
			if (book_data != null) {
				// lay_index counts levels stepped into, including the step into the detail pane.
				lay_index++;
				// An invisible normal list means the free tab is active, so the item is taken from
				// the free adapter at that position.
				if (list_book.getVisibility() == View.INVISIBLE) {
					((HomeActivity) getParent()).setSettingVisible(false);
					((HomeActivity) getParent()).setShelfVisible(false);
					BookListItem item = (BookListItem) free_book_adapter
							.getItem(position);
					SortManager.getInstance().forward(item.book_id);
					initHolderData(item);
					BookInfoManager.getInstance().getDetail(item.book_id);
					DoHitRequest req = new DoHitRequest();
					req.setHandler(han);
					req.getJSONResponse(item.book_id);
					BuyRecordManager.getInstance().getStatus(item.book_id);
					RelativeBookManager.getInstance().getInfo(item.book_id);
				} else {
					((HomeActivity) getParent()).setSettingVisible(false);
					((HomeActivity) getParent()).setShelfVisible(false);
					BookListItem item = (BookListItem) book_adapter
							.getItem(position);
					SortManager.getInstance().forward(item.book_id);
					initHolderData(item);
					BookInfoManager.getInstance().getDetail(item.book_id);
					DoHitRequest req = new DoHitRequest();
					req.setHandler(han);
					req.getJSONResponse(item.book_id);
					BuyRecordManager.getInstance().getStatus(item.book_id);
					RelativeBookManager.getInstance().getInfo(item.book_id);
				}
				// Both lists are hidden and the detail pane replaces them.
				list.setVisibility(View.INVISIBLE);
				Iplist_lay.setVisibility(View.INVISIBLE);
				detail.setVisibility(View.VISIBLE);
			} else if (data != null) {
				BookListItem item = (BookListItem) adapter.getItem(position);
				// The current depth is passed as a string; a leaf goes straight to its book list
				// without looking for children.
				if (SortManager.getInstance().isLeaf("" + lay_index,
						item.book_id)) {// 判断当前分类是否是叶子节点
					lay_index++;
					SortManager.getInstance().forward(item.book_id);
					cat_id = item.book_id;
					SortBookManager.getInstance().getData(item.book_id, page,
							false, bookListHandler);
					Iplist_lay.setVisibility(View.VISIBLE);
					list.setVisibility(View.INVISIBLE);
					list_book.setVisibility(View.VISIBLE);
					free_list_book.setVisibility(View.INVISIBLE);

					refreshAdapter = book_adapter;
					sort_refreshAdapter = null;
					changeTab(true);
				} else {
					// Special categories at level 1, or any reached from an ad, skip the child
					// lookup and load their books directly.
					if ((lay_index == 1 || LogicFace.fromAd)
							&& SortManager.getInstance().isSpecial(
									item.book_id)) {// 特殊分类直接调用二级分类查询接口
						lay_index++;
						SortManager.getInstance().forward(item.book_id);
						cat_id = item.book_id;
						SortBookManager.getInstance().getData(item.book_id,
								page, false, bookListHandler);
						Iplist_lay.setVisibility(View.VISIBLE);
						list.setVisibility(View.INVISIBLE);
						list_book.setVisibility(View.VISIBLE);
						free_list_book.setVisibility(View.INVISIBLE);
						refreshAdapter = book_adapter;
						sort_refreshAdapter = null;
						changeTab(true);
					} else {
						// Depth is raised before the lookup because children are stored under the
						// next level; an empty result is handled like a leaf.
						lay_index++;
						Vector<SortItem> items = SortManager.getInstance()
								.getList(item.book_id, "" + lay_index);
						if (items == null) items = new Vector<SortItem>();
						if (items != null) {
							if (items.size() == 0) {// 当前分类下不再包含子分类时
								// 调用二级分类查询接口
								SortManager.getInstance().forward(item.book_id);
								cat_id = item.book_id;
								SortBookManager.getInstance().getData(
										item.book_id, page, false,
										bookListHandler);
								Iplist_lay.setVisibility(View.VISIBLE);
								list.setVisibility(View.INVISIBLE);
								list_book.setVisibility(View.VISIBLE);
								free_list_book.setVisibility(View.INVISIBLE);
								refreshAdapter = book_adapter;
								sort_refreshAdapter = null;
								changeTab(true);

							} else {
								SortManager.getInstance().forward(item.book_id);
								freshUi(items);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 刷新界面
	 * 
	 * @param items
	 */
	public void freshUi(Vector<SortItem> items) {
		// Rebuilds data from the given items, shows the category list and resets all paging state
		// for both tabs. data must already exist, which the callers check or the category handler
		// guarantees. With an empty vector the list is shown empty.
		status = false;
		data.clear();
		int length = items.size();
		for (int i = 0; i < length; i++) {
			BookListItem bookItem = new BookListItem();
			SortItem item = items.get(i);
			bookItem.book_id = item.id;
			bookItem.name = item.name;
			bookItem.cover = item.icon;
			data.add(bookItem);
		}
		adapter.setList(data);
		list.setVisibility(View.VISIBLE);
		Iplist_lay.setVisibility(View.INVISIBLE);

		// Zero totals make the next category's first response read getNum again, and
		// has_getFreeList false lets the right tab fetch anew.
		total = 0;
		free_total = 0;
		page = 1;
		right_page = 1;
		has_getFreeList = false;
		isSortNoFreeEnd = false;
		isSortFreeEnd = false;
		isSortLeftList = true;
		tip_view.setText(R.string.list_update_down);
		free_tip_view.setText(R.string.list_update_down);
		book_adapter.clear();
		free_book_adapter.clear();
		list.setAdapter(adapter);
	}

	/**
	 * Category handler: on 300 it parses the list and builds the tree only if SortManager holds no
	 * data yet; an ad entry jumps to the sort id's children. On 500 or 520 it sets
	 * sortRequestFailed so onResume retries. The progress dialog is closed after every message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				data = SortManager.getInstance().parseList(object);
				if (data != null && SortManager.getInstance().getData() == null) {
					SortManager.getInstance().createTree(null,
							FusionCode.sortData, 0);

					if (LogicFace.fromAd) {
						Vector<SortItem> items = SortManager.getInstance()
								.getList(LogicFace.sort_id, "1");
						if (items == null) items = new Vector<SortItem>();
						freshUi(items);
					} else {
						adapter.setList(data);
						adapter.notifyDataSetChanged();
					}
				}
				sortRequestFailed = false;
				break;
			case 500:
			case 520:
				// The toast appears only while this activity is the one registered for toasts.
				if (LogicFace.activityForToastShow instanceof SortActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				sortRequestFailed = true;
				break;

			default:
				break;
			}
			SortManager.getInstance().closeProgressDialog();
		};
	};

	private boolean sortRequestFailed;

	private Handler bookListHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			// Any answer, success or failure, unlocks taps and page requests.
			status = false;
			isPulled = false;
			switch (what) {
			case 300:
				book_data = SortBookManager.getInstance().parseList(object);
				if (book_data != null) {
					if (total == 0) {
						total = SortBookManager.getInstance().getNum();
						if (total == 0) {
							tip_view.setVisibility(View.INVISIBLE);
							ToastUtil.showShotToast(R.string.result_null);
						}
					}

					// The first page replaces the adapter's list, and later pages are appended.
					if (book_adapter.getCount() == 0) {
						book_adapter.setList(book_data);
					} else {
						book_adapter.add(book_data);
					}

					list_book.resetState();
					book_adapter.notifyDataSetChanged();
					// With page 3 and total 25, 30 >= 25 marks the end; with page 2, 20 < 25
					// leaves paging open.
					if (page * 10 >= total) {
						isSortNoFreeEnd = true;
					}
				} else {
					// An unparsable page rolls the counter back so the next pull asks for the same
					// page; book_data becomes an empty list so onItemClick stays in book mode.
					if (page > 1) {
						page--;
					}
					book_data = new ArrayList<BookListItem>();
					list_book.resetState();
				}
				SortBookManager.getInstance().closeProgressDialog();
				break;
			case 500:
			case 520:
				// A timeout undoes the increment made by addPage, but never goes below page 1.
				if (page > 1) {
					page--;
				}
				list_book.resetState();
				SortBookManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof SortActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;

			}
		}
	};

	/**
	 * Mirrors bookListHandler for the free tab, using right_page, free_total and free_book_data,
	 * and marks the free list as fetched on success.
	 */
	private Handler right_bookListHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			status = false;
			isPulled = false;
			switch (what) {
			case 300:
				free_book_data = SortBookManager.getInstance().parseList(object);
				if (free_book_data != null) {
					if (free_total == 0) {
						free_total = SortBookManager.getInstance().getNum();
						if (free_total == 0) {
							free_tip_view.setVisibility(View.INVISIBLE);
							ToastUtil.showShotToast(R.string.result_null);
						}
					}

					if (free_book_adapter.getCount() == 0) {
						free_book_adapter.setList(free_book_data);
					} else {
						free_book_adapter.add(free_book_data);
					}

					// 刷新限免adapter数据
					free_list_book.resetState();
					free_book_adapter.notifyDataSetChanged();
					// Example: right_page 1 with free_total 8 gives 10 >= 8, so the free list is
					// complete after one page.
					if (right_page * 10 >= free_total) {
						isSortFreeEnd = true;
					}
				} else {
					if (right_page > 1) {
						right_page--;
					}
					free_list_book.resetState();
				}
				SortBookManager.getInstance().closeProgressDialog();
				has_getFreeList = true;
				break;
			case 500:
			case 520:
				// Clearing the flag lets the next tap on the right tab request the free list
				// again.
				has_getFreeList = false;
				if (right_page > 1) {
					right_page--;
				}
				free_list_book.resetState();
				SortBookManager.getInstance().closeProgressDialog();
				if (LogicFace.activityForToastShow instanceof SortActivity) {
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;

			}
		}
	};

	public View getContent() {
		return Iplist_lay;
	}

	public View getFirstLsit() {
		return list;
	}

	@Override
	public void sendRequest(boolean isFreeSort) {
		// Ignored while a request is pending; otherwise it asks for the current page of the chosen
		// tab.
		if (!isPulled) {
			isPulled = true;
			if (isFreeSort) {
				SortBookManager.getInstance().getData(cat_id, right_page, true,
						right_bookListHandler);
			} else {
				SortBookManager.getInstance().getData(cat_id, page, false,
						bookListHandler);
			}
		}

	}

	@Override
	public void addPage(boolean isFreeSort) {
		// Meant to run before sendRequest: page 1 becomes 2, sendRequest asks for page 2, and a
		// failure sets it back to 1.
		if (!isPulled) {
			if (isFreeSort) {
				right_page++;
			} else {
				page++;
			}
		}
	}

	/**
	 * The selected tab gets red text and the focus image, and the other tab gets black text and
	 * the unfocus image.
	 */
	private void changeTab(boolean isLeft) {
		if (isLeft) {
			left_tv.setTextColor(Color.RED);
			left_img.setBackgroundResource(R.drawable.product_focus);
			right_tv.setTextColor(Color.BLACK);
			right_img.setBackgroundResource(R.drawable.product_unfocus);
		} else {
			left_tv.setTextColor(Color.BLACK);
			left_img.setBackgroundResource(R.drawable.product_unfocus);
			right_tv.setTextColor(Color.RED);
			right_img.setBackgroundResource(R.drawable.product_focus);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the book list state and kills the category manager before the base class
		// teardown.
		SortBookManager.getInstance().clear();
		SortManager.getInstance().kill();
		super.onDestroy();
	}

	/**
	 * Makes the category adapter the refresh target again and clears the book list target.
	 */
	public void setSortAdapter() {
		sort_refreshAdapter = adapter;
		refreshAdapter = null;
	}
}
