/*
 * Shows the store detail page for one book, whose id, name and price arrive as intent extras, and
 * drives buying, trial reading, comments, related books and an ad banner from it. onCreate
 * registers Handlers with the shared store managers and then sends the detail, purchase-status and
 * related-book requests. Each reply comes back as a Message whose what code picks the branch, and
 * the handlers fill the views and set the flags isFree, hasBuy and hasClick. Buying and opening
 * the book go through buyBook and goToShelf; trial reading goes through tryListener and
 * tryHandler, using the static LogicFace.isTryingBook and isReadingBook flags. Tapping a related
 * book clears the page with clearHolderData and replays the same requests for the new id, so one
 * activity instance can show several books in turn.
 */
package com.milelio.ebook.ui.activity.store.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.adview.AdViewLayout;
import com.baidu.mobstat.StatService;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.BookInfoManager;
import com.milelio.ebook.logic.bookstore.BuyManager;
import com.milelio.ebook.logic.bookstore.BuyRecordManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.RelativeBookManager;
import com.milelio.ebook.logic.download.TryBookLogic;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.store.BookInfo;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.logic.model.store.DetailAdItem;
import com.milelio.ebook.logic.model.store.RelativeBookItem;
import com.milelio.ebook.logic.model.store.RelativeItem;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.util.DES;
import com.milelio.ebook.util.DialogUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

public class ProductDetailActivity extends Activity {
	private LayoutInflater inflator;
	public TextView leibie;//图书类别
	public TextView size_info;//内容大小，字数
	public RelativeLayout scr_view;
	public TextView book_name;//书名
	public TextView author;//作者
	public TextView time;//出版时间
	public TextView publisher;//出版社
	public ImageView icon;//图书封面图片
	public TextView money;//金额
	public Button buy;//购买
	public Button fav;//收藏
	public Button shidu;//本地试读
	public TextView des;//图书简介
	public TextView pinlun;//评论
	public RatingBar star;//评分
	public LinearLayout other_buy;//喜欢买这本书的人还买过
	public LinearLayout author_other;//同类书的其他书籍
	public View to_pinlun;//去评论
	public ScrollView scrollView;
	public LinearLayout ad_lay;//广告的布局
	public RelativeLayout authorbook_lay;//同类书的其他书籍
	public RelativeLayout buybook_lay;//喜欢买这本书的人还买过
	public TextView buy_lab;//标签
	public TextView author_lab;//标签
	
	private String book_id;
	private String book_name_info;//书名
	private String price;//图书价格
	/**
	 * Set when the activity is recreated from saved state; the lifecycle callbacks then skip their
	 * work, because onCreate finished the activity without building the views.
	 */
	private boolean isKilled=false;
	
	/**
	 * Set by buyFromTryHandler and consumed in onResume, so a purchase asked for while another
	 * screen is in front runs once this page is visible again.
	 */
	private boolean buyBook=false;
	/**
	 * True when the current book costs nothing. It is first taken from the intent price and then
	 * overwritten from info.ecoin when the detail reply arrives.
	 */
	private boolean isFree;
	/**
	 * Whether the user owns the current book, taken from the purchase-status reply or, as a
	 * fallback, from the local shelf list. It turns the buy button into a read button and allows
	 * comments to be sent.
	 */
	private boolean hasBuy;
	/**
	 * Guard against double taps, shared by the buy, favorite and related-book listeners. The reply
	 * handlers that end an action clear it, as do the early exits in buyBook.
	 */
	private boolean hasClick;
	
	/**
	 * Comment count and star rating of the current book, copied from the detail reply and passed
	 * to CommentActivity; clearHolderData resets them.
	 */
	protected String comments="";
	protected String stars="0";
	
	public BookInfo info;
	protected AdView adView;
	/**
	 * Last related-books reply; the related-book click listeners index into its lists with the
	 * position stored in each row's tag.
	 */
	private RelativeBookItem rbi_data;
	/**
	 * Plain Handler with no handleMessage override, passed to each hit request.
	 */
	private Handler han=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);
		// A non-null bundle means the system recreated this activity. It is finished at once
		// instead of being rebuilt, and isKilled keeps the other callbacks from touching fields
		// that were never set.
		if(savedInstanceState!=null)
		{
			isKilled=true;
			this.finish();
		}else
		{
			inflator = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			LogicFace.currentActivity=this;
			book_id=getIntent().getStringExtra("id");
			book_name_info=getIntent().getStringExtra("name");
			price=getIntent().getStringExtra("price");
			// initView must come first: it reads price and finds the views that initData attaches
			// listeners to.
			initView();
			initData();
			// Handlers are registered before the requests go out, so each reply finds its handler.
			BookInfoManager.getInstance().registerHandler(infoHandler);
			BuyRecordManager.getInstance().registerHandler(buyRecordHandler);
			RelativeBookManager.getInstance().registerHandler(relativeHandler);
			BuyManager.getInstance().registerHandler(buyHandler);
			BookInfoManager.getInstance().getDetail(book_id);
			// Sends a hit for this book; its reply goes to han and is not used.
			DoHitRequest req = new DoHitRequest();
			req.setHandler(han);
			req.getJSONResponse(book_id);
			BuyRecordManager.getInstance().getStatus(book_id);
			RelativeBookManager.getInstance().getInfo(book_id);
			AdvManager.getInstance().getDetailAdData(detailAdHandler);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isKilled)
		{
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!isKilled)
		{
			StatService.onResume(this);
			// Runs a purchase deferred by buyFromTryHandler, then clears the flag so it runs only
			// once.
			if(buyBook)
			{
				buyBook();
				buyBook=false;
			}
			LogicFace.activityForToastShow=this;
			LogicFace.currentActivity=this;
			// The managers are shared instances obtained through getInstance. The handlers are
			// registered again on each resume, together with the LogicFace references, so that
			// after another screen has been in front they point back at this page.
			BookInfoManager.getInstance().registerHandler(infoHandler);
			RelativeBookManager.getInstance().registerHandler(relativeHandler);
			BuyRecordManager.getInstance().registerHandler(buyRecordHandler);
			BuyManager.getInstance().registerHandler(buyHandler);
			LogicFace.getInstance().buyFromTryHandler=buyFromTryHandler;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(!isKilled)
		{
			StatService.onPause(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(isKilled)
		{
		}
	}
	/**
	 * 初始化组件
	 */
	private void initView() {
		scr_view = (RelativeLayout) this.findViewById(R.id.detail);
		scrollView=(ScrollView)findViewById(R.id.scroll);
		icon = (ImageView)this.findViewById(R.id.cover);
		book_name = (TextView)this.findViewById(R.id.name);
		author = (TextView)this.findViewById(R.id.author);
		time = (TextView)this.findViewById(R.id.time);
		publisher = (TextView) this.findViewById(R.id.publish);
		leibie = (TextView) this.findViewById(R.id.leibie);
		size_info = (TextView) this.findViewById(R.id.size);
		money = (TextView)this.findViewById(R.id.money);
		buy= (Button)this.findViewById(R.id.buy);
		shidu = (Button) this.findViewById(R.id.shidu);
		des = (TextView)this.findViewById(R.id.desc);
		pinlun = (TextView)this.findViewById(R.id.pinlun);
		star = (RatingBar)this.findViewById(R.id.rating);
		to_pinlun = this.findViewById(R.id.go_pinglun);
		other_buy = (LinearLayout)this.findViewById(R.id.hor_listview);
		author_other= (LinearLayout)this.findViewById(R.id.hor_listview_other);
		fav= (Button)this.findViewById(R.id.fav);
		buy_lab= (TextView)this.findViewById(R.id.buy_lab);
		author_lab= (TextView)this.findViewById(R.id.author_lab);
		ad_lay= (LinearLayout)this.findViewById(R.id.adLayout);
		buybook_lay= (RelativeLayout)this.findViewById(R.id.buybook_lay);
		authorbook_lay= (RelativeLayout)this.findViewById(R.id.authorbook_lay);
		// Shows the name from the intent straight away; the detail reply replaces it later.
		book_name.setText(book_name_info);
		// A price of exactly "0" marks the book free and labels the button as read. Any other
		// string, such as "12", labels it as buy. The detail reply later sets the final state from
		// info.ecoin.
		if(price.equals("0"))
		{
			isFree=true;
			buy.setText(R.string.detail_read);
		}else
		{
			isFree=false;
			buy.setText(R.string.detail_buy);
		}
		fav.setText(R.string.detail_fav_success);
		money.setText("");
		// The trial button is hidden when the book id is already in the local shelf list.
		if(BookShelfManager.getInstance().myBookId.indexOf(book_id)!=-1)
		{
			shidu.setVisibility(View.INVISIBLE);
		}else
		{
			shidu.setVisibility(View.VISIBLE);
		}
	}
	
	private void initData() {
		buy.setOnClickListener(buyListener);
		shidu.setOnClickListener(tryListener);
		to_pinlun.setOnClickListener(pinlunListener);
	}
	
	/**
	 * Handler given to getDetailAdData. Only what 300 is parsed into an ad item; any other code,
	 * or a null parse, adds no ad view.
	 */
	private Handler detailAdHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				DetailAdItem temp = AdvManager.getInstance().parseBookDetailAd(object);
				if (temp != null) {
					initAdb(temp);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private Handler infoHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			Object object=msg.obj;
			// Any reply clears the tap guard, which lets a related-book tap or a buy tap work
			// again once the new details have loaded.
			hasClick=false;
			switch(what)
			{
			case 300:
				// doInfo parses the payload. A null result hides the buy button, and buyBook does
				// nothing while info is null.
				info=BookInfoManager.getInstance().doInfo(object);
				if(info!=null)
				{
					executeBookImg(info.cover);
					
					buy.setVisibility(View.VISIBLE);
					book_name_info=info.name;
					book_name.setText(info.name);
					author.setText(info.author);
					time.setText(getResources().getString(R.string.detail_time)+Util.getTime(info.press_date));
					publisher.setText(getResources().getString(R.string.detail_pubish)+info.company_name);
					leibie.setText(getResources().getString(R.string.detail_category)+info.category);
					// The size line is hidden when either the size or the word count is the string
					// "0"; null values do not hide it.
					if((info.size!=null&&info.size.equals("0"))||(info.words_count!=null&&info.words_count.equals("0")))
						size_info.setVisibility(View.INVISIBLE);
					else 
					{
						size_info.setVisibility(View.VISIBLE);
						size_info.setText(getResources().getString(R.string.detail_size)+info.size+"\t"+
								getResources().getString(R.string.detail_count)+info.words_count);
					}
					// ecoin decides the price display. For example, ecoin "0" shows
					// FusionCode.FREE and sets isFree, while ecoin "15" shows "15" followed by
					// FusionCode.MONEY_UNIT and clears isFree.
					if(info.ecoin.equals("0"))
					{
						money.setText(FusionCode.FREE);
						isFree=true;
						// Without login, ownership is taken from the local shelf list alone.
						if(!FusionCode.hasLogin&&BookShelfManager.getInstance().myBookId.contains(info.id))
						{
							hasBuy=true;
							buy.setText(R.string.detail_read);
						}
						
					}
					else
					{
						money.setText(info.ecoin+FusionCode.MONEY_UNIT);
						isFree=false;
						// When logged in, the button label is left to buyRecordHandler, which has
						// the server's purchase status.
						if(!FusionCode.hasLogin)
						{
							if(BookShelfManager.getInstance().myBookId.contains(info.id))
							{
								hasBuy=true;
								buy.setText(R.string.detail_read);
							}
							else
							{
								buy.setText(R.string.detail_buy);
							}
						}
					}
					des.setText("　　"+info.intro);
					pinlun.setText(info.comment_count+"条评论");
					// star must be a numeric string, because Float.parseFloat throws on anything
					// else.
					star.setRating(Float.parseFloat(info.star));
					comments=info.comment_count;
					stars=info.star;
				}else
				{
					buy.setVisibility(View.INVISIBLE);
				}
				// When logged in, the progress dialog stays up until buyRecordHandler closes it,
				// so it covers both requests.
				if(!FusionCode.hasLogin)
					BookInfoManager.getInstance().closeProgressDialog();
				break;
			// 500 and 520 are both handled as a failed request. The buy button is hidden, a book
			// whose details already loaded is marked not buyable, and the timeout toast shows only
			// if this page is the one set for toasts.
			case 500:
			case 520:
				buy.setVisibility(View.INVISIBLE);
				if(info!=null)
					info.canBuy=false;
				if(!FusionCode.hasLogin)
					BookInfoManager.getInstance().closeProgressDialog();
				if(LogicFace.activityForToastShow instanceof ProductDetailActivity)
					ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};
	
	private Handler buyRecordHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			Object object=msg.obj;
			switch(what)
			{
			case 300:
				// doStatus gives the server's answer for the current book. When it reports not
				// bought, a paid book still counts as owned if it is on the local shelf, and a
				// free book always gets the read label.
				hasBuy=BuyRecordManager.getInstance().doStatus(object);
				if(hasBuy)
				{
					buy.setText(R.string.detail_read);
				}
				else{
					if(!isFree)
					{
						if(BookShelfManager.getInstance().myBookId.contains(book_id))
						{
							hasBuy=true;
							buy.setText(R.string.detail_read);
						}
						else
							buy.setText(R.string.detail_buy);
					}else
					{
						buy.setText(R.string.detail_read);
					}
				}
				break;
			// On failure, the status is rebuilt from local data alone. A paid book is owned only
			// if it is on the shelf; a free book gets the read label either way and counts as
			// owned only if it is on the shelf.
			case 500:
			case 520:
				hasBuy=false;
				if(!isFree)
				{
					if(BookShelfManager.getInstance().myBookId.contains(book_id))
					{
						hasBuy=true;
						buy.setText(R.string.detail_read);
					}
					else
						buy.setText(R.string.detail_buy);
				}else
				{
					if(BookShelfManager.getInstance().myBookId.contains(book_id))
						hasBuy=true;
					buy.setText(R.string.detail_read);
				}
				if(LogicFace.activityForToastShow instanceof ProductDetailActivity)
					ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			// Closed after every reply, matching the dialog that infoHandler leaves open when
			// logged in.
			BookInfoManager.getInstance().closeProgressDialog();
		}
	};
	/**
	 * Reply to FavoriteManager.addFav. Result "1000" with a data field and result "2861" both
	 * record the book as a favorite locally and set the favorite label; any other result changes
	 * nothing.
	 */
	private Handler favHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			Object object=msg.obj;
			hasClick=false;
			switch(what)
			{
			case 300:
				FavoriteManager.getInstance().closeProgressDialog();
				JSONObject json=(JSONObject)object;
				if(json.has("result"))
				{
					try {
						if(json.getString("result").equals("1000"))
						{
							if(json.has("data"))
							{
								FavoriteManager.getInstance().add(book_id);
								fav.setText(R.string.detail_fav_success);
							}
						}else if(json.getString("result").equals("2861"))
						{
							FavoriteManager.getInstance().add(book_id);
							fav.setText(R.string.detail_fav_success);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 500:
			case 520:
				FavoriteManager.getInstance().closeProgressDialog();
				if(LogicFace.activityForToastShow instanceof ProductDetailActivity)
					ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};
	/**
	 * Acts only when logged in and the book is not yet a favorite. In every other case the tap
	 * guard is released at once, because no reply will come.
	 */
	private View.OnClickListener favListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if(!hasClick)
			{
				hasClick=true;
				if(FusionCode.hasLogin)
				{
					if(!FavoriteManager.getInstance().hasFav(book_id))
					{
						FavoriteManager.getInstance().addFav(book_id, favHandler);
					}else
						hasClick=false;
				}else 
				{
					hasClick=false;
				}
			}
		}
	};
	
	/*
	 * 购买
	 */
	private View.OnClickListener buyListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			// hasClick blocks repeat taps until buyBook or a reply handler clears it.
			if(!hasClick)
			{
				hasClick=true;
				buyBook();
			}
		}
	};
	
	/**
	 * Holds the value returned by fillView after each related-books reply.
	 */
	boolean isOk=false;
	
	private Handler relativeHandler=new Handler(){
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			Object object=msg.obj;
			switch(what)
			{
				case 300:
					// A null parse result leaves the related rows as they are.
					rbi_data=RelativeBookManager.getInstance().doInfo(object);
					if(rbi_data!=null)
						isOk=fillView(rbi_data);
					break;
				case 500:
				case 520:
					if(LogicFace.activityForToastShow instanceof ProductDetailActivity)
						ToastUtil.showShotToast(R.string.connect_timeout);
					break;
			}
		}
	};
	
	/**
	 * 购买
	 */
	private Handler buyFromTryHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Only records the request; the purchase itself runs in onResume, so it happens while
			// this page is in front.
			buyBook=true;
		}
	};
	private Handler buyHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			Object object=msg.obj;
			// Any buy reply releases the tap guard.
			hasClick=false;
			switch(what)
			{
			case 300:
				JSONObject json=(JSONObject)object;
				if(json.has("result"))
				{
					try {
						if(json.getString("result").equals("1000"))
						{
							if(json.has("data"))
							{
								// The data field is DES-decrypted with the key from MyEncode.a1()
								// and parsed as JSON. Its user_id and book_id must equal the
								// logged-in user and the shown book; otherwise break leaves the
								// switch and the book is not opened.
								String data=json.getString("data");
								try {
									data=DES.decryptDES(data, MyEncode.a1());
									JSONObject content=new JSONObject(data);
									if(content!=null)
									{
										String u_id="";
										String b_id="";
										if(content.has("user_id"))
											u_id=content.getString("user_id");
										if(content.has("book_id"))
											b_id=content.getString("book_id");
										if(!u_id.equals(FusionCode.use_id))
											break;
										if(!b_id.equals(book_id))
											break;
									}
								} catch (Exception e) {
									// A failed decrypt or parse also leaves the switch without
									// opening the book; the progress dialog is still closed after
									// the switch.
									e.printStackTrace();
									break;
								}
								// A verified purchase opens or hands over the book, then the trial
								// button visibility follows the updated shelf list.
								goToShelf();
								if(BookShelfManager.getInstance().myBookId.indexOf(info.id)!=-1)
								{
									shidu.setVisibility(View.INVISIBLE);
								}else
								{
									shidu.setVisibility(View.VISIBLE);
								}
							}
						}else if(json.getString("result").equals("2782"))
						{
							// Result 2782 shows the detail_money_less toast and 2780 the
							// detail_hasbuy toast; any other result only closes the dialog.
							ToastUtil.showShotToast(R.string.detail_money_less);
						}else if(json.getString("result").equals("2780"))
						{
							ToastUtil.showShotToast(R.string.detail_hasbuy);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 500:
			case 520:
				if(LogicFace.activityForToastShow instanceof ProductDetailActivity)
					ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			BuyManager.getInstance().closeProgressDialog();
		}
	};
	public void buyBook()
	{
		if(info==null) hasClick=false; // 详情未到：不会有回复
		// A book the server marks as not buyable only shows a warning and frees the tap guard.
		if(info!=null&&!info.canBuy)
		{
			hasClick=false;
			ToastUtil.showShotToast(R.string.detail_buy_warning);
		}
		else if(info!=null)
		{
			// An owned book is opened straight away instead of being bought again.
			if(hasBuy)
			{
				hasClick=false;
				goToShelf();
				if(BookShelfManager.getInstance().myBookId.indexOf(info.id)!=-1)
				{
					shidu.setVisibility(View.INVISIBLE);
				}else
				{
					shidu.setVisibility(View.VISIBLE);
				}
			}else
			{
				// A paid book needs confirmation. The dialog handler's message 0 sends the
				// purchase and message 1 releases the tap guard. A free book is requested at once
				// with no dialog.
				if(!isFree)//需要购买
				{
					Handler handler=new Handler()
					{
						public void handleMessage(Message msg)
						{
							switch(msg.what)
							{
							case 0:
								BuyManager.getInstance().buy(book_id);
								break;
							case 1:
								hasClick=false;
								break;
							}
						}
					};
					// The "##" placeholder in the prompt is replaced by the book name.
					DialogUtil.confirmDialogBuy(
							ProductDetailActivity.this,
							getString(R.string.tip_buy_confirm).replace("##", info.name),
							handler
						);
				}
				else
				{
					BuyManager.getInstance().buy(book_id);
				}
			}
		}
	}
	
	public void goToShelf()
	{
		// Builds the record the shelf uses, with free set to 0 for a free book and 1 for a paid
		// one, and publishes it through LogicFace.tempItem.
		BuyedListItem item=new BuyedListItem();
		item.book_id=info.id;
		item.name=info.name;
		item.author=info.author;
		item.cover=info.cover;
		item.category=info.category;
		item.free=isFree?0:1;
		
		LogicFace.tempItem=item;
		// A book already on the shelf (position other than -1) is opened through the home screen's
		// shelf. Otherwise the page finishes with result 9000, and tempItem stays set after it
		// closes.
		if(BookShelfManager.getInstance().getAddBookPositon(item.book_id)!=-1)
		{
			HomeActivity.bookShelf.readBook(0, item.book_id);
		}else
		{
			setResult(9000);
			ProductDetailActivity.this.finish();
		}
	}
	/**
	 * Receives each stage of a trial download and read. This same handler is passed to
	 * parseBookTry, installTry and loadTriedBook, so their later codes also arrive here.
	 */
	private Handler tryHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			Object object=msg.obj;
			switch(what)
			{
			// 314 opens the reader with from set to 1, the book id and the name, then clears the
			// trying flag and closes the dialog. It needs info, so nothing opens if the details
			// never arrived.
			case 314:
				if(info!=null)
				{
					Intent intent=new Intent();
					intent.putExtra("from", 1);
					intent.putExtra("bookId", info.id);
					intent.putExtra("bookName", info.name);
					intent.setClass(ProductDetailActivity.this, BookActivity.class);
					startActivity(intent);
				}
				LogicFace.isTryingBook=false;
				BookShelfLogic.getInstance().closeProgressDialog();
				break;
			case 313://下载成功，解析图书并读取
				MyBookNode tempbBookNode=(MyBookNode)object;
				BookShelfManager.getInstance().parseBookTry(tempbBookNode,this);
				break;    
			// Codes 309, 520, 340, 338 and 343 end the trial in failure. Both static flags are
			// cleared so a new trial can start, the dialog is closed, and a toast names the kind
			// of failure.
			case 309:
				BookShelfLogic.getInstance().closeProgressDialog();
				LogicFace.isTryingBook=false;
				LogicFace.isReadingBook=false;
				ToastUtil.showShotToast(R.string.tip_download_failed);
				break;
			case 520:
				BookShelfLogic.getInstance().closeProgressDialog();
				LogicFace.isTryingBook=false;
				LogicFace.isReadingBook=false;
				ToastUtil.showShotToast(R.string.tip_download_failed);
				break;
			case 340:
				LogicFace.isTryingBook=false;
				LogicFace.isReadingBook=false;
				BookShelfLogic.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.tip_parse_failed);
				break;
			case 338:
				BookShelfLogic.getInstance().closeProgressDialog();
				LogicFace.isTryingBook=false;
				LogicFace.isReadingBook=false;
				ToastUtil.showShotToast(R.string.zip_error);
				break;
			case 339://图书解析成功，跳转到阅读界面进行阅读
				MyBookNode myBookNode=(MyBookNode)object;
				//添加解析成功图书id
				TryBookLogic.getInstance().addTriedData(myBookNode.bookId);
				// When the trial started from a local copy, isReadingBook is already set and only
				// the flags are cleared here; otherwise the parsed book is loaded next.
				if(LogicFace.isReadingBook)
				{
					LogicFace.isTryingBook=false;
					LogicFace.isReadingBook=false;
				}else
				{
					BookShelfLogic.getInstance().loadTriedBook(this, myBookNode.bookId);
				}
				break;
			// 312 hands the downloaded node to installTry, with this handler for the next stage.
			case 312:
				MyBookNode tempbBookNode1=(MyBookNode)object;
				BookShelfManager.getInstance().installTry(tempbBookNode1,this);
				break;
			case 343:
				LogicFace.isTryingBook=false;
				LogicFace.isReadingBook=false;
				BookShelfLogic.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.book_init_error);
				break;
			}
		}
	};
	private View.OnClickListener tryListener=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Only one trial or read may run at a time across the app, because both flags are
			// static in LogicFace; a tap during one shows the goreading toast.
			if(!LogicFace.isReadingBook&&!LogicFace.isTryingBook)
			{
				// A book tried before is loaded from its local copy on a background thread. If
				// that copy is gone, the trial record is deleted, the global database is closed
				// when it exists, and the book is downloaded again as on a first trial.
				boolean b=TryBookLogic.getInstance().isBookTired(book_id);
				if(b)//是否为本地试读
				{
					LogicFace.isReadingBook=true;
					BookShelfLogic.getInstance().initProgressDialog();
					BookShelfLogic.getInstance().showProgressDialog();
					new Thread(new Runnable(){
						public void run()
						{
							boolean bookExist=BookShelfLogic.getInstance().loadTriedBook(tryHandler,book_id);
							if(!bookExist){
								//删除本地试读记录后重新下载
								TryBookLogic.getInstance().delTriedBook(book_id);
								//对全局数据库连接进行判空处理
								if(LogicFace.db!=null)
									LogicFace.db.closeDatabase();
								LogicFace.isTryingBook=true;
								BookShelfLogic.getInstance().startDownloadTask(
										tryHandler,
										book_id,
										book_name_info,
										"",
										"",
										1,
										0,
										"");
							}
						}
					}).start();
				}
				else
				{
					// On a first trial, the trying flag is set before the download starts, so a
					// second tap is refused until tryHandler clears it.
					LogicFace.isTryingBook=true;
					BookShelfLogic.getInstance().initProgressDialog();
					BookShelfLogic.getInstance().showProgressDialog();
					
					BookShelfLogic.getInstance().startDownloadTask(
							tryHandler,
							book_id,
							book_name_info,
							"",
							"",
							1,
							0,
							"");
				}
			}else
			{
				ToastUtil.showShotToast(R.string.goreading);
			}
		}
	};
	
	
	/**
	 * 进入评论页
	 * 
	 */
	private View.OnClickListener pinlunListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			Intent i=new Intent();
			i.setClass(ProductDetailActivity.this,CommentActivity.class);
			i.putExtra("id", book_id);
			i.putExtra("comments", comments);
			i.putExtra("stars", stars);
			// Sending a comment is allowed only for a free or owned book.
			if(isFree||hasBuy)
				i.putExtra("canSend", true);
			else
				i.putExtra("canSend", false);
			startActivity(i);
		}
	};
	
	private View.OnClickListener other_buyListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			// Tapping a related row switches this page to that book rather than opening a new
			// screen.
			if(!hasClick)
				{
					hasClick=true;
					scrollView.scrollTo(0, 0);
					// The tag is the row index set in fillView and is used against
					// rbi_data.recoms; an index outside the list does nothing.
					Integer position=(Integer)arg0.getTag();
					ArrayList<RelativeItem> others=rbi_data.recoms;
					if(position.intValue()<others.size())
					{
						
						RelativeItem item=(RelativeItem)others.get(position);
						
						if(BookShelfManager.getInstance().myBookId.contains(item.book_id))
						{
							shidu.setVisibility(View.INVISIBLE);
						}else
						{
							shidu.setVisibility(View.VISIBLE);
						}
						// clearHolderData runs before the requests, so book_id already names the
						// new book when the replies are handled.
						clearHolderData(item);
						BookInfoManager.getInstance().getDetail(item.book_id);
						DoHitRequest req = new DoHitRequest();
						req.setHandler(han);
						req.getJSONResponse(item.book_id);
						BuyRecordManager.getInstance().getStatus(item.book_id);
						RelativeBookManager.getInstance().getInfo(item.book_id);
					}
			}
		}
	};
	private View.OnClickListener author_otherListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			if(!hasClick)
			{
				hasClick=true;
				scrollView.scrollTo(0, 0);
				Integer position=(Integer)arg0.getTag();
				// Same as the row listener above, but indexing rbi_data.others.
				ArrayList<RelativeItem> recoms=rbi_data.others;
				if(position.intValue()<recoms.size())
				{
					
					RelativeItem item=(RelativeItem)recoms.get(position);
					
					if(BookShelfManager.getInstance().myBookId.contains(item.book_id))
					{
						shidu.setVisibility(View.INVISIBLE);
					}else
					{
						shidu.setVisibility(View.VISIBLE);
					}
					clearHolderData(item);
					BookInfoManager.getInstance().getDetail(item.book_id);
					DoHitRequest req = new DoHitRequest();
					req.setHandler(han);
					req.getJSONResponse(item.book_id);
					BuyRecordManager.getInstance().getStatus(item.book_id);
					RelativeBookManager.getInstance().getInfo(item.book_id);
				}
			}
		}
	};
	/**
	 * 清除布局信息
	 */
	public void clearHolderData(RelativeItem item)
	{
		// Switching book_id here makes the purchase-status and buy replies compare against the new
		// book.
		book_id=item.book_id;
		book_name_info=item.name;
		book_name.setText(item.name);
		// Until the replies arrive, the page shows a paid, unowned book with no comments or
		// rating.
		buy.setText(R.string.detail_buy);
		isFree=false;
		hasBuy=false;
		comments="";
		stars="0";
		book_name.setText(item.name);
		icon.setImageResource(R.drawable.cover_default);
		author.setText("");
		money.setText("");
		pinlun.setText(getResources().getString(R.string.detail_pl));
		time.setText(getResources().getString(R.string.detail_time));
		publisher.setText(getResources().getString(R.string.detail_pubish));
		leibie.setText(getResources().getString(R.string.detail_category));
		size_info.setText(getResources().getString(R.string.detail_size)+"\t"+
				getResources().getString(R.string.detail_count));
		des.setText("");
		star.setRating(0f);
		fav.setText(R.string.detail_fav_success);
		// The old related rows are removed because fillView only appends rows.
		other_buy.removeAllViews();
		author_other.removeAllViews();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adView!=null)//去除广告
			adView.destroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets result 9002 before the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(9002);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void initAdb(DetailAdItem item) {
		// item.type must be numeric, because Integer.parseInt throws otherwise. Types 1, 3 and 4
		// add an ad view; any other value adds nothing.
		int type = Integer.parseInt(item.type);
		switch (type) {
		case 1:
			addAdView(type, item.key);
			break;
		case 3:
			addAdView(type, item.key);
			break;		
		case 4:
			addAdView(type, item.key);
			break;
		}
        
	}
	
	private void addAdView(int type, String key) {
		// Any earlier ad is removed first, so the layout holds at most one ad.
		ad_lay.removeAllViews();
		switch (type) {
		case 3:
			// For type 3, the key is used as the publisher id, with a request interval of 20 and
			// the keyword "game".
			DomobAdView domo_ad=new DomobAdView(this);
			DomobAdManager.setPublisherId(key);
			domo_ad.setRequestInterval(20);
			domo_ad.setKeywords("game");
			ad_lay.addView(domo_ad);
			ad_lay.invalidate();
			break;
		case 4:
			// For type 4, the key is passed to the AdViewLayout constructor.
			AdViewLayout adViewLayout = new AdViewLayout(this, key);
			ad_lay.addView(adViewLayout);
			ad_lay.invalidate();
			break;
		case 1:
			// For type 1, a banner is built with the key as its unit id. Only a received ad
			// triggers a redraw; the other listener events are ignored.
			com.google.ads.AdView google_ad = new com.google.ads.AdView(this, AdSize.BANNER, key);
			ad_lay.addView(google_ad);
			google_ad.setAdListener(new AdListener(){
				@Override
				public void onDismissScreen(Ad arg0) {
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
				}

				@Override
				public void onPresentScreen(Ad arg0) {
				}

				@Override
				public void onReceiveAd(Ad arg0) {
					ad_lay.invalidate();
				}
			});
			google_ad.loadAd(new AdRequest());
			break;
		}
	}
	private boolean fillView(RelativeBookItem data)
	{
		// The iterators only count the items; item data is read with the indexes i and j, which
		// advance in step with them.
		ArrayList<RelativeItem> others=data.others;
		ArrayList<RelativeItem> recoms=data.recoms;
		Iterator<RelativeItem> it_other=others.iterator();
		Iterator<RelativeItem> it_recoms=recoms.iterator();
		View convertView;
		int i=0,j=0;
		// An empty list hides its label and row. For example, no recommendations hides buy_lab and
		// buybook_lay, while three of them show both and add rows tagged 0, 1 and 2.
		if(recoms.size()==0)
		{
			buy_lab.setVisibility(View.GONE);
			buybook_lay.setVisibility(View.GONE);
		}else
		{
			buy_lab.setVisibility(View.VISIBLE);
			buybook_lay.setVisibility(View.VISIBLE);
		}
		while(it_recoms.hasNext())
		{
			it_recoms.next();
			convertView=inflator.inflate(R.layout.image_list_item, null);
			convertView.setOnClickListener(this.other_buyListener);
			convertView.setTag(Integer.valueOf(i));
			ImageView img_view=(ImageView)convertView.findViewById(R.id.image);
			// The image view is tagged with its cover URL so the async callback can find it with
			// findViewWithTag. If clearHolderData removed the row in the meantime, the lookup
			// returns null and the bitmap is dropped.
			img_view.setTag(recoms.get(i).cover);
			other_buy.addView(convertView);
			Bitmap temp=ImageManager.getInstance().getBitmap(recoms.get(i).cover, new ImageManager.ImageCallback(){
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) scr_view.findViewWithTag(imageUrl);
					if(imageViewByTag!=null)
						imageViewByTag.setImageBitmap(bitmap);
				}
			});
			// A bitmap returned at once is shown directly; otherwise the default cover stays until
			// the callback fires.
			if(temp!=null)
				img_view.setImageBitmap(temp);
			else
				img_view.setImageResource(R.drawable.cover_default);
			i++;
		}
		if(others.size()==0)
		{
			author_lab.setVisibility(View.GONE);
			authorbook_lay.setVisibility(View.GONE);
		}else
		{
			author_lab.setVisibility(View.VISIBLE);
			authorbook_lay.setVisibility(View.VISIBLE);
		}
		while(it_other.hasNext())
		{
			it_other.next();
			convertView=inflator.inflate(R.layout.image_list_item, null);
			convertView.setOnClickListener(this.author_otherListener);
			convertView.setTag(Integer.valueOf(j));
			ImageView img_view=(ImageView)convertView.findViewById(R.id.image);
			img_view.setTag(others.get(j).cover);
			author_other.addView(convertView);
			Bitmap temp=ImageManager.getInstance().getBitmap(others.get(j).cover, new ImageManager.ImageCallback(){
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) scr_view.findViewWithTag(imageUrl);
					if(imageViewByTag!=null)
						imageViewByTag.setImageBitmap(bitmap);
				}
			});
			if(temp!=null)
				img_view.setImageBitmap(temp);
			else
				img_view.setImageResource(R.drawable.cover_default);
			j++;
		}
		// Always returns true.
		return true;
	}
	
	/**
	 * 获取当前封面
	 * @param url
	 */
	private void executeBookImg(String url)
	{
		// The cover view is tagged with its URL so the async load can find it under scr_view once
		// the bitmap arrives; a bitmap returned at once is set directly instead.
		icon.setTag(url);
		Bitmap temp=ImageManager.getInstance().getBitmap(url, new ImageManager.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				ImageView imageViewByTag = (ImageView)scr_view.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					imageViewByTag.setImageBitmap(bitmap);
				}
			}
		});
		if(temp!=null)
			icon.setImageBitmap(temp);
		else
			icon.setImageResource(R.drawable.cover_default);
	}
	/**
	 * 保存当前状态
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves through SavePower with the flag true. Because onCreate finishes whenever a saved
		// bundle exists, this page is not rebuilt from that state.
		SavePower.getInstance().SaveActivity(outState,true);
	}
}
