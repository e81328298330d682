/*
 * Drives the recommendation page. It shows a paged book list whose header is an auto-rotating ad
 * gallery with dot indicators, plus a detail panel that replaces the list when a book or book ad
 * is tapped. Most data arrives asynchronously: manager singletons answer through the Handler
 * fields, where code 300 means a successful reply. The main loading runs once through
 * secondRequest, which calls initData before the first list request. It can be triggered from
 * onResume or from outside through LogicFace.secondRequestHandler. Startup also checks for a newer
 * version, fetches announcements, logs in automatically and loads a notify URL.
 */
package com.milelio.ebook.ui.activity.store;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.announce.AnnounceManager;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.BookInfoManager;
import com.milelio.ebook.logic.bookstore.BuyRecordManager;
import com.milelio.ebook.logic.bookstore.LoginManager;
import com.milelio.ebook.logic.bookstore.RecommendManager;
import com.milelio.ebook.logic.bookstore.RelativeBookManager;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.bookstore.VersionManager;
import com.milelio.ebook.logic.model.announce.AnnounceItem;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.logic.model.store.AdItem;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.model.store.VersionInfo;
import com.milelio.ebook.logic.report.ReportManager;
import com.milelio.ebook.service.json.GetNotifyRequest;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.adapter.BookItemAdapter;
import com.milelio.ebook.ui.adapter.GalleryAdapter;
import com.milelio.ebook.ui.myview.IpListView;
import com.milelio.ebook.util.DES;
import com.milelio.ebook.util.DialogUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RecommActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private IpListView list;
	private BookItemAdapter adapter;
	/**
	 * Page number of the last requested list page; it starts at 1 and is rolled back when a
	 * request fails.
	 */
	private int page = 1;
	/**
	 * Total book count reported by the server; it is read once, from the first successful reply.
	 */
	private int total;
	/**
	 * Latch that makes secondRequest run only once.
	 */
	private boolean isSended;
	/**
	 * True while a list page request is in flight; it blocks further requests and page increments
	 * until any reply arrives.
	 */
	private boolean isPulled;

	/**
	 * Set when the first page fails, so the next onResume retries page 1.
	 */
	private boolean isFirstRequestFailed;

	private Gallery gallery;
	private GalleryAdapter ad_adapter;
	private ViewGroup points;
	private View ad_view;
	private Animation hide;
	private Animation show;

	private TextView info;
	private Handler han = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		initView();
		// Lets other code trigger the deferred first load by sending what 0 to requestHandler.
		LogicFace.getInstance().secondRequestHandler = requestHandler;
		//版本检测
		VersionManager.getInstance().registerHandler(versionHander);
		VersionManager.getInstance().getVersion();
		//获取公告信息
		AnnounceManager.getInstance().getAnnounce(announceHandler);
    }

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.detailActivity = this;
		LogicFace.activityForToastShow = this;
		initHolder();
		((HomeActivity) getParent()).setProductTitleVisible(false);
		// The host buttons and the title color follow the detail panel, so resuming with a book
		// detail open keeps the host buttons hidden.
		if(detail.getVisibility()==View.INVISIBLE){
			((HomeActivity) getParent()).setSettingVisible(true);
			((HomeActivity) getParent()).setShelfVisible(true);
			int color = getResources().getColor(R.color.account_title_bg);
			FusionCode.title_img.setBackgroundColor(color);
		}else{
			((HomeActivity) getParent()).setSettingVisible(false);
			((HomeActivity) getParent()).setShelfVisible(false);
		}

		// 注册广告数据回调
		AdvManager.getInstance().registerHandler(AdvHandler);
		RecommendManager.getInstance().registerHandler(handler);
		
		if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
			DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
		}else{
			//详情页广告
			if(!hasGetDetailAd){
				// The detail ad is requested only until the inherited hasGetDetailAd flag is set.
				AdvManager.getInstance().getDetailAdData(detailAdHandler);
			}
			//详情页广告开关
			showOrHideAd(SystemInitManager.getInstance().getSwictNode().bookInfoAdSwitch);
			//自动登录
			if (LogicFace.user_info != null&&!FusionCode.hasLogin) {
				LoginManager.getInstance().registerHandler(loginHandler);
				// Source 0 logs in with stored name and password; any other source passes the
				// whole stored user record.
				if (LogicFace.user_info.from == 0) {
					LoginManager.getInstance().login(
							LogicFace.user_info.name,
							LogicFace.user_info.pwd);
				} else {
					LoginManager.getInstance().login(LogicFace.user_info);
				}
			}
			// This does nothing after the first successful call, or before
			// LogicFace.isBookCityClicked is set.
			secondRequest();
			// The handler set page to 0 after the failure, so it is reset to 1 before the retry.
			if(isFirstRequestFailed){
				page=1;
				sendRequest(false);
				isFirstRequestFailed=false;
			}
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		list = (IpListView) findViewById(R.id.list_recommend);
		detail = (RelativeLayout) findViewById(R.id.detail);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		// The header and footer shift list positions: position 0 is the header, so adapter items
		// start at position 1.
		View headView = getLayoutInflater().inflate(R.layout.home_head, null);
		View footView = list.getBottomView();

		gallery = (Gallery) headView.findViewById(R.id.gallery);
		
		// The gallery size is fixed 500 ms later, on the main thread, through layoutHandler.
		layoutHandler.sendEmptyMessageDelayed(0,500);
		points = (ViewGroup) headView.findViewById(R.id.point);
		account = (Button) footView.findViewById(R.id.account);
		account.setOnClickListener(accountListener);
		list.addHeaderView(headView);
		list.addFooterView(footView);

		info = (TextView) findViewById(R.id.info);
		info.setVisibility(View.VISIBLE);
		// The activity itself receives scroll events, so it must implement the list scroll
		// listener through BaseActivity.
		list.setOnScrollListener(this);
	}
	
	private Handler layoutHandler=new Handler(){
		public void handleMessage(Message msg) {
			setGalleryLayout();
		};
	};
	
	public void setGalleryLayout(){
		LinearLayout.LayoutParams headLayoutParams = (LinearLayout.LayoutParams) gallery.getLayoutParams();
		// Height is 0.7083333333333334 of half the screen width; for a 720 px wide screen, 360 ×
		// 0.7083… gives 255 px.
		headLayoutParams.height =  (int)(0.7083333333333334*(LogicFace.screenWidth/2));
		headLayoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
		gallery.setLayoutParams(headLayoutParams);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		hide = AnimationUtils.loadAnimation(this, R.anim.hide);
		show = AnimationUtils.loadAnimation(this, R.anim.show);
		// 列表数据
		adapter = new BookItemAdapter(list);
		ad_adapter = new GalleryAdapter();
		// Exposes the same adapter through the inherited refreshAdapter field.
		refreshAdapter=adapter;
		list.setAdapter(adapter); // 列表适配器
		list.setOnItemClickListener(this); // 列表点击监听
		gallery.setOnItemSelectedListener(selectListener); // 广告滚动监听
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A click does nothing without a network connection; with one, it is always
				// reported before the action runs.
				if (Util.isNetworkAvailable(RecommActivity.this)) {
					AdReportItem temp=new AdReportItem();
					temp.user_id=FusionCode.use_id;
					temp.ads_id=LogicFace.getInstance().recom_ad_id;
					temp.ip=Util.getLocalIpAddress();
					temp.ts=System.currentTimeMillis()+"";
					temp.isRecomApp=false;
					ReportManager.getInstance().sendAdReport(temp,
							reportHandler);
					// The action comes from LogicFace.ad_Type, LogicFace.detail_id and
					// LogicFace.ad_url, not from the clicked position. A type other than 1, 2 or 3
					// only sends the report.
					switch (LogicFace.ad_Type) {
					case 1:// 商品广告
						BookListItem item = new BookListItem();
						item.book_id = LogicFace.detail_id;
						showBookDetail(item);
						break;
					case 2:// 打开网页广告
						Util.startBrowser(LogicFace.currentActivity,
								LogicFace.ad_url);
						break;
					case 3:// 排行榜广告
						FusionCode.tabHost.setCurrentTabByTag("tab3");
						break;
					}
				}
			}
		});
		gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the gallery pauses auto-rotation (timer message 2); it resumes 8 s
				// later.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					timerHandler.sendEmptyMessage(2);
				}
				// Returning false leaves the touch to the gallery, so swiping and clicking still
				// work.
				return false;
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (!item_clicked) {
			// Position 0 is the header gallery, so taps on it are ignored and other positions are
			// shifted down by one.
			if (position != 0) {
				// Latch against double taps; backView clears it when the detail panel is closed.
				item_clicked=true;
				BookListItem item = (BookListItem) adapter
						.getItem(position - 1);
				showBookDetail(item);
			}
		}
	}

	/**
	 * Opens the detail panel for a book. It raises the inherited depth counter, fills the holder
	 * from the list item, then starts four independent requests: details, hit count, purchase
	 * status and related books. Only item.book_id is needed when the item is built from an ad.
	 */
	private void showBookDetail(BookListItem item) {
		// 设置顶部的设置和购物车按钮显示
		lay_index++;
		((HomeActivity) getParent()).setSettingVisible(false);
		((HomeActivity) getParent()).setShelfVisible(false);
		initHolderData(item);
		// 获取详情数据
		BookInfoManager.getInstance().getDetail(item.book_id);
		// 统计点击数
		DoHitRequest req = new DoHitRequest();
		req.setHandler(han); // 设置回调
		req.getJSONResponse(item.book_id);
		// 获取购买状态
		BuyRecordManager.getInstance().getStatus(item.book_id);
		// 获取相关电子书信息
		RelativeBookManager.getInstance().getInfo(item.book_id);
		list.setVisibility(View.INVISIBLE);
		detail.setVisibility(View.VISIBLE);
		
		int color = getResources().getColor(R.color.list_bg);
		FusionCode.title_img.setBackgroundColor(color);
	}

	public View getContent() {
		return list;
	}

	@Override
	public void sendRequest(boolean isFreeSort) {
		// At most one page request is in flight, and none is sent offline; isFreeSort is not read
		// here.
		if(Util.isNetworkAvailable(LogicFace.currentActivity) && !isPulled) {
			 isPulled = true;
			RecommendManager.getInstance().getRecommendData(page);
		}
	}

	/**
	 * 方法描述：添加更多书本时，改变页码
	 */
	@Override
	public void addPage(boolean isFreeSort) {
		// The page advances only when no request is pending, so repeated scroll triggers cannot
		// skip pages.
		if(!isPulled) {
			page++;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			Object obj = msg.obj;
			// Any reply, success or failure, unlocks the next request.
			isPulled = false;
			switch (state) {
			case 300:
				ArrayList<BookListItem> data = RecommendManager.getInstance().parseRecommList(obj);
				if(data!=null) {
					// The total is read only once, so later pages do not overwrite it; a total of
					// 0 hides the info text and shows an empty-result toast.
					if(total==0){
						total = RecommendManager.getInstance().getNum();
						if(total==0){
							info.setVisibility(View.INVISIBLE);
							ToastUtil.showShotToast(R.string.result_null);
						}
					}
					// The first batch replaces the adapter list and later batches are appended.
					if(adapter.getCount()==0){
						adapter.setList(data);
					}else{
						adapter.add(data);
					}
					
					list.resetState();
					adapter.notifyDataSetChanged();
					// Pages hold 10 items: with a total of 25, page 3 gives 30 ≥ 25, so the end is
					// reached.
					if (page * 10 >= total) {
						isEnd = true;
					}
				}else{
					// A null parse result undoes the page increment, so the same page is requested
					// again; page 1 stays as it is.
					if(page>1){
						page--;
					}
					list.resetState();
				}
				
				if(page==1){
					isFirstRequestFailed=false;
				}
				RecommendManager.getInstance().closeProgressDialog();
				break;
			// Timeout and error codes roll the page back. On page 1 the page drops to 0 and a
			// retry is flagged, and onResume resets the page to 1.
			case 500:
			case 520:
				if(page>1){
					page--;
				}else if(page==1){
					isFirstRequestFailed=true;
					page=0;
				}
				list.resetState();
				RecommendManager.getInstance().closeProgressDialog();
				// The toast shows only while this activity is the one registered for toasts.
				if(LogicFace.activityForToastShow instanceof RecommActivity){
					ToastUtil.showShotToast(R.string.connect_timeout);
				}
				
				break;
			// Same rollback as the error codes, without closing the progress dialog and without a
			// toast.
			case 529:
				if(page>1){
					page--;
				}else if(page==1){
					isFirstRequestFailed=true;
					page=0;
				}
				list.resetState();
				break;
			}
		};
	};

	/**
	 * On success it builds one dot per ad and starts the carousel; code 301 only refreshes the
	 * gallery adapter.
	 */
	private Handler AdvHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			Object obj = msg.obj;
			switch (state) {
			case 300:
				ArrayList<AdItem> list = AdvManager.getInstance().parseList(
						obj);
				if (list != null) {
					// 添加圆点
					int len = list.size();
					// An empty ad list leaves the dots hidden and the timer never starts, so
					// selectListener never divides by a size of 0.
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							if (i == 0) {
								ImageView img = new ImageView(
										RecommActivity.this);
								img.setImageResource(R.drawable.dot_focus);
								// Each dot is 10 × 10 px with 5 px margins; the first one starts
								// focused.
								points.addView(img, 10, 10);
								LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) img
										.getLayoutParams();
								paramss.leftMargin = 5;
								paramss.rightMargin = 5;
							} else {
								ImageView img = new ImageView(
										RecommActivity.this);
								img.setImageResource(R.drawable.dot_unfocus);
								points.addView(img, 10,
										10);
								LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) img
										.getLayoutParams();
								paramss.leftMargin = 5;
								paramss.rightMargin = 5;
							}
						}
						points.setVisibility(View.VISIBLE);
						ad_adapter.setList(list);
						gallery.setAdapter(ad_adapter);
						// Starting at position 100 leaves room to scroll backwards; selectListener
						// maps positions onto ads with a modulo.
						gallery.setSelection(100);
						// Message 3 starts auto-rotation with its first step after 5 s.
						timerHandler.sendEmptyMessage(3);
					}

				}
				break;
			case 301:
				if (ad_adapter != null) {
					ad_adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};

	AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {

			ad_view = gallery.getSelectedView();
			if (ad_view != null) {
				ad_view.clearAnimation();
				ad_view.startAnimation(show);
				show.setAnimationListener(new Animation.AnimationListener() {
					 
		             @Override
		             public void onAnimationStart(Animation animation) {
		            	 ad_view.setVisibility(View.VISIBLE);
		             }
		             @Override
		             public void onAnimationRepeat(Animation animation) {
		             }
		             @Override
		             public void onAnimationEnd(Animation animation) {
		             }
				});
			}

			int selectItem = position;
			if (selectItem < 0) {
				selectItem = selectItem + ad_adapter.getSize();
			}
			// For example, with 5 ads, position 103 maps to dot 3 and position 100 to dot 0; a
			// negative position is first raised by one size.
			selectItem = selectItem % ad_adapter.getSize(); // 循环时取模

			int len = ad_adapter.getSize();
			for (int i = 0; i < len; i++) {
				ImageView temp_img = (ImageView) points.getChildAt(i);
				if (i == selectItem) {
					temp_img.setImageResource(R.drawable.dot_focus);
				} else {
					temp_img.setImageResource(R.drawable.dot_unfocus);
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * True while a touch has paused auto-rotation.
	 */
	private boolean needStop = false;
	/**
	 * Auto-rotation state machine. Message 1 fades out the current ad, advances by one at the end
	 * of the animation and schedules the next step after 5 s. Message 2 pauses. Message 3 resumes.
	 */
	private Handler timerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			switch (state) {
			case 1:
				// While paused, message 1 is dropped; this breaks the 5 s chain until message 3
				// restarts it.
				if (!needStop) {
					ad_view = gallery.getSelectedView();
					if (ad_view != null) {
						ad_view.clearAnimation();
						ad_view.startAnimation(hide);
						hide.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								ad_view.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								gallery.setSelection(gallery.getSelectedItemPosition()+1);
								sendEmptyMessageDelayed(1, 5000);
							}
						});
					}
				}
				break;
			case 2:
				// A second touch during a pause is ignored, so only one resume is scheduled.
				if (!needStop) {// 停掉自动播放
					needStop = true;
					this.sendEmptyMessageDelayed(3, 8000);
				}
				break;
			case 3: // 继续自动播放
				needStop = false;
				this.sendEmptyMessageDelayed(1, 5000);
				break;
			}
		}
	};
	
	/**
	 * Runs the deferred first load once: it creates the adapters, then requests ads, the notify
	 * URL and page 1. isSended is set last, so the call is skipped until
	 * LogicFace.isBookCityClicked is true.
	 */
	public void secondRequest() {
		if (!isSended && LogicFace.isBookCityClicked) {
			initData();
			// 获取广告信息
			AdvManager.getInstance().getData();
			// 获取服务器后台地址URL
			GetNotifyRequest urlReq = new GetNotifyRequest();
			urlReq.setHandler(urlHander); // 设置回调
			urlReq.getJSONResponse();
			
		
			sendRequest(false);
			isSended = true;
		}
	}

	private Handler requestHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
			case 0:		
				secondRequest();
				break;
			}
		};
	};

	/**
	 * 更新版本信息回调
	 */
	public Handler versionHander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			Object obj = msg.obj;
			switch (state) {
			case 300:
				// 解析版本信息
				VersionInfo vi = VersionManager.getInstance()
						.doVersion(obj);
				if (vi != null && vi.version != null) {
					// Both version strings are turned into integers by Util.getVersion and
					// compared as numbers.
					int vs = Util.getVersion(vi.version);
					int now = Util.getVersion(FusionCode.version);
					// 服务器版本是否比当前版本新
					if (vs > now) {
						// A force value of "1" makes the update dialog mandatory; any other value
						// makes it optional.
						if (vi.force.equals("1")) {
							DialogUtil.confirmUpdate(LogicFace.currentActivity,
									"",vi.url, true);
						} else {
							DialogUtil.confirmUpdate(LogicFace.currentActivity,
									"",vi.url, false);
						}
					}
				}
				break;
			}
		};
	};

	public Handler urlHander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			Object obj = msg.obj;
			switch (state) {
			case 300:
				JSONObject json = (JSONObject) obj;
				if (json.has("result")) {
					try {
						String result = json.getString("result");
						// The URL is read only when the result is "1000". The data is decrypted
						// with the DES key from MyEncode.a1() and parsed as JSON.
						if (result.trim().equals("1000")) {
							if (json.has("data")) {
								String data = json.getString("data");
								data = DES.decryptDES(data, MyEncode.a1());
								JSONObject object = new JSONObject(data);
								if (object != null && object.has("url")) {
									String url = object.getString("url");
									// Only values starting with "http" replace
									// FusionCode.NOTIFY_URL; on a parse or decrypt failure the
									// exception is printed and the old URL kept.
									if (url.startsWith("http")) {
										FusionCode.NOTIFY_URL = url;
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		};
	};
	public Handler reportHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			Object obj = msg.obj;
			switch (state) {
			case 300:
				boolean isSucess = ReportManager.getInstance().parseAdReport(
						obj);
				// Stored ad reports are deleted only after the server confirms this one.
				if (isSucess) {
						ReportManager.getInstance().deleteAdReport(false);
				}
				break;
			}
		};
	};
	public Handler announceHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int state = msg.what;
			Object obj = msg.obj;
			switch (state) {
			case 300:
				List<AnnounceItem> list=AnnounceManager.getInstance().parseAnnounce(obj);
				// Announcements are always saved when present; the dialog shows only when the
				// notice switch is on.
				if(list.size()>0){
					AnnounceManager.getInstance().saveData(list);
					if(SystemInitManager.getInstance().getSwictNode().noticeVisible){
						DialogUtil.showNoticeConfirm(RecommActivity.this,list);
					}
				}
				break;
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		RecommendManager.getInstance().clear();
		// Removes pending rotation messages so no animation or selection runs on a destroyed
		// activity.
		timerHandler.removeCallbacksAndMessages(null);
		// The shared references are cleared only if they still point here, so a newer activity's
		// registration is kept.
		if (LogicFace.detailActivity == this) {
			LogicFace.detailActivity = null;
		}
		if (LogicFace.activityForToastShow == this) {
			LogicFace.activityForToastShow = null;
		}
		super.onDestroy();
	}
}
