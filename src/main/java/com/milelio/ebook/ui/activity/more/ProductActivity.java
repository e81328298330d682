/*
 * Shows the signed-in user's purchased books in two tabs: the left list holds every visible
 * purchase, and the right list holds only those whose book_id is not in the bookshelf's id list.
 * When resumed with the detail pane hidden, executeProduct starts a load round. Stored records are
 * read on a background thread and rendered through initProductHandler, which then asks
 * GetBuyManager for server pages one at a time; each reply reaches handler, which stores, filters
 * and appends it and requests the next page until the total is covered. A long press lets the user
 * hide a book, and hideHandler saves the hidden state locally once the server replies.
 */
package com.milelio.ebook.ui.activity.more;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.BookInfoManager;
import com.milelio.ebook.logic.bookstore.BuyRecordManager;
import com.milelio.ebook.logic.bookstore.GetBuyManager;
import com.milelio.ebook.logic.bookstore.LoginManager;
import com.milelio.ebook.logic.bookstore.RelativeBookManager;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.model.product.HidedBookItem;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.service.ProductListener;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.account.RegistActivity;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.adapter.BuyedItemAdapter;
import com.milelio.ebook.util.DES;
import com.milelio.ebook.util.DialogUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * '我的产品'页面
 */
public class ProductActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, ProductListener {

	/**
	 * Parent screen, set in onCreate; onResume reads its shelf visibility and onItemClick hides
	 * its settings button.
	 */
	public HomeActivity home;

	// / <说明>View是否被杀
	private boolean isKilled;

	RelativeLayout contentLayout = null;

	View leftTag, rightTag, bottom_left, bottom_right;
	ListView leftList;
	ListView rightList;
	TextView left_tv, right_tv, product_tip;
	ImageView left_img, right_img;
	Button btn_all, first_button, sec_button;
	EditText search;
	ImageView searchBtn;
	private View gray;
	/**
	 * Every visible purchase loaded in the current round; each new batch is inserted at the front.
	 */
	ArrayList<BuyedListItem> left_data = new ArrayList<BuyedListItem>();
	/**
	 * Loaded purchases that are not on the bookshelf; whether it is empty decides if btn_all is
	 * shown when a round ends.
	 */
	ArrayList<BuyedListItem> right_data = new ArrayList<BuyedListItem>();
	/**
	 * Items the user chose to hide, kept so hideHandler can find the right one by book_id when the
	 * server answers.
	 */
	ArrayList<BuyedListItem> need_delete_data = new ArrayList<BuyedListItem>();
	/**
	 * book_ids already rendered this round; filterData uses it to drop duplicates between stored
	 * records and server pages, and it is passed to updateDb.
	 */
	ArrayList<String> ids = new ArrayList<String>();
	/**
	 * <说明> 是否左<br>
	 */
	private boolean isLeft;
	/**
	 * The right adapter is built with an extra true argument that the left one does not get.
	 */
	BuyedItemAdapter left_adapter, right_adapter;
	/**
	 * <说明>是否点击了下载全部按钮<br>
	 */
	private boolean hasClickDownload;

	/** 当前选择页 */
	private int page = 1;

	/** 搜索的关键字 */
	private String key = "";

	/**
	 * <说明>是否在一次filter数据的隔断<br>
	 */
	boolean hasStart;

	/**
	 * Consecutive failed requests for the current page; reset to zero on success or after giving
	 * up.
	 */
	int error_count;

	RelativeLayout content_lay;
	/**
	 * <说明>购买记录总数<br>
	 */
	private int total;

	private Handler han = new Handler();

	/**
	 * Receives replies to getPerData on the main thread: what 300 carries a page, and 500 or 520
	 * mark a failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			Object object = msg.obj;
			int id = msg.arg1;
			// Replies from an earlier round are dropped, e.g. after executeProduct raises
			// product_req_id from 4 to 5, a late page tagged 4 does nothing.
			if (id != LogicFace.getInstance().product_req_id) {
				return;
			}
			switch (what) {
			case 300:
				@SuppressWarnings("unchecked")
				ArrayList<BuyedListItem> tempList = (ArrayList<BuyedListItem>) GetBuyManager
						.getInstance().parseList(object, true);
				if (tempList != null) {
					error_count = 0;
					GetBuyManager.getInstance().updateDb(tempList, ids);
					// total is fetched only while it is still zero, so it is read on the first
					// successful page and then reused by later pages and later rounds.
					if (total == 0) {
						total = GetBuyManager.getInstance().getNum();
						// Neither the server count nor the stored records have any purchases, so
						// the no-purchase prompt replaces the list.
						if (total == 0 && left_data.size() == 0) {
							btn_all.setVisibility(View.INVISIBLE);
							executeNoBuy();
						}
					}
					// filterData
					refreshView(filterData(tempList));
					// 如果没到应的总数目的话，还有允许，获取剩下部分的数据
					if (page * (GetBuyManager.getInstance().PER_PAGE) < total) {
						// Paging example, if PER_PAGE were 20 and total 45: after page 1, 20 < 45
						// so page 2 is requested; after page 2, 40 < 45 so page 3; after page 3,
						// 60 >= 45 and the round ends.
						page += 1;
						GetBuyManager.getInstance().getPerData(page, handler);
					} else {
						// 如果读请求读完了进行 endRequest
						endRequest();
					}

				} else {
					// A page that fails to parse ends the round with whatever was already shown.
					endRequest();
				}
				break;
			case 500:
			case 520:
				error_count++;
				// The same page is retried: failures 1 to 3 resend it, and the fourth resets the
				// counter and ends the round.
				if (error_count <= 3) {
					GetBuyManager.getInstance().getPerData(page, handler);
				} else {
					// 最多重试3次，超过3次结束本次请求
					error_count = 0;
					if (right_data.size() > 0) {
						endRequest();
					} else {
						endRequest();
						btn_all.setVisibility(View.INVISIBLE);
					}
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * <说明> 生成删除product_hide_handler<br>
	 */
	private Handler hideHandler = new Handler() {
		// Handles replies to hideBook; on success it reads the book_id out of the decrypted data
		// array and saves display "0" for the cached item, so filterData skips it in later rounds.
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				// 隐藏成功，更新本地记录的显示状态
				JSONObject json = (JSONObject) object;
				if (json.has("result")) {
					try {
						if (json.has("data")) {
							String data = json.getString("data");
							data = DES.decryptDES(data, MyEncode.a1());
							JSONArray array = new JSONArray(data);
							// Only the first array entry is read; onSingleDel always sends a
							// single-book list.
							JSONObject in_object = (JSONObject) array.get(0);
							String temp_id = in_object.getString("book_id");
							BuyedListItem item = getCacheDelItem(temp_id);
							if (item != null) {
								item.display = "0";
								Vector<BuyedListItem> items = new Vector<BuyedListItem>();
								items.add(item);
								GetBuyManager.getInstance().updateProduct(items);
							}

						}
					} catch (JSONException e) {
						// Parsing or decryption errors are only printed; the stored record keeps
						// its old display value.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * <说明> 刷新product_refresh_handler<br>
	 * 
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Used as loginToProductHandler from onResume: reloads the lists after a login and
			// then closes the login progress dialog.
			executeProduct();
			LoginManager.getInstance().closeProgressDialog();
		}
	};

	private Handler initProductHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread with the already-filtered stored records, or null when there
			// were none, posted by the loader thread in executeProduct.
			List<BuyedListItem> temp = (List<BuyedListItem>) msg.obj;
			if (temp != null) {
				refreshView(temp);
			}
			// btn_all stays hidden and disabled while pages are loading; endRequest enables it
			// again.
			btn_all.setVisibility(View.INVISIBLE);
			btn_all.setEnabled(false);
			page = 1;
			// Paging always starts from page 1 after the stored records are shown.
			GetBuyManager.getInstance().getPerData(page, handler);
		}

	};

	View.OnKeyListener onKeySearch = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// 抬起回车键时搜索
			if (event.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				doSearch();
				return true;
			}
			return false;
		}
	};

	View.OnClickListener searchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doSearch();
		}
	};

	/**
	 * <说明> 在当前显示的列表中搜索<br>
	 */
	private void doSearch() {
		// An empty key matches every item, because contains("") is always true, so clearing the
		// box and searching brings back the full list.
		key = search.getText().toString().trim();
		Util.hidekeyboard();
		// Only the list of the visible tab is searched and replaced; the other tab keeps its
		// contents.
		if (leftList.getVisibility() == View.VISIBLE) {
			if (left_data != null) {
				ArrayList<BuyedListItem> result = searchLeft(key);
				left_adapter.setList(result);
				left_adapter.notifyDataSetChanged();
				if (result.size() <= 0) {
					ToastUtil.showShotToast(R.string.tip_no_result_book);
				}
			}
		} else if (right_data != null) {
			ArrayList<BuyedListItem> result = searchRight(key);
			right_adapter.setList(result);
			right_adapter.notifyDataSetChanged();
			if (result.size() <= 0) {
				ToastUtil.showShotToast(R.string.tip_no_result_book);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);
		// A non-null bundle means the system recreated the screen; it finishes at once without
		// binding views, and the isKilled checks in the lifecycle methods skip work that would
		// touch those unbound views.
		if (savedInstanceState != null) {
			isKilled = true;
			finish();
		} else {
			// The activity expects to be hosted as a child of HomeActivity.
			home = (HomeActivity) getParent();
			initView();
			initData();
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
	public void onResume() {
		super.onResume();
		if (!isKilled) {
			StatService.onResume(this);
		} else {
			return;
		}
		((HomeActivity) getParent()).setProductTitleVisible(true);
		// Lists are refreshed only while the book detail pane is hidden, so returning to an open
		// detail view leaves it as it was.
		if (detail.getVisibility() == View.INVISIBLE) {
			// product_refreshAdapter follows the visible tab so refreshes reach the list the user
			// is looking at.
			if (isLeft) {
				product_refreshAdapter = left_adapter;
			} else {
				product_refreshAdapter = right_adapter;
			}
			loginToProductHandler = refreshHandler;
			LogicFace.detailActivity = this;
			if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
				DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
			} else {
				initHolder();
				if (!hasGetDetailAd) {
					AdvManager.getInstance().getDetailAdData(detailAdHandler);
				}
				showOrHideAd(SystemInitManager.getInstance().getSwictNode()
						.bookInfoAdSwitch);
				// 如果切回来了，再获取数据
				if (home.shelf.getVisibility() != View.VISIBLE) {
					executeProduct();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存需要被保存的activity
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

	/**
	 * Picks one of three states: not logged in shows the login prompt, a known empty purchase list
	 * shows the no-purchase prompt, and otherwise a new load round begins.
	 */
	private void executeProduct() {
		if (FusionCode.hasLogin) {
			if (LogicFace.getInstance().hasNobook) {
				executeNoBuy();
			} else {
				bottom_right.setVisibility(View.VISIBLE);
				bottom_left.setVisibility(View.VISIBLE);
				content_lay.setVisibility(View.VISIBLE);
				gray.setVisibility(View.INVISIBLE);
				// 为防止多次调用
				if (!hasStart) {
					hasStart = true;
					// Raising the request id makes handler ignore any page still on its way from
					// the previous round.
					LogicFace.getInstance().product_req_id++;
					// 先清除左右所有数据
					left_data.clear();
					right_data.clear();
					// ids is cleared as well, so filterData accepts every visible record again in
					// the new round.
					ids.clear();
					left_adapter.clear();
					left_adapter.notifyDataSetChanged();
					right_adapter.clear();
					right_adapter.notifyDataSetChanged();
					// 初始化数据
					new Thread(){
						@Override
						public void run() {
							List<BuyedListItem> data = GetBuyManager.getInstance().getAllProducts();
							if(data.size()>0){
								// With stored records the sync stamp comes from GetBuyManager's
								// saved stamp; with none it is set to "0" before paging starts.
								GetBuyManager.getInstance().setSynStamp(GetBuyManager.getInstance().getStamp());
								initProductHandler.sendMessage(initProductHandler.obtainMessage(0,filterData(data)));
							} else {
								GetBuyManager.getInstance().setSynStamp("0");
								initProductHandler.sendMessage(initProductHandler.obtainMessage(0,null));
							}
							
						}
					}.start();
				
				}
			}

		} else {
			executeNoLogin();
		}
	}

	/*
	 * 初始化视图对象
	 */
	private void initView() {
		contentLayout = (RelativeLayout) findViewById(R.id.content_lay);
		detail = (RelativeLayout) findViewById(R.id.detail);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		leftTag = findViewById(R.id.left_tag);
		rightTag = findViewById(R.id.right_tag);
		leftList = (ListView) findViewById(R.id.list_left);
		rightList = (ListView) findViewById(R.id.list_right);
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each list needs its own footer instance because a view can have only one parent; the
		// footers show while loading and endRequest hides them.
		bottom_left = inflator.inflate(R.layout.product_bottom, null);
		leftList.addFooterView(bottom_left);
		bottom_right = inflator.inflate(R.layout.product_bottom, null);
		rightList.addFooterView(bottom_right);
		leftList.setOnItemClickListener(this);
		rightList.setOnItemClickListener(this);

		leftList.setOnScrollListener(this);
		rightList.setOnScrollListener(this);

		search = (EditText) findViewById(R.id.edit_search);
		searchBtn = (ImageView) findViewById(R.id.searchbtn);
		left_tv = (TextView) findViewById(R.id.left_tv);
		right_tv = (TextView) findViewById(R.id.right_tv);
		left_img = (ImageView) findViewById(R.id.left_img);
		right_img = (ImageView) findViewById(R.id.right_img);
		HomeActivity home = (HomeActivity) getParent();
		// btn_all belongs to the parent screen, but its listener and visibility are managed here.
		btn_all = home.getDownBtn();
		gray = (View) findViewById(R.id.gray);
		content_lay = (RelativeLayout) findViewById(R.id.content_lay);
		product_tip = (TextView) findViewById(R.id.product_tip);
		first_button = (Button) findViewById(R.id.btn_first);
		sec_button = (Button) findViewById(R.id.btn_second);
		first_button
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoginDialog(LogicFace.currentActivity);
					}
				});
	}

	/**
	 * 为界面初始化数据。
	 */
	private void initData() {
		isLeft = true;
		left_adapter = new BuyedItemAdapter(this, leftList);
		product_refreshAdapter = left_adapter;
		right_adapter = new BuyedItemAdapter(true, this, rightList);
		search.setOnKeyListener(onKeySearch);
		searchBtn.setOnClickListener(searchListener);
		leftTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching tabs also repoints product_refreshAdapter and redraws the list that
				// becomes visible.
				isLeft = true;
				changeTab(isLeft);
				product_refreshAdapter = left_adapter;
				leftList.setVisibility(View.VISIBLE);
				left_adapter.notifyDataSetChanged();
				rightList.setVisibility(View.INVISIBLE);

			}
		});
		rightTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isLeft = false;
				changeTab(isLeft);
				product_refreshAdapter = right_adapter;
				leftList.setVisibility(View.INVISIBLE);
				rightList.setVisibility(View.VISIBLE);
				right_adapter.notifyDataSetChanged();
			}
		});
		leftList.setAdapter(left_adapter);
		rightList.setAdapter(right_adapter);
		leftList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long key) {
				BuyedListItem item = (BuyedListItem) left_adapter
						.getItem(position);
				// The dialog receives this activity, which implements ProductListener, together
				// with the book's id and name.
				DialogUtil.deleteProductListDialog(item.book_id, item.name,
						ProductActivity.this);
				return true;
			}
		});
		rightList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long key) {
				BuyedListItem item = (BuyedListItem) right_adapter
						.getItem(position);
				DialogUtil.deleteProductListDialog(item.book_id, item.name,
						ProductActivity.this);
				return true;
			}
		});

		btn_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hasClickDownload blocks repeated dialogs until resetSwitch clears it.
				if (!hasClickDownload) {
					hasClickDownload = true;
					resetResult(right_data);
					if (downloadDialog != null) {
						downloadDialog.dismiss();
						downloadDialog = null;
					}
					showChoiceDialog();
				}
			}
		});
	}

	/**
	 * <说明> 获取右面的数据<br>
	 * 
	 * @return
	 */
	public ArrayList<BuyedListItem> getData() {
		// Returns the live list itself, so callers see and change the same right-tab data.
		return right_data;
	}

	public BuyedItemAdapter getLeftAdapter() {
		return left_adapter;
	}

	public BuyedItemAdapter getRightAdapter() {
		return right_adapter;
	}

	/*
	 * 左面查询
	 */
	public ArrayList<BuyedListItem> searchLeft(String key) {
		ArrayList<BuyedListItem> result = new ArrayList<BuyedListItem>();
		int len = left_data.size();
		for (int i = 0; i < len; i++) {
			BuyedListItem temp = left_data.get(i);
			// Matching is a plain case-sensitive substring test on name, author and category.
			if (temp.name.contains(key) || temp.author.contains(key)
					|| temp.category.contains(key)) {
				result.add(temp);
			}
		}
		return result;
	}

	/*
	 * 右面查询
	 */
	public ArrayList<BuyedListItem> searchRight(String key) {
		ArrayList<BuyedListItem> result = new ArrayList<BuyedListItem>();
		int len = right_data.size();
		for (int i = 0; i < len; i++) {
			BuyedListItem temp = right_data.get(i);
			if (temp.name.contains(key) || temp.author.contains(key)
					|| temp.category.contains(key)) {
				result.add(temp);
			}
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// item_clicked ignores further taps while a detail view is already opening.
		if (item_clicked) {
			return;
		}
		// The last position is the footer view, e.g. with 5 books and a footer the count is 6 and
		// a tap at position 5 is ignored.
		if (position >= parent.getCount() - 1) {
			return;
		}
		btn_all.setVisibility(View.INVISIBLE);
		home.setSettingProductVisible(false);
		item_clicked = true;
		lay_index++;
		BuyedListItem tempItem = null;
		switch (parent.getId()) {
		case R.id.list_left:
			tempItem = (BuyedListItem) left_adapter.getItem(position);
			break;
		case R.id.list_right:
			tempItem = (BuyedListItem) right_adapter.getItem(position);
			break;

		default:
			break;
		}
		// The detail pane is filled from the list item first, then requests for the detail, hit
		// count, buy status and related books are sent for the same book_id.
		initHolderData(tempItem);
		BookInfoManager.getInstance().getDetail(tempItem.book_id);
		DoHitRequest req = new DoHitRequest();
		req.setHandler(han);
		req.getJSONResponse(tempItem.book_id);
		BuyRecordManager.getInstance().getStatus(tempItem.book_id);
		RelativeBookManager.getInstance().getInfo(tempItem.book_id);
		// Swapping to the detail pane hides the lists, which is what onResume checks before
		// refreshing.
		contentLayout.setVisibility(View.INVISIBLE);
		detail.setVisibility(View.VISIBLE);
	}

	public View getContent() {
		return contentLayout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogicFace.currentActivity = this;
		switch (resultCode) {
		// Result code 9000 is passed on to this activity's caller, and this activity finishes too.
		case 9000:
			setResult(9000);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * <说明> 用户没有登陆的时候给出的提示<br>
	 */
	private void executeNoLogin() {
		content_lay.setVisibility(View.INVISIBLE);
		gray.setVisibility(View.VISIBLE);
		btn_all.setVisibility(View.INVISIBLE);
		product_tip.setText(R.string.product_nologin_tip);
		sec_button.setText(R.string.product_regist);
		first_button.setVisibility(View.VISIBLE);
		sec_button.setVisibility(View.VISIBLE);
		// sec_button serves both prompts; each prompt sets its own text and click listener,
		// replacing the other's.
		sec_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(ProductActivity.this, RegistActivity.class);
				startActivity(it);
			}
		});
	}

	/**
	 * <说明> 没有购买任何图书的时候提示<br>
	 */
	public void executeNoBuy() {
		content_lay.setVisibility(View.INVISIBLE);
		gray.setVisibility(View.VISIBLE);
		btn_all.setVisibility(View.INVISIBLE);
		product_tip.setText(R.string.product_nobook_tip);
		sec_button.setText(R.string.product_look_tip);
		first_button.setVisibility(View.INVISIBLE);
		sec_button.setVisibility(View.VISIBLE);
		sec_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches the app's tab host to the tab tagged "tab1".
				FusionCode.tabHost.setCurrentTabByTag("tab1");
			}
		});
	}

	/*
	 * 读取结束之后，继续
	 */
	private void endRequest() {
		// Ends a load round: the next round starts at page 1, hasStart is cleared so
		// executeProduct can run again, and btn_all is shown only if some purchases are not on the
		// shelf.
		page = 1;
		if (right_data.size() == 0) {
			btn_all.setVisibility(View.INVISIBLE);
		} else {
			btn_all.setVisibility(View.VISIBLE);
		}
		btn_all.setEnabled(true);
		hasStart = false;
		bottom_right.setVisibility(View.INVISIBLE);
		bottom_left.setVisibility(View.INVISIBLE);
	}

	/*
	 * 
	 * 刷新页面
	 */
	private void refreshView(List<BuyedListItem> tempList) {
		// Batches go to the front, so server pages end up above the stored records, with the
		// latest page on top.
		left_data.addAll(0, tempList);
		// 记录已加载图书的id
		for (BuyedListItem item : tempList) {
			ids.add(item.book_id);
		}
		List<String> list = BookShelfManager.getInstance().myBookId;
		BuyedListItem temp;
		int i = 0;
		int j = 0;
		int all_size = tempList.size();
		int has_size = list.size();
		boolean needDown;
		// Example: for a batch A, B, C with B on the shelf, right_data gains A and C; with an
		// empty shelf every item goes right.
		for (i = 0; i < all_size; i++) {
			temp = tempList.get(i);
			if (has_size > 0) {
				needDown = true;
				for (j = 0; j < has_size; j++) {
					String temp_id = list.get(j);
					if (temp.book_id.equals(temp_id)) {
						needDown = false;
						break;
					}
				}
				if (needDown) {
					right_data.add(temp);
				}
			} else {
				right_data.add(temp);
			}
		}
		left_adapter.setList(left_data);
		left_adapter.setIds();
		left_adapter.notifyDataSetChanged();
		right_adapter.setList(right_data);
		right_adapter.notifyDataSetChanged();
	}

	/**
	 * <说明> 过滤掉隐藏的和已加载的数据<br>
	 * 
	 * @param data
	 */
	public List<BuyedListItem> filterData(List<BuyedListItem> data) {
		// Keeps items whose display is "1" and whose book_id is not yet in ids; it does not add to
		// ids, as refreshView does that.
		List<BuyedListItem> result = new ArrayList<BuyedListItem>();
		for (BuyedListItem item : data) {
			if (item.display.equals("1")) {
				if (!ids.contains(item.book_id)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	@Override
	public void onSingleDel(String id) {
		// The item is kept aside so hideHandler can mark it hidden once the server confirms.
		need_delete_data.add(getDelItem(id));
		left_adapter.delItem(id);
		right_adapter.delItem(id);
		left_adapter.notifyDataSetChanged();
		right_adapter.notifyDataSetChanged();
		List<HidedBookItem> items = new ArrayList<HidedBookItem>();
		HidedBookItem hbi = new HidedBookItem();
		hbi.user_id = FusionCode.use_id;
		hbi.book_id = id;
		items.add(hbi);
		GetBuyManager.getInstance().hideBook(items, hideHandler);
		// While a round is still loading, the empty check is skipped because more pages may still
		// arrive.
		if(hasStart){
			return;
		}
		// With nothing left on the left tab, hasNobook makes later calls to executeProduct go
		// straight to the no-purchase prompt.
		if (left_adapter.getCount() == 0) {
			LogicFace.getInstance().hasNobook = true;
			executeNoBuy();

		}
	}

	@Override
	public void onAllDel() {

	}

	/**
	 * <说明> 改变tab图标显示<br>
	 * 
	 * @param isLeft
	 *            [是否是左]
	 */
	private void changeTab(boolean isLeft) {
		// The selected tab gets red text and the focus image; the other gets black text and the
		// unfocus image.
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

	/**
	 * <说明>获得要删除的itme<br>
	 * 
	 * @param id
	 * @return
	 */
	private BuyedListItem getDelItem(String id) {
		// Returns the first left_data item with this book_id, or null when none matches.
		BuyedListItem item;
		for (BuyedListItem listitem : left_data) {
			if (listitem.book_id.equals(id)) {
				item = listitem;
				return item;
			}
		}
		return null;
	}

	/**
	 * <说明>获得要删除缓存的item<br>
	 * 
	 * @param id
	 * @return
	 */
	private BuyedListItem getCacheDelItem(String id) {
		BuyedListItem item;
		for (BuyedListItem listitem : need_delete_data) {
			if (listitem.book_id.equals(id)) {
				item = listitem;
				return item;
			}
		}
		return null;
	}

	/**
	 * <说明>控制按钮显示<br>
	 * 
	 * @param isVisiable
	 */
	public void setDownBtnVisiable(boolean isVisiable) {
		if (isVisiable) {
			btn_all.setVisibility(View.VISIBLE);
		} else {
			btn_all.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * <说明>重置开关<br>
	 */
	public void resetSwitch() {
		// Lets btn_all open its dialog again.
		hasClickDownload = false;
	}
}
