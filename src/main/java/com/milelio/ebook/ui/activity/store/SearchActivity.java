/*
 * Runs the store's book search screen inside a HomeActivity parent, sending a typed keyword or a
 * tapped recommended tag to SearchManager and showing the paged results. Results come back through
 * handler, which adds each page to the adapter and uses page, total and isEnd to track how far
 * paging has gone. The hasClick and isPulled flags keep a second request from starting while one
 * is pending. Tapping a result hides the search view, shows the detail panel, and starts the
 * detail, purchase-status, related-book and hit requests. Tag suggestions load on resume and are
 * fetched again after a network failure.
 */
package com.milelio.ebook.ui.activity.store;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.milelio.ebook.logic.bookstore.SearchManager;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.model.store.SearchTagItem;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.service.json.search.SearchRecommendRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.adapter.BookItemAdapter;
import com.milelio.ebook.ui.myview.IpListView;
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

/**
 * 搜索页面
 * 
 */
public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private IpListView list;
	private ListView list_tag;
	private View all;
	private EditText editText_search;
	private ImageView search;
	/**
	 * Trimmed keyword of the current search, reused for every later page request.
	 */
	private String key;
	/**
	 * One-based page number; it is moved back when a page fails, so a retry asks for the same page
	 * again.
	 */
	private int page = 1;
	/**
	 * Total result count, read only when the first page arrives; zero means no search has returned
	 * yet.
	 */
	private int total;
	private BookItemAdapter adapter;
	private TextView info;
	/**
	 * True from the moment a search starts until handler gets a reply, so repeated Enter or button
	 * presses send only one request.
	 */
	private boolean hasClick;
	/**
	 * Set while a page request is pending and cleared at the start of every handler message; it
	 * blocks overlapping requests and page increments.
	 */
	private boolean isPulled;
	/**
	 * Grows with every successful tag response and is not cleared between them.
	 */
	private List<SearchTagItem> tag_data = new ArrayList<SearchTagItem>();
	/**
	 * Starts true so the first onResume requests tags; a network error in tagHandler sets it back
	 * to true so a later resume tries again.
	 */
	private boolean getTagFailed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		initView();
		initData();
	}

	private void initView() {
		all = findViewById(R.id.father);
		detail = (RelativeLayout) findViewById(R.id.detail);
		list_tag = (ListView) findViewById(R.id.list_tag);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		list = (IpListView) findViewById(R.id.list_search);
		search = (ImageView) findViewById(R.id.searchbtn);
		editText_search = (EditText) findViewById(R.id.edit_search);
		editText_search.setOnKeyListener(onKeySearch);
		editText_search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An empty box shows the tag suggestions on touch. Returning false lets the
				// EditText still take focus and place the cursor.
				if (event.getAction() == MotionEvent.ACTION_UP && "".equals(editText_search.getText().toString())) {
					list_tag.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		search.setOnClickListener(searchListener);

		// The footer is the list's last row, which is why onItemClick ignores the last position.
		View bottom = list.getBottomView();
		list.addFooterView(bottom);
		account = (Button) bottom.findViewById(R.id.account);
		account.setVisibility(View.GONE);
		info = (TextView) findViewById(R.id.info);
		list.setVisibility(View.INVISIBLE);
		
		list_tag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// tags is filled by tagHandler, and its positions match the rows of the tag
				// adapter.
				key = tags.get(position);
				editText_search.setText(key);
				page = 1;
				total = 0;
				isEnd = false;
				Util.hidekeyboard();
				list_tag.setVisibility(View.GONE);
				adapter.clear();
				adapter.notifyDataSetChanged();
				// Calls SearchManager directly instead of sendRequest, so the hasClick and
				// isPulled guards are skipped for a tag search.
				SearchManager.getInstance().getSearchData(key, page);
			}
		});
	}

	private void initData() {
		SearchManager.getInstance().registerHandler(handler);
		adapter = new BookItemAdapter(list);
		refreshAdapter = adapter;

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.activityForToastShow = this;
		((HomeActivity) getParent()).setProductTitleVisible(false);
		// The parent's setting and shelf buttons show only while the detail panel is hidden;
		// getParent must be a HomeActivity or the cast fails.
		if (detail.getVisibility() == View.INVISIBLE) {
			((HomeActivity) getParent()).setSettingVisible(true);
			((HomeActivity) getParent()).setShelfVisible(true);
		} else {
			((HomeActivity) getParent()).setSettingVisible(false);
			((HomeActivity) getParent()).setShelfVisible(false);
		}
		LogicFace.detailActivity = this;
		initHolder();
		
		int color = this.getResources().getColor(R.color.list_bg);
		FusionCode.title_img.setBackgroundColor(color);
		
		if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
			DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
		} else {
			if(!hasGetDetailAd){
				AdvManager.getInstance().getDetailAdData(detailAdHandler);
			}
			showOrHideAd(SystemInitManager.getInstance().getSwictNode().bookInfoAdSwitch);
			// An empty result list brings back the tag suggestions when the screen returns.
			if(adapter!= null && adapter.getCount() <= 0){
				list_tag.setVisibility(View.VISIBLE);
			}
			// The flag is cleared before the request goes out, so repeated resumes don't send
			// duplicate tag requests.
			if(getTagFailed){
				getTagFailed = false;
				SearchRecommendRequest request = new SearchRecommendRequest();
				request.setHandler(tagHandler);
				request.getJSONResponse();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Util.hidekeyboard();
		// Ignores taps while a detail is opening, and taps on the footer row: with 10 books plus
		// the footer, getCount is 11 and position 10 is ignored.
		if (item_clicked || position >= parent.getCount() - 1)
			return;
		((HomeActivity) getParent()).setSettingVisible(false);
		((HomeActivity) getParent()).setShelfVisible(false);
		item_clicked = true;
		lay_index = lay_index + 1;
		BookListItem item = (BookListItem) adapter.getItem(position);
		initHolderData(item);
		// 获取图书详细信息
		BookInfoManager.getInstance().getDetail(item.book_id);
		// dohit
		DoHitRequest req = new DoHitRequest();
		// han overrides nothing, so the hit response is received but not handled.
		req.setHandler(han);
		req.getJSONResponse(item.book_id);
		// 获取图书购买数据
		BuyRecordManager.getInstance().getStatus(item.book_id);
		// 获取相关推荐图书
		RelativeBookManager.getInstance().getInfo(item.book_id);
		// Swaps the search view for the detail panel, which onResume checks to decide which parent
		// buttons to show.
		all.setVisibility(View.INVISIBLE);
		detail.setVisibility(View.VISIBLE);
	}

	/**
	 * 输入框监听事件（点击输入法搜索按钮 or back按钮时）
	 */
	View.OnKeyListener onKeySearch = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key release of Enter starts a search, so one press doesn't run it twice.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
				if (hasClick == false) {
					Util.hidekeyboard();
					hasClick = true;
					isEnd = false;
					page = 1;
					total = 0;
					info.setText(R.string.list_update_down);
					key = editText_search.getText().toString().trim();
					// An empty keyword sends no request, so hasClick is reset here, because
					// handler won't reset it.
					if ("".equals(key)) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						hasClick = false;
						isEnd = true;
						list_tag.setVisibility(View.VISIBLE);
						list.setVisibility(View.INVISIBLE);

					} else {
						list_tag.setVisibility(View.GONE);
						adapter.clear();
						adapter.notifyDataSetChanged();
						sendRequest(false);
					}
					// Consumes Enter only when a search was handled; if a search is already
					// pending, the event falls through and returns false.
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				Util.hidekeyboard();
			} else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
				if ("".equals(editText_search.getText().toString())) {
					list_tag.setVisibility(View.VISIBLE);
					list.setVisibility(View.INVISIBLE);
					adapter.clear();
					adapter.notifyDataSetChanged();
				}
			}
			return false;
		}

	};

	/**
	 * 搜索监听事件（点击搜索按钮）
	 */
	View.OnClickListener searchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (hasClick == false) {
				Util.hidekeyboard();
				hasClick = true;
				isEnd = false;
				page = 1;
				total = 0;
				info.setText(R.string.list_update_down);
				key = editText_search.getText().toString().trim();
				if ("".equals(key)) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					isEnd = true;
					hasClick = false;
					list_tag.setVisibility(View.VISIBLE);
					list.setVisibility(View.INVISIBLE);
				} else {
					list_tag.setVisibility(View.GONE);
					adapter.clear();
					adapter.notifyDataSetChanged();
					sendRequest(false);
				}
			}
		}
	};

	public View getContent() {
		return all;
	}

	private Handler han = new Handler();

	/**
	 * Receives SearchManager replies keyed by msg.what: 300 carries a page of results, 500 and 520
	 * are shown as a timeout, and 529 only undoes the page.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			final Object object = msg.obj;
			isPulled = false;
			switch (what) {
			case 300:
				hasClick = false;
				ArrayList<BookListItem> data = SearchManager.getInstance().parseList(object);
				if (null != data) {
					// total is set only from the first successful reply of a search; zero results
					// hides the list and shows a toast.
					if (total == 0) {
						total = SearchManager.getInstance().getNum();
						if (total == 0) {
							list.setVisibility(View.INVISIBLE);
							ToastUtil.showShotToast(R.string.result_null);
						} else {
							list.setVisibility(View.VISIBLE);
						}
					}
					// The first page replaces the adapter's list, and later pages are appended to
					// it.
					if (adapter.getCount() == 0) {
						adapter.setList(data);
					} else {
						adapter.add(data);
					}
					list.resetState();
					adapter.notifyDataSetChanged();
					// Treats each page as 10 items: with total 25, page 3 gives 30 >= 25, so isEnd
					// is set.
					if (page * 10 >= total) {
						isEnd = true;
					}
				} else {
					// A reply that can't be parsed rolls page back so the same page can be asked
					// for again.
					if (page > 1) {
						--page;
					}
					list.resetState();
				}
				SearchManager.getInstance().closeProgressDialog();
				break;
			case 500:
			case 520:
				hasClick = false;
				if (page > 1) {
					--page;
				}
				list.resetState();
				SearchManager.getInstance().closeProgressDialog();
				// The timeout toast shows only if this screen was the one most recently recorded
				// by onResume.
				if(LogicFace.activityForToastShow instanceof SearchActivity){
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				break;
			// Unlike the error codes above, 529 neither closes the progress dialog nor shows a
			// toast.
			case 529:
				hasClick = false;
				if (page > 1) {
					--page;
				}
				list.resetState();
				break;
			}
		}
	};
	
	/**
	 * Tag texts in list_tag order; this stays null until the first successful tag response.
	 */
	List<String> tags;
	private Handler tagHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			final Object object = msg.obj;
			switch (what) {
			case 300:
				JSONObject json = (JSONObject) object;
				try {
					if (json.has("result")) {
						String result = json.getString("result");
						if(result.equals("1000")){
							if (json.has("data")) {
								String data = json.getString("data");
								// The tag payload is DES-encrypted and must be decrypted before it
								// can be parsed as a JSON array of objects with optional tag and
								// url fields.
								data = DES.decryptDES(data, MyEncode.a1());
								JSONArray arr = new JSONArray(data);
								int length = arr.length();
								tags = new ArrayList<String>();
								for(int i = 0;i < length;i ++){
									JSONObject jsonobj = arr.getJSONObject(i);
									SearchTagItem item = new SearchTagItem();
									if(jsonobj.has("tag")){
										item.tag = jsonobj.getString("tag");
									}
									if(jsonobj.has("url")){
										item.url = jsonobj.getString("url");
									}
									
									tag_data.add(item);
									tags.add(item.tag);
								}
								ArrayAdapter<String> adapter_tag = new ArrayAdapter<String>(SearchActivity.this, R.layout.tag_item, tags);
								list_tag.setAdapter(adapter_tag);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A result code other than 1000, or a parse error, still counts as done, so tags
				// are not requested again.
				getTagFailed = false;
				break;
			case 500:
			case 520:
				getTagFailed = true;
				break;
			}
		}
	};

	@Override
	public void sendRequest(boolean isFreeSort) {
		// A page request is refused if one is already pending, or if no search is starting and no
		// first page has set total.
		if ((!hasClick && total <= 0) || isPulled) {
			list.resetState();
			return;
		}
		// Stays set until handler receives the next message.
		isPulled = true;
		SearchManager.getInstance().getSearchData(key, page);
	}

	@Override
	public void addPage(boolean isFreeSort) {
		// page does not move past a request that is still pending.
		if (!isPulled) {
			page++;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the singleton SearchManager's state before the activity is torn down.
		SearchManager.getInstance().clear();
		super.onDestroy();
	}
}
