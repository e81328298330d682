/*
 * Runs the shared book-detail panel for the store screens and reacts to server replies for it.
 * Each reply handler treats what 300 as a reply to parse and what 500 or 520 as a failure that
 * ends in a timeout toast. A subclass assigns `detail` and calls initHolder. It fills the panel
 * with one of the initHolderData or clearHolderData overloads, and the detail, purchase-status and
 * related-book requests then answer through handlers that onResume registers with the managers.
 * The fields book_id, book_name, info, isFree and hasBuy describe the book on screen, and every
 * handler and listener reads them. A successful login can trigger a purchase-status check and a
 * purchased-list fetch, and that fetch may end in a batch download of books missing from the
 * shelf.
 */
package com.milelio.ebook.ui.activity.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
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
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.bookstore.BookInfoManager;
import com.milelio.ebook.logic.bookstore.BuyManager;
import com.milelio.ebook.logic.bookstore.BuyRecordManager;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.GetBuyManager;
import com.milelio.ebook.logic.bookstore.GetTimestampManager;
import com.milelio.ebook.logic.bookstore.LoginManager;
import com.milelio.ebook.logic.bookstore.RelativeBookManager;
import com.milelio.ebook.logic.bookstore.SortManager;
import com.milelio.ebook.logic.download.TryBookLogic;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.store.BookInfo;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.logic.model.store.DetailAdItem;
import com.milelio.ebook.logic.model.store.RelativeBookItem;
import com.milelio.ebook.logic.model.store.RelativeItem;
import com.milelio.ebook.logic.model.store.SortItem;
import com.milelio.ebook.logic.model.store.User;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.upload.UploadManager;
import com.milelio.ebook.logic.user.FavInfo;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.SendMailRequest;
import com.milelio.ebook.service.json.book.DoHitRequest;
import com.milelio.ebook.service.json.report.ReportActiveUserRequest;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.account.AccountActivity;
import com.milelio.ebook.ui.activity.account.RegistActivity;
import com.milelio.ebook.ui.activity.dialog.AccountDialog;
import com.milelio.ebook.ui.activity.dialog.AccountDialogListener;
import com.milelio.ebook.ui.activity.dialog.BatDownloadDialog;
import com.milelio.ebook.ui.activity.dialog.BatDownloadDialogListener;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;
import com.milelio.ebook.ui.activity.dialog.LoginDialogListener;
import com.milelio.ebook.ui.activity.dialog.UnActivateDialog;
import com.milelio.ebook.ui.activity.dialog.UnActivateDialogListener;
import com.milelio.ebook.ui.activity.more.ProductActivity;
import com.milelio.ebook.ui.activity.store.book.CommentActivity;
import com.milelio.ebook.ui.adapter.BookItemAdapter;
import com.milelio.ebook.ui.adapter.BuyedItemAdapter;
import com.milelio.ebook.ui.adapter.SortItemAdapter;
import com.milelio.ebook.util.DES;
import com.milelio.ebook.util.DialogUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The dialog listener interfaces let LoginDialog, AccountDialog, UnActivateDialog and
 * BatDownloadDialog call back into this activity. The scroll listener pauses image loading in
 * whichever list adapter a subclass has set.
 */
public class BaseActivity extends Activity implements LoginDialogListener,AccountDialogListener,UnActivateDialogListener, BatDownloadDialogListener,AbsListView.OnScrollListener{
	/**
	 * Assigned in onCreate; fillView inflates thumbnails with it, so related books can only be
	 * shown after onCreate has run.
	 */
	private LayoutInflater inflator;
	/**
	 * A new dialog replaces this one on every showLoginDialog call. onLoginClick and onRegistClick
	 * dismiss it without a null check, so they depend on a dialog having been shown first.
	 */
	private LoginDialog loginDialog = null;
	/**
	 * Created once on first use and kept for reuse; onExitClick and onLookClick dismiss it.
	 */
	private AccountDialog accountDialog = null;
	/**
	 * Built only when a login reply yields a user whose user_id is null; onActivateClick dismisses
	 * it.
	 */
	private UnActivateDialog activateDialog = null;
	/**
	 * onDowload sets this back to null, so the next showDownloadDialog builds a fresh dialog with
	 * the current count.
	 */
	public BatDownloadDialog downloadDialog = null;
	/**
	 * Must be assigned by the subclass before initHolder, because the ViewHolder constructor looks
	 * up every panel view inside it.
	 */
	protected RelativeLayout detail;
	/**
	 * May stay null on screens without the button; loginHandler and onResume check it before
	 * setting its text.
	 */
	protected Button account;
	protected Button freeAccount;
	/**
	 * Parsed book detail, reset to null whenever the panel is refilled. buyBook does nothing
	 * useful until infoHandler sets it again, and goToShelf reads info.id without a check.
	 */
	BookInfo info;
	/**
	 * At most one of these three adapters is expected in use; onScrollStateChanged acts on the
	 * first non-null one in this order.
	 */
	protected BookItemAdapter refreshAdapter;
	protected SortItemAdapter sort_refreshAdapter;
	protected BuyedItemAdapter product_refreshAdapter;
	/**
	 * Null until initHolder runs; nearly every method here dereferences it directly.
	 */
	private ViewHolder detail_holder;
	/**
	 * Last related-books reply. The thumbnail listeners index into its lists with the position
	 * that fillView stored in each view's tag.
	 */
	private RelativeBookItem rbi_data;
	/**
	 * Cleared by infoHandler after each detail reply and by backView when the panel closes.
	 */
	protected boolean item_clicked;
	/**
	 * An empty id means no book is open; loginHandler then skips the purchase-status request.
	 */
	protected String book_id = "";
	protected String comments = "";
	/**
	 * Always passed to Float.parseFloat for the rating bar, so it must hold a numeric string.
	 */
	protected String stars = "0";
	protected String author;
	protected String money;
	protected String book_name = "";
	/**
	 * True when the book's ecoin value is the string "0". Free books skip the buy confirmation and
	 * start their download with flag 0 instead of 1.
	 */
	private boolean isFree;
	/**
	 * True once the server status, the purchased list or the local shelf shows that the user owns
	 * the book. The buy button then opens the book instead of buying it.
	 */
	private boolean hasBuy;
	/**
	 * Guard against double taps. A click listener sets it; the handler that receives the reply
	 * clears it. Every path that sends no request clears it at once.
	 */
	private boolean hasClick;
	protected ScrollView scrollView;
	/**
	 * Depth of nested views on this screen. A positive value makes the back key call backView,
	 * which decrements it.
	 */
	protected int lay_index;
	/**
	 * When true, onResume skips handler registration and account refresh.
	 */
	protected boolean isKilled;
	/**
	 * Purchased books that are not yet on the shelf. productHandler or resetResult fills it,
	 * showChoiceDialog trims it, and btDownloadHandler downloads what remains.
	 */
	private ArrayList<BuyedListItem> result;
    public boolean isEnd;
    public boolean isSortNoFreeEnd = false;
    public boolean isSortFreeEnd = false;
    public boolean isSortLeftList = true;
    /**
     * Set through buyFromTryHandler; the next onResume runs buyBook once and clears it.
     */
    private boolean buyBook = false;
    /**
     * Passed to DoHitRequest; it does not override handleMessage, so hit replies have no effect
     * here.
     */
    private Handler hander = new Handler();
    /**
     * Cleared on every onResume. When a subclass sets it, loginHandler sends it empty message 0
     * after login on a ProductActivity and leaves the login progress dialog open.
     */
    protected Handler loginToProductHandler = null;

	/**
	 * Handles taps on the thumbnails that fillView builds from rbi_data.recoms in the other_buy
	 * row.
	 */
	private View.OnClickListener other_buyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// hasClick stays set until the detail reply reaches infoHandler, which clears it.
			if(hasClick)
				return;
			hasClick = true;
			// The tag is the Integer index that fillView stored, so it maps back to the matching
			// entry of recoms.
			Integer position = (Integer)v.getTag();
			ArrayList<RelativeItem> others = rbi_data.recoms;
            if(position.intValue() < others.size()){
                RelativeItem item = others.get(position);
                // 判断是否已经购买
  	        	if(BookShelfManager.getInstance().myBookId.contains(item.book_id)){
  	        		detail_holder.shidu.setVisibility(View.INVISIBLE);
  	        	}else{
  					detail_holder.shidu.setVisibility(View.VISIBLE);
  				}
  				// The panel is scrolled up and reset before the requests go out. Replies then fill
  				// an empty panel rather than the previous book's fields.
  				scrollView.scrollTo(0,0);
  				clearHolderData(item);
  				// Four requests for the new book: detail to infoHandler, a hit count to hander,
  				// purchase status to buyRecordHandler and related books to relativeHandler.
  				BookInfoManager.getInstance().getDetail(item.book_id);
  				DoHitRequest req = new DoHitRequest();
  				req.setHandler(hander);
  				req.getJSONResponse(item.book_id);
  				BuyRecordManager.getInstance().getStatus(item.book_id);
  				RelativeBookManager.getInstance().getInfo(item.book_id);
  			}
		}
	};
	/**
	 * Same flow as other_buyListener, but for the author_other row, whose thumbnails fillView
	 * builds from rbi_data.others.
	 */
	private View.OnClickListener author_otherListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(hasClick)
				return;
			hasClick = true;
			Integer position = (Integer)v.getTag();
			// The tag index was assigned in the loop over `others`, so this list must be the one
			// indexed here.
			ArrayList<RelativeItem> recoms = rbi_data.others;
            if(position.intValue() < recoms.size()){
                RelativeItem item = recoms.get(position);
                // 判断是否已经购买
  	        	if(BookShelfManager.getInstance().myBookId.contains(item.book_id)){
  	        		detail_holder.shidu.setVisibility(View.INVISIBLE);
  	        	}else{
  					detail_holder.shidu.setVisibility(View.VISIBLE);
  				}
  				scrollView.scrollTo(0,0);
  				clearHolderData(item);
  				BookInfoManager.getInstance().getDetail(item.book_id);
  				DoHitRequest req = new DoHitRequest();
  				req.setHandler(hander);
  				req.getJSONResponse(item.book_id);
  				BuyRecordManager.getInstance().getStatus(item.book_id);
  				RelativeBookManager.getInstance().getInfo(item.book_id);
  			}
		}
	};
	
	/**
	 * Receives the reply to the activation mail sent from onActivateClick. A success toast appears
	 * only when result is "1000" and a data field is present; other results and failure codes pass
	 * silently.
	 */
	private Handler mailhandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            Object data = msg.obj;
			switch(id){
            case 300:
            	JSONObject json = (JSONObject)data;
                if (json.has("result")) {
                    try {
                        if (json.getString("result").equals("1000")) {
                                if (json.has("data")) {
                                	ToastUtil.showShotToast(R.string.account_email_success);
                                }
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
		}
	};

	/**
	 * Clears hasClick for any message, then confirms the favorite for the current book_id. Only
	 * the "1000"-with-data and "2861" results mark the book as a favorite.
	 */
	private Handler favHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			hasClick = false;
			switch (id) {
			case 300:
				FavoriteManager.getInstance().closeProgressDialog();
				JSONObject json = (JSONObject) data;
				if (json.has("result")) {
					try {
						if (json.getString("result").equals("1000")) {
							if (json.has("data")) {
								FavoriteManager.getInstance().add(book_id);
								detail_holder.fav.setText(R.string.detail_fav_success);
							}
						}else if(json.getString("result").equals("2861")){
							FavoriteManager.getInstance().add(book_id);
							detail_holder.fav.setText(R.string.detail_fav_success);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// Both failure codes close the favorite progress dialog and show a timeout toast, so
			// the dialog does not stay open.
			case 500:
			case 520:
				FavoriteManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};

	
	/**
	 * onResume hands this to LogicFace. Any message sets buyBook, which makes the next onResume
	 * start the purchase.
	 */
	private Handler buyFromTryHandler = new Handler() {
		public void handleMessage(Message msg) {
			buyBook = true;
		}
	};

	
	/**
	 * Also handed to LogicFace in onResume. It reshows the try-read button; the null checks cover
	 * messages that arrive before initHolder has run.
	 */
	private Handler setTryHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (detail_holder != null && detail_holder.shidu != null) {
				detail_holder.shidu.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Drives a trial read through its stages. 312 installs the downloaded trial and 313 parses it,
	 * each passing this handler on so the next stage reports back here. 339 records the book as
	 * tried and loads it, and 314 opens the reader. Codes 309, 338, 520, 340 and 343 clear both
	 * LogicFace flags, close the progress dialog and show an error toast.
	 */
	private Handler tryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 309:
				BookShelfLogic.getInstance().closeProgressDialog();
				LogicFace.isTryingBook = false;
				LogicFace.isReadingBook = false;
				ToastUtil.showShotToast(R.string.tip_download_failed);
				break;
			case 312:
				MyBookNode tempbBookNode = (MyBookNode) data;
				// `this` is the handler itself, so installTry reports its outcome back to this
				// same switch.
				BookShelfManager.getInstance().installTry(tempbBookNode, this);
				break;
			case 313:
				tempbBookNode = (MyBookNode) data;
				BookShelfManager.getInstance().parseBookTry(tempbBookNode, this);
				break;
			case 314:
				// The reader opens with from=1 and the current book_id and book_name, so it shows
				// whichever book the panel holds when the message arrives.
				Intent intent = new Intent();
				intent.putExtra("from", 1);
				intent.putExtra("bookId", book_id);
				intent.putExtra("bookName", book_name);
				intent.setClass(BaseActivity.this, BookActivity.class);
				startActivity(intent);
				LogicFace.isTryingBook = false;
				BookShelfLogic.getInstance().closeProgressDialog();
				break;
			case 338:
				LogicFace.isTryingBook = false;
				LogicFace.isReadingBook = false;
				BookShelfLogic.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.zip_error);
				break;
			case 520:
				LogicFace.isTryingBook = false;
				LogicFace.isReadingBook = false;
				BookShelfLogic.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.tip_download_failed);
				break;
			case 340:
				LogicFace.isTryingBook = false;
				LogicFace.isReadingBook = false;
				BookShelfLogic.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.tip_parse_failed);
				break;
			// The book is recorded as tried first. If LogicFace.isReadingBook is set, the flags
			// are just cleared; otherwise loadTriedBook runs with this handler so that 314
			// follows.
			case 339:
				MyBookNode myBookNode = (MyBookNode) data;
				TryBookLogic.getInstance().addTriedData(myBookNode.bookId);
				if (LogicFace.isReadingBook) {
					LogicFace.isTryingBook = false;
					LogicFace.isReadingBook = false;
				} else {
					BookShelfLogic.getInstance().loadTriedBook(this, myBookNode.bookId);
				}
				break;
			case 343:
				LogicFace.isTryingBook = false;
				LogicFace.isReadingBook = false;
				BookShelfLogic.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.book_init_error);
				break;
			}
		}
	};

	/**
	 * Passed to ReportActiveUserRequest during login; its empty handleMessage drops the reply.
	 */
	private Handler activeUserHandler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};
	
	/**
	 * The buy button uses the hasClick guard; buyBook or buyHandler clears it.
	 */
	private View.OnClickListener buyListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(hasClick)
				return;
			hasClick = true;
			buyBook();
		}
	};

	/**
	 * The try-read button uses the LogicFace reading and trying flags rather than hasClick. While
	 * either flag is set, a tap only shows a toast.
	 */
	private View.OnClickListener tryListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!LogicFace.isReadingBook && !LogicFace.isTryingBook) {
				// A book already tried is loaded on a background thread with the progress dialog
				// showing. An untried book starts the trial download at once on this thread.
				if (TryBookLogic.getInstance().isBookTired(book_id)) {
					LogicFace.isReadingBook = true;
					BookShelfLogic.getInstance().initProgressDialog();
					BookShelfLogic.getInstance().showProgressDialog();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// When loadTriedBook returns false, the tried record is deleted and
							// the database closed before the trial is downloaded again.
							// isTryingBook is set at the same time.
							if (!BookShelfLogic.getInstance().loadTriedBook(tryHandler,book_id)) {
								TryBookLogic.getInstance().delTriedBook(book_id);
								if (LogicFace.db != null) {
									LogicFace.db.closeDatabase();
								}
								LogicFace.isTryingBook = true;
								BookShelfLogic.getInstance().startDownloadTask(tryHandler, book_id, book_name, "","",1, 0,"");
							}
						}
					}).start();
				} else {
					LogicFace.isTryingBook = true;
					BookShelfLogic.getInstance().initProgressDialog();
					BookShelfLogic.getInstance().showProgressDialog();
					BookShelfLogic.getInstance().startDownloadTask(tryHandler, book_id,book_name, "","",1, 0,"");
				}
			} else {
				ToastUtil.showShotToast(R.string.goreading);
			}
		}
	};
	
	/**
	 * Favoriting requires a login. A book that is already a favorite sends no request, so hasClick
	 * is cleared at once.
	 */
	private View.OnClickListener favListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(hasClick)
				return;
			hasClick = true;
			if (FusionCode.hasLogin) {
				if(!FavoriteManager.getInstance().hasFav(book_id)){
					FavoriteManager.getInstance().addFav(book_id,favHandler);
				}else{
					hasClick = false;
				}
			} else {
				hasClick = false;
				// Without a login, hasClick is cleared before the dialog opens; the dialog is
				// shown on LogicFace.currentActivity rather than this activity.
				showLoginDialog(LogicFace.currentActivity);
			}
		}

	};
	
	/**
	 * Opens the comment screen with the current id, count and stars. canSend is true only when the
	 * book is free or owned.
	 */
	private View.OnClickListener pinlunListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(BaseActivity.this, CommentActivity.class);
			
			i.putExtra("id", book_id);
			i.putExtra("comments", comments);
			i.putExtra("stars", stars);
			if (isFree || hasBuy) {
				i.putExtra("canSend", true);
			} else {
				i.putExtra("canSend", false);
			}
			startActivity(i);
		}
	};

	
	/**
	 * Logged-out users get the login dialog; logged-in users get the account dialog, refreshed by
	 * showLookDialog.
	 */
	protected View.OnClickListener accountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!FusionCode.hasLogin) {
				showLoginDialog(LogicFace.currentActivity);
			} else {
				showLookDialog();
			}
		}
	};
	
	
	/**
	 * Completes a login once LoginManager replies. Case 300 ends in one of three ways: no user, a
	 * user who is not yet activated, or a full login.
	 */
	protected Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:

				// doLogin turns the raw reply into a User. The two early returns below end the
				// login before any of the follow-up requests go out.
				User user = LoginManager.getInstance().doLogin(data);
				FusionCode.isClickLogin = false;
				if (user == null) {
					LoginManager.getInstance().closeProgressDialog(); // 1000 无 data 时也要关闭
					if (account != null) {
						account.setText(R.string.login);
					}
					return;
				}
				if (user.user_id == null) { // 2644：帐号未激活
					LoginManager.getInstance().closeProgressDialog();
					activateDialog = new UnActivateDialog(LogicFace.currentActivity, BaseActivity.this, R.style.custom_dialog);
					activateDialog.show();
					return;
				}
				// A full login reports the active user and requests the server timestamp, which
				// dateHandler receives. It then stores LogicFace.user_info through SettingManager
				// and sets hasLogin.
				ReportActiveUserRequest request = new ReportActiveUserRequest();
				request.setHandler(activeUserHandler);
				request.getJSONResponse();
				GetTimestampManager.getInstance().getDate();
				SettingManager.getInstance().addInfo(LogicFace.user_info);
				FusionCode.hasLogin = true;
				if(loginToProductHandler != null && BaseActivity.this instanceof ProductActivity){
					loginToProductHandler.sendEmptyMessage(0);
				}
				// A null email shows as an empty label rather than the literal text "null".
				if (account != null) {
					if(FusionCode.user.email == null){
						account.setText("");
					}else{
						account.setText(FusionCode.user.email);
					}
				}
				if (freeAccount != null) {
					if(FusionCode.user.email == null){
						freeAccount.setText("");
					}else{
						freeAccount.setText(FusionCode.user.email);
					}
				}
				ToastUtil.showShotToast(R.string.login_success);
				// 是否购买
				if (!book_id.equals("")) {
					BuyRecordManager.getInstance().getStatus(book_id);
				} else {
					if(loginToProductHandler == null){
						LoginManager.getInstance().closeProgressDialog();
					}
				}
				// 获取已购
				GetBuyManager.getInstance().getTotalData(1,50,productHandler);
				break;
			// A failure closes the login progress dialog and clears isClickLogin, so the user can
			// try again.
			case 500:
			case 520:
				LoginManager.getInstance().closeProgressDialog();
				FusionCode.isClickLogin = false;
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};
	
	/**
	 * Compares the purchased list with the shelf. A null parse result is ignored and an empty list
	 * marks hasNobook. Otherwise `result` keeps only books whose id is not in myBookId.
	 */
	protected Handler productHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:
				ArrayList<BuyedListItem> data1 = GetBuyManager.getInstance().parseList(data,false);
				if(data1 == null){
					return;
				}
				if (data1.size() == 0) {
					LogicFace.getInstance().hasNobook = true;
					if (BaseActivity.this instanceof ProductActivity) {
						ProductActivity pro = (ProductActivity) BaseActivity.this;
						pro.executeNoBuy();
					}
				} else {
					// Example: purchased a, b, c and shelf holds b. b is removed from the copy, so
					// result holds a and c, and a size of 2 opens the download dialog.
					List<String> list = BookShelfManager.getInstance().myBookId;
					// The removals happen on a separate copy while data1 is iterated, which keeps
					// the loop index over data1 valid.
					result = new ArrayList<BuyedListItem>();
					result.addAll(data1);
					int all_size = data1.size();
					int has_size = list.size();
					for (int i = 0; i < all_size; i++) {
						BuyedListItem temp = data1.get(i);
						if (has_size > 0) {
							for (int j = 0; j < has_size; j++) {
								String temp_id = list.get(j);
								if (temp.book_id.equals(temp_id)) {
									result.remove(temp);
									break;
								}
							}
						}
					}
					int downloadSize = result.size();
					// The batch-download offer appears only while LogicFace.currentActivity is a
					// HomeActivity, even though `result` is updated on every screen.
					if (downloadSize > 0 && LogicFace.currentActivity instanceof HomeActivity) {
						showDownloadDialog(downloadSize);
					}
				}
				break;
			case 500:
			case 520:
				// On a failed fetch, only a ProductActivity falls back to its empty state; other
				// screens keep what they had.
				if (BaseActivity.this instanceof ProductActivity) {
					LogicFace.getInstance().hasNobook = true;
					ProductActivity pro = (ProductActivity) BaseActivity.this;
					pro.executeNoBuy();
				}
				break;
			}
		}
	};

	/**
	 * Empty hooks for subclasses that page through the free and paid sort lists.
	 */
	public void sendRequest(boolean isFreeSort) {};
	public void addPage(boolean isFreeSort){};
	
	/**
	 * Buys or opens the current book. Without info, hasClick is cleared and nothing else happens,
	 * since every later step needs info. A non-buyable book shows a warning, and an owned book
	 * goes to goToShelf. Otherwise a login is required: paid books ask for confirmation and free
	 * books are bought at once, with the reply going to buyHandler.
	 */
	public void buyBook(){
		if(info == null) hasClick = false; // 详情未到：不会有回复
		if(info != null && (!info.canBuy)){
			hasClick = false;
			ToastUtil.showShotToast(R.string.detail_buy_warning);
			return;
		}
		if(info != null){
			LogicFace.getInstance().hasNobook = false;
			if(hasBuy){
				hasClick = false;
				goToShelf();
	    		// goToShelf may have added the book to the shelf, so the try-read button is
	    		// updated from myBookId afterwards.
	    		if(BookShelfManager.getInstance().myBookId.indexOf(info.id) != -1){
		  			detail_holder.shidu.setVisibility(View.INVISIBLE);
		  		}else{
					detail_holder.shidu.setVisibility(View.VISIBLE);
				}
	    		return;
		   }
			
			HomeActivity parent;
	    	// The hosting HomeActivity sits one level higher when this activity is nested inside a
	    	// BillboardActivity.
	    	if(getParent() instanceof BillboardActivity){
	    		parent = (HomeActivity)getParent().getParent();
	    	}else{
	    		parent = (HomeActivity)getParent();
	    	}
	    	
	    	if (FusionCode.hasLogin) {
	    		if(!isFree){
	    			// "##" in the confirm text is replaced by the book name. Message 0 from the
	    			// dialog starts the purchase, and message 1 (cancel) clears hasClick.
	    			DialogUtil.confirmDialogBuy(parent,getString(R.string.tip_buy_confirm).replace("##",book_name),new Handler() {
	    				@Override
	    				public void handleMessage(Message msg) {
	    					switch(msg.what){
	    					case 0:
	    						BuyManager.getInstance().buy(book_id);
	    						break;
	    					case 1 :
	    						hasClick = false;
	    						break;
	    					}
	    				}
	    				
	    			});
	    		}else{
	    			BuyManager.getInstance().buy(book_id);
	    		}
			} else {
				// No request is sent without a login, so hasClick is cleared before the login
				// dialog opens on the HomeActivity.
				hasClick = false;
				showLoginDialog(parent);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The handlers are registered on every resume rather than once in onCreate, so each time this
	 * activity comes to the front they are registered with the managers again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loginToProductHandler = null;
		if(!isKilled){
			// A purchase requested from the trial reader through buyFromTryHandler runs here, then
			// the flag is cleared.
			if(buyBook){
				buyBook();
				buyBook = false;
			}
			if(!(this instanceof  SortActivity)){
       			LogicFace.isFromBook = false;
       		}
			// The LogicFace account buttons are assigned only while they are null, so the first
			// activity to resume with its buttons keeps that slot.
			if(LogicFace.account_btn == null){
				LogicFace.account_btn = account;
			}
			if(LogicFace.freeAccount_btn == null){
				LogicFace.freeAccount_btn = freeAccount;
			}
			LogicFace.getInstance().buyFromTryHandler = buyFromTryHandler;
			LogicFace.getInstance().setTryHandler = setTryHandler;
			LoginManager.getInstance().registerHandler(loginHandler);
			BookInfoManager.getInstance().registerHandler(infoHandler);
			RelativeBookManager.getInstance().registerHandler(relativeHandler);
			BuyRecordManager.getInstance().registerHandler(buyRecordHandler);
			BuyManager.getInstance().registerHandler(buyHandler);
			GetTimestampManager.getInstance().registerHandler(dateHandler);
			if (account != null) {
				if (FusionCode.hasLogin) {
					account.setText(FusionCode.user.email);
				} else {
					account.setText(R.string.login);
				}
			}
		}
	}
	
	/**
	 * Sets hasBuy and the buy label from the purchase-status reply. For paid books not bought per
	 * the server, shelf membership still counts as owned. Free books always read "read". It closes
	 * both the login and the detail progress dialogs in every case.
	 */
	private Handler buyRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:
				hasBuy = BuyRecordManager.getInstance().doStatus(data);
				if (hasBuy) {
					detail_holder.buy.setText(R.string.detail_read);
				} else {
					if (!isFree) {
						if(BookShelfManager.getInstance().myBookId.contains(book_id)){
							hasBuy = true;
							detail_holder.buy.setText(R.string.detail_read);
						}else{
							detail_holder.buy.setText(R.string.detail_buy);
						}
					} else {
						detail_holder.buy.setText(R.string.detail_read);
					}
				}
				LoginManager.getInstance().closeProgressDialog();
				break;
			case 500:
			case 520:
				// On failure, ownership falls back to the local shelf alone: a paid book on the
				// shelf, for example, is still labelled "read".
				hasBuy = false;
				if (!isFree) {
					if(BookShelfManager.getInstance().myBookId.contains(book_id)){
						hasBuy = true;
						detail_holder.buy.setText(R.string.detail_read);
					}else{
						detail_holder.buy.setText(R.string.detail_buy);
					}
				} else {
					if (BookShelfManager.getInstance().myBookId.contains(book_id)) {
						hasBuy = true;
					}
					detail_holder.buy.setText(R.string.detail_read);
				}
				LoginManager.getInstance().closeProgressDialog();
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			BookInfoManager.getInstance().closeProgressDialog();
		}
	};
	
	/**
	 * Clears hasClick for any message, then handles the purchase reply. Result "1000" checks the
	 * encrypted receipt and opens the book, while "2782" and "2780" each show a toast. The buy
	 * progress dialog is closed after the switch in every case.
	 */
	private Handler buyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			hasClick = false;
			switch (id) {
			case 300:
				JSONObject json = (JSONObject) data;
				if (json.has("result")) {
					try {
						if (json.getString("result").equals("1000")) {
							if (json.has("data")) {
								String buyData = json.getString("data");
								try {
									// the encrypted receipt has to belong to the current user and book
									buyData = DES.decryptDES(buyData, MyEncode.a1());
									JSONObject content = new JSONObject(buyData);
									if (content != null) {
										String u_id = "";
										String b_id = "";
										if (content.has("user_id")) {
											u_id = content.getString("user_id");
										}
										if (content.has("book_id")) {
											b_id = content.getString("book_id");
										}
										// A `break` here leaves the switch and skips goToShelf,
										// but the closeProgressDialog call after the switch still
										// runs.
										if (!u_id.equals(FusionCode.use_id)) {
											break;
										}
										if (!b_id.equals(book_id)) {
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									break;
								}
								// After goToShelf, the book is marked owned only if its id is now
								// in myBookId.
								goToShelf();
								if (BookShelfManager.getInstance().myBookId.indexOf(info.id) != -1) {
									detail_holder.shidu.setVisibility(View.INVISIBLE);
									detail_holder.buy.setText(R.string.detail_read);
									hasBuy = true;
								}
							}
						} else if (json.getString("result").equals("2782")) {
							ToastUtil.showShotToast(R.string.detail_money_less);
						} else if (json.getString("result").equals("2780")) {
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
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
			BuyManager.getInstance().closeProgressDialog();
		}
	};
	
	/**
	 * item.type is parsed as an int, so a non-numeric value throws. Only types 1, 3 and 4 add an
	 * ad view.
	 */
	@SuppressWarnings("incomplete-switch")
	protected void initAdb(DetailAdItem item) {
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
	
	/**
	 * The ad layout is cleared first, so it holds at most one ad view. Type 1 loads a Google AdMob
	 * banner using the key as its unit id and redraws the layout when an ad arrives. Type 3 sets
	 * the key as the Domob publisher id. Type 4 wraps the key in an AdViewLayout.
	 */
	private void addAdView(final int type, String key) {
		detail_holder.ad_lay.removeAllViews();
		switch (type) {
		case 1:

			AdView google_ad = new AdView(this, AdSize.BANNER, key);
			detail_holder.ad_lay.addView(google_ad);
			google_ad.setAdListener(new AdListener() {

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
					detail_holder.ad_lay.invalidate();
				}

			});
			google_ad.loadAd(new AdRequest());
			break;
		case 3:
			DomobAdView domo_ad = new DomobAdView(this);
			DomobAdManager.setPublisherId(key);
			// Domob ads are set to refresh at an interval of 20 and to use the keyword "game".
			domo_ad.setRequestInterval(20);
			domo_ad.setKeywords("game");
			
			detail_holder.ad_lay.addView(domo_ad);
			detail_holder.ad_lay.invalidate();
			break;
		case 4:
			AdViewLayout adViewLayout = new AdViewLayout(this, key);
			detail_holder.ad_lay.addView(adViewLayout);
			detail_holder.ad_lay.invalidate();
			break;
		
		}
	}

	/**
	 * Requires `detail` to be set. Each call builds a new holder that looks up all views again and
	 * reattaches the button listeners.
	 */
	public void initHolder() {
		detail_holder = new ViewHolder();
		
	}
	
	/**
	 * Fills the panel from a list row until the detail reply arrives. info is reset to null so
	 * buyBook waits for fresh detail. The price stays blank, and the buy label depends only on
	 * whether ecoin is "0".
	 */
	public void initHolderData(BookListItem item) {
		info = null;
		book_id = item.book_id;
		book_name = item.name; 
		comments = item.comment_count;
		stars = item.star;
		detail_holder.book_name.setText(item.name);
		detail_holder.author.setText(item.author);
		detail_holder.money.setText("");
		detail_holder.pinlun.setText(comments+"条评论");
		// The list row's star value must be numeric or parseFloat throws.
		detail_holder.star.setRating(Float.parseFloat(stars));
		if(FavoriteManager.getInstance().hasFav(book_id)){
			detail_holder.fav.setText(R.string.detail_fav_success);
		}else{
			detail_holder.fav.setText(R.string.detail_fav);
		}
		if(item.ecoin.equals("0")){
			isFree = true;
			detail_holder.buy.setText(R.string.detail_read);
		}else{
			isFree = false;
			detail_holder.buy.setText(R.string.detail_buy);
		}
		if (BookShelfManager.getInstance().myBookId != null && BookShelfManager.getInstance().myBookId.indexOf(book_id) != -1) {
			detail_holder.shidu.setVisibility(View.INVISIBLE);
		}else{
			detail_holder.shidu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills the panel from a purchased-list row. Comments and stars are reset, the button always
	 * reads "read", and hasBuy is set to true.
	 */
	public void initHolderData(BuyedListItem item) {
		info = null;
		book_id = item.book_id;
		book_name = item.name; 
		comments = "";
		stars = "0";
		detail_holder.book_name.setText(item.name);
		detail_holder.author.setText(item.author);
		detail_holder.money.setText("");
		detail_holder.pinlun.setText(comments+"条评论");
		detail_holder.star.setRating(Float.parseFloat(stars));
		
		if(FavoriteManager.getInstance().hasFav(book_id)){
			detail_holder.fav.setText(R.string.detail_fav_success);
		}else{
			detail_holder.fav.setText(R.string.detail_fav);
		}
		detail_holder.buy.setText(R.string.detail_read);
		if(item.ecoin.equals("0")){
			isFree = true;
		}else{
			isFree = false;
		}
		if (BookShelfManager.getInstance().myBookId != null && BookShelfManager.getInstance().myBookId.indexOf(book_id) != -1) {
			detail_holder.shidu.setVisibility(View.INVISIBLE);
		}else{
			detail_holder.shidu.setVisibility(View.VISIBLE);
		}
		hasBuy = true;
	}
	
	/**
	 * Resets the panel to placeholder labels but keeps book_id, so the favorite label still
	 * reflects the previous id.
	 */
	public void initHolderData() {
		info = null;
		comments = "";
		stars = "0";
		isFree = false;
		hasBuy = false;
		detail_holder.book_name.setText("");
		detail_holder.author.setText("");
		detail_holder.money.setText("");
		detail_holder.pinlun.setText(getResources().getString(R.string.detail_pl));
		detail_holder.star.setRating(0);
		detail_holder.leibie.setText(getResources().getString(R.string.detail_category));
		detail_holder.size_info.setText(getResources().getString(R.string.detail_size) + "\t" + getResources().getString(R.string.detail_count));
		detail_holder.des.setText("");
		detail_holder.icon.setImageResource(R.drawable.cover_default);
		detail_holder.time.setText(getResources().getString(R.string.detail_time));
		detail_holder.publisher.setText(getResources().getString(R.string.detail_pubish));
		if (FavoriteManager.getInstance().hasFav(book_id)) {
			detail_holder.fav.setText(R.string.detail_fav_success);
		} else {
			detail_holder.fav.setText(R.string.detail_fav);
		}
		// The related-book rows are cleared only when both are present in the layout.
		if (detail_holder.other_buy != null
				&& detail_holder.author_other != null) {
			detail_holder.other_buy.removeAllViews();
			detail_holder.author_other.removeAllViews();
		}
		if (BookShelfManager.getInstance().myBookId != null && BookShelfManager.getInstance().myBookId.indexOf(book_id) != -1) {
			detail_holder.shidu.setVisibility(View.INVISIBLE);
		}else{
			detail_holder.shidu.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * An existing dialog is reused, so `size` matters only when a new one is built. Any exception
	 * from show is caught and logged so it cannot crash the reply handler.
	 */
	private void showDownloadDialog(int size){
		if (downloadDialog == null) {
				downloadDialog = new BatDownloadDialog(LogicFace.currentActivity, this, R.style.custom_dialog,size);
		}
		try{
		downloadDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	/**
	 * setName runs before every show, so a reused dialog still shows the current user.
	 */
	private void showLookDialog(){
		if (accountDialog == null) {
			accountDialog = new AccountDialog(LogicFace.currentActivity, this,R.style.custom_dialog);
		} 
		accountDialog.setName();
		accountDialog.show();
	}
	
	/**
	 * Any open login dialog is dismissed and a new one is created, so each call can use a
	 * different context.
	 */
	public void showLoginDialog(Context cx) {
		if (loginDialog != null) {
			loginDialog.dismiss();
		} 
		loginDialog = new LoginDialog(cx, this, R.style.custom_dialog);
		loginDialog.show();
	}
	
	/**
	 * Back with lay_index above 0 steps back one view. At 0, an ad-opened screen returns to tab1.
	 * Other screens first switch from store to shelf, then show the exit dialog. CommentActivity
	 * sets its LogicFace flags and lets the default back handling run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(lay_index>0){
				backView();
				return true;
			}else if(lay_index == 0){
		        if(LogicFace.fromAd && !(this instanceof CommentActivity)){
					FusionCode.tabHost.setCurrentTabByTag("tab1");
		        	LogicFace.fromAd = false;
		        	LogicFace.isFromCommment = false;
		        	LogicFace.isFromBook = false;
		        	return true;
		        }
				if(!(this instanceof CommentActivity)){
					HomeActivity parent;
					if(getParent() instanceof BillboardActivity){
			    		parent = (HomeActivity)getParent().getParent();
			    	}else{
			    		parent = (HomeActivity)getParent();
			    	}
			    	// The store view is swapped for the shelf view when the shelf is hidden;
			    	// otherwise back on the shelf shows the exit dialog.
			    	if(parent.shelf.getVisibility() == View.INVISIBLE){
						LogicFace.getInstance().needShowProgress = true;
		           		parent.store.setVisibility(View.INVISIBLE);
		           		parent.shelf.setVisibility(View.VISIBLE);
		           	}else{
		           		parent.showExitDialog();
		           	}
					return true;
				}else{
	        		if(this instanceof CommentActivity){
		        		LogicFace.isFromCommment = true;
		        		LogicFace.isFromBook = false;
		        	}
				}
				
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A non-static inner class, so its constructor can read `detail` and the outer listeners
	 * directly.
	 */
	private class ViewHolder{
		public ImageView icon;
		public TextView book_name;
		public TextView author;
		public TextView time;
		public TextView publisher;
		public TextView leibie;
		public TextView size_info;
		public TextView money;
		public Button buy;
		public Button shidu;
		public Button fav;
		public TextView des;
		public TextView pinlun;
		public RatingBar star;
		public View to_pinlun;
		public LinearLayout other_buy;
		public LinearLayout author_other;
		public TextView buy_lab;
		public TextView author_lab;
		public LinearLayout ad_lay;
		public RelativeLayout buybook_lay;
		public RelativeLayout authorbook_lay;
		
		/**
		 * Binds the buy, try-read, favorite and comment buttons to their listeners as part of the
		 * lookups.
		 */
		public ViewHolder(){
			this.icon = (ImageView)detail.findViewById(R.id.cover);
			this.book_name = (TextView)detail.findViewById(R.id.name);
			this.author = (TextView)detail.findViewById(R.id.author);
			this.time = (TextView)detail.findViewById(R.id.time);
			this.publisher = (TextView)detail.findViewById(R.id.publish);
			this.leibie = (TextView)detail.findViewById(R.id.leibie);
			this.size_info = (TextView)detail.findViewById(R.id.size);
			this.money = (TextView)detail.findViewById(R.id.money);
			this.buy = (Button)detail.findViewById(R.id.buy);
			this.shidu = (Button)detail.findViewById(R.id.shidu);
			this.fav = (Button)detail.findViewById(R.id.fav);
			this.des = (TextView)detail.findViewById(R.id.desc);
			this.pinlun = (TextView)detail.findViewById(R.id.pinlun);
			this.star = (RatingBar)detail.findViewById(R.id.rating);
			this.to_pinlun = detail.findViewById(R.id.go_pinglun);
			this.other_buy = (LinearLayout)detail.findViewById(R.id.hor_listview);
			this.author_other = (LinearLayout)detail.findViewById(R.id.hor_listview_other);
			this.buy_lab = (TextView)detail.findViewById(R.id.buy_lab);
			this.author_lab = (TextView)detail.findViewById(R.id.author_lab);
			this.ad_lay = (LinearLayout)detail.findViewById(R.id.adLayout);
			this.buybook_lay = (RelativeLayout)detail.findViewById(R.id.buybook_lay);
			this.authorbook_lay = (RelativeLayout)detail.findViewById(R.id.authorbook_lay);
			
			buy.setOnClickListener(buyListener);
			shidu.setOnClickListener(tryListener);
			fav.setOnClickListener(favListener);
			to_pinlun.setOnClickListener(pinlunListener);
		}
	}
	
	/**
	 * Switches the panel to a related book and resets everything else. The buy label shows "buy"
	 * until buyRecordHandler replies, and the related rows are emptied so fillView can rebuild
	 * them.
	 */
	public void clearHolderData(RelativeItem item){
		book_id = item.book_id;
		book_name = item.name;
		comments = "";
		stars = "0";
		isFree = false;
		hasBuy = false;
		detail_holder.book_name.setText(item.name);
		detail_holder.icon.setImageResource(R.drawable.cover_default);
		detail_holder.author.setText("");
		detail_holder.money.setText("");
		detail_holder.pinlun.setText(getResources().getString(R.string.detail_pl));
		detail_holder.time.setText(getResources().getString(R.string.detail_time));
		detail_holder.publisher.setText(getResources().getString(R.string.detail_pubish));
		detail_holder.leibie.setText(getResources().getString(R.string.detail_category));
		detail_holder.size_info.setText(getResources().getString(R.string.detail_size) + "\t" + getResources().getString(R.string.detail_count));
		detail_holder.des.setText("");
		detail_holder.star.setRating(0);
		detail_holder.buy.setText(R.string.detail_buy);
		if(FavoriteManager.getInstance().hasFav(book_id)){
			detail_holder.fav.setText(R.string.detail_fav_success);
		}else{
			detail_holder.fav.setText(R.string.detail_fav);
		}
		detail_holder.other_buy.removeAllViews();
		detail_holder.author_other.removeAllViews();
	}
	
	/**
	 * Closes the panel's book. book_id becomes empty, so a later login skips the purchase-status
	 * request.
	 */
	public void clearHolderData(){
		book_id = "";
		isFree = false;
		hasBuy = false;
		detail_holder.book_name.setText("");
		detail_holder.icon.setImageResource(R.drawable.cover_default);
		detail_holder.author.setText("");
		detail_holder.money.setText("");
		detail_holder.pinlun.setText(getResources().getString(R.string.detail_pl));
		detail_holder.time.setText(getResources().getString(R.string.detail_time));
		detail_holder.publisher.setText(getResources().getString(R.string.detail_pubish));
		detail_holder.leibie.setText(getResources().getString(R.string.detail_category));
		detail_holder.size_info.setText(getResources().getString(R.string.detail_size) + "\t" + getResources().getString(R.string.detail_count));
		detail_holder.des.setText("");
		detail_holder.star.setRating(0);
		detail_holder.fav.setText(R.string.detail_fav);
		detail_holder.other_buy.removeAllViews();
		detail_holder.author_other.removeAllViews();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Asks the runtime for a garbage collection after destroy; the JVM may ignore the request.
		System.gc();
	};

	/**
	 * When Util.check rejects the input, the dialog stays open. Otherwise isClickLogin is set and
	 * the dialog closes; loginHandler clears the flag when a reply arrives.
	 */
	@Override
	public void onLoginClick(String name, String pwd) {
		if (Util.check(name,pwd)) {
			// 提交登陆
			FusionCode.isClickLogin = true;
			loginDialog.dismiss();
		}
	}

	@Override
	public void onRegistClick() {
		loginDialog.dismiss();
		Intent it = new Intent();
		it.setClass(this, RegistActivity.class);
		startActivity(it);
	}

	/**
	 * Logs out. The user fields are reset, use_id is set to "00000000", and the buttons show the
	 * login label again. Favorites and stored user info are cleared, and the purchased-list
	 * counter is reset with product_req_id incremented. Active downloads are failed, the HTTP
	 * observers are notified with 2, and uploads are cancelled.
	 */
	@Override
	public void onExitClick() {
		accountDialog.dismiss();
		FusionCode.hasLogin = false;
		FusionCode.isClickLogin = false;
		FusionCode.use_id = "00000000";
		FusionCode.user = null;
		LogicFace.collect_date = null;
		account.setText(R.string.login);
		if(freeAccount != null){
			freeAccount.setText(R.string.login);
		}
		FavoriteManager.getInstance().clear();
		SettingManager.getInstance().removeInfo();
		LogicFace.user_info = null;
		GetBuyManager.getInstance().resetNum();
		LogicFace.getInstance().product_req_id ++;
		LogicFace.getInstance().hasNobook = false;
		// Walking from the end keeps the remaining indexes valid if onFailedTask removes nodes
		// from localBookNodes.
		if (BookShelfManager.getInstance().localBookNodes.size() != 0) {
			for (int i = BookShelfManager.getInstance().localBookNodes.size() - 1; i >= 0; i--) {
				MyBookNode bookNode = BookShelfManager.getInstance().localBookNodes.get(i);
				if (bookNode.isDownloading2()) {
					BookShelfManager.getInstance().onFailedTask(bookNode);
				}
			}
		}
		HttpObservable.getInstance().noyifyHttp(2);
		UploadManager.getInstance().cancle();;
	}

	@Override
	public void onLookClick() {
		accountDialog.dismiss();
		Intent it = new Intent();
		it.setClass(this, AccountActivity.class);
		startActivity(it);
	}
	
	/**
	 * Goes back one level. Inside a BillboardActivity the parent handles it. Otherwise lay_index
	 * is decremented and the panel closes, restoring the screen's list and any header controls.
	 * SortActivity either closes its detail panel or steps back one sort level and reloads that
	 * list.
	 */
	public void backView(){
		if(getParent() instanceof BillboardActivity){ ((BillboardActivity)getParent()).backView(); return; } // 排行的详情属于 BillboardActivity
		lay_index--;
		if(this instanceof RecommActivity){
			((HomeActivity)getParent()).setSettingVisible(true);
			((HomeActivity)getParent()).setShelfVisible(true);
			int color = getResources().getColor(R.color.account_title_bg);
			FusionCode.title_img.setBackgroundColor(color);
        	clearHolderData();
			detail.setVisibility(View.INVISIBLE);
			((RecommActivity)this).getContent().setVisibility(View.VISIBLE);
			item_clicked = false;
		}
		if(this instanceof ProductActivity){
        	clearHolderData();
			detail.setVisibility(View.INVISIBLE);
			((ProductActivity)this).getContent().setVisibility(View.VISIBLE);
			((ProductActivity)this).home.setSettingProductVisible(true);
			if(((ProductActivity)this).getData().size() >0){
				((ProductActivity)this).setDownBtnVisiable(true);
			}
			item_clicked = false;
		}else if(this instanceof SearchActivity){
			((HomeActivity)getParent()).setSettingVisible(true);
			((HomeActivity)getParent()).setShelfVisible(true);
        	clearHolderData();
			detail.setVisibility(View.INVISIBLE);
			((SearchActivity)this).getContent().setVisibility(View.VISIBLE);
			item_clicked = false;
		}else if(this instanceof SortActivity){
			// With the detail panel open, the sort history steps back once and the list underneath
			// reappears.
			if(detail.getVisibility() == View.VISIBLE){
				((HomeActivity)getParent()).setSettingVisible(true);
				((HomeActivity)getParent()).setShelfVisible(true);
	        	clearHolderData();
				detail.setVisibility(View.INVISIBLE);
				((SortActivity)this).getContent().setVisibility(View.VISIBLE);
				SortManager.getInstance().backward();
			}else{
				SortManager.getInstance().backward();
				// Once the history is empty, an ad-opened sort screen reloads LogicFace.sort_id at
				// level "1"; otherwise it returns to the first-level list.
				if(SortManager.getInstance().getSize() == 0 && LogicFace.fromAd){
					((SortActivity)this).book_data = null;
					Vector<SortItem> items = SortManager.getInstance().getList(LogicFace.sort_id,"1");
					((SortActivity)this).freshUi(items);
				}else if(SortManager.getInstance().getSize() == 0){
					((SortActivity)this).book_data = null;
					Vector<SortItem> items = SortManager.getInstance().getFirstList();
					((SortActivity)this).getContent().setVisibility(View.INVISIBLE);
					((SortActivity)this).getFirstLsit().setVisibility(View.VISIBLE);
					if(items != null){
						((SortActivity)this).freshUi(items);
					}
				}else{
					((SortActivity)this).book_data = null;
					((SortActivity)this).setSortAdapter();
					// The list is reloaded for the current sort id at the decremented depth.
					// Example: lay_index 2 becomes 1, so getList(id, "1") runs.
					String id = SortManager.getInstance().getId();
					Vector<SortItem> items = SortManager.getInstance().getList(id,""+lay_index);
					((SortActivity)this).getContent().setVisibility(View.INVISIBLE);
					if(items != null){
						((SortActivity)this).freshUi(items);
					}
				}
				
			}
		}
		
	}

	/**
	 * Both choices close the dialog. Only the false choice sends the activation mail to
	 * LogicFace.user_info.name, with the reply going to mailhandler.
	 */
	@Override
	public void onActivateClick(boolean exitValue) {
		if(exitValue){
			activateDialog.dismiss();
		}else{
			activateDialog.dismiss();
			SendMailRequest sendMail = new SendMailRequest();
			sendMail.setHandler(mailhandler);
			sendMail.getJSONResponse(LogicFace.user_info.name);
		}
	}

	/**
	 * Both choices close and drop the dialog, so a later offer builds a new one. Only confirming
	 * opens the book picker.
	 */
	@Override
	public void onDowload(boolean exitValue) {
		if(exitValue){
			if (downloadDialog != null) {
				downloadDialog.dismiss();
				downloadDialog = null;
			}
			showChoiceDialog();	
		}else{
			if (downloadDialog != null) {
				downloadDialog.dismiss();
				downloadDialog = null;
			}
		}
	}
	
	
	/**
	 * Lists every book in `result`, all checked at first. Confirming drops the unchecked books and
	 * posts message 1 to btDownloadHandler when any remain. Closing the dialog in any way resets
	 * the ProductActivity switch. Requires `result` to be non-null.
	 */
	@SuppressWarnings("deprecation")
	public void showChoiceDialog() {
		final int size = result.size(); 
		String[] booksName = new String[size];
		final boolean[] checklist = new boolean[size];

		for (int i = size - 1; i >= 0; i--) {
			booksName[i] = result.get(i).name;
			checklist[i] = true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(LogicFace.currentActivity)
				.setTitle(R.string.btn_btdownload_choice)
				.setMultiChoiceItems(booksName, checklist, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which,boolean isChecked) {
								checklist[which] = isChecked;
							}
						})
				.setPositiveButton(R.string.account_commit,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Removal goes from the end so earlier indexes still match
										// checklist. Example: with 3 books and index 1 unchecked,
										// only that item is removed and 2 books are downloaded.
										for (int i = size - 1; i >= 0; i--) {
											if (checklist[i] == false) {
												BuyedListItem tempBuyedListItem = result.get(i);
												result.remove(tempBuyedListItem);
											}
										}
										if (result.size() > 0) {
											HomeActivity parent;
											if(getParent() instanceof BillboardActivity){
									    		parent = (HomeActivity)getParent().getParent();
									    	}else{
									    		parent = (HomeActivity)getParent();
									    	}
											// The download starts from a posted message carrying
											// the HomeActivity, which runs after this click
											// callback returns.
											btDownloadHandler
													.sendMessage(btDownloadHandler
															.obtainMessage(
																	1,
																	parent));
										}
									}
								})
						.setNegativeButton(R.string.account_cancle,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
		// The dialog is not cancelable, so it closes only through one of its two buttons.
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(BaseActivity.this instanceof ProductActivity){
					((ProductActivity)BaseActivity.this).resetSwitch();
				}
			}
            
        });
		dialog.show();

	}

    /**
     * Starts a shelf download for every book left in `result`, reporting to the shelf's
     * btDownloadHandler. It then switches to the shelf in store mode; on a ProductActivity it also
     * selects tab1.
     */
    private Handler btDownloadHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
					case 1:
						HomeActivity parent = (HomeActivity)msg.obj;
						for (BuyedListItem tempNode : result) {
							BookShelfLogic.getInstance().startDownloadTask(HomeActivity.bookShelf.btDownloadHandler, tempNode.book_id,
											tempNode.name, tempNode.category,tempNode.author,0, tempNode.free,tempNode.cover);
						}
						LogicFace.getInstance().needShowProgress = true;
						parent.store.setVisibility(View.INVISIBLE);
						parent.shelf.setVisibility(View.VISIBLE);
						HomeActivity.bookShelf.showYBorLocal(R.id.btn_store_mode);
						if(BaseActivity.this instanceof ProductActivity){
							FusionCode.tabHost.setCurrentTabByTag("tab1");
						}
						break;
                }
            }
    };
    
    /**
     * fillView appends thumbnails to the rows, so this relies on clearHolderData or initHolderData
     * having emptied them before the request went out.
     */
    private Handler relativeHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:
				rbi_data = RelativeBookManager.getInstance().doInfo(data);
				if(rbi_data != null){
					fillView(rbi_data);
				}
				break;
			case 500: 
			case 520:
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
    	}
    };

	/**
	 * INVISIBLE keeps the ad's space in the layout, so the panel below does not shift.
	 */
	public void showOrHideAd(boolean isShow){
		if (isShow) {
			detail_holder.ad_lay.setVisibility(View.VISIBLE);
		}else{
			detail_holder.ad_lay.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Needs info to be non-null. A book already on the shelf opens in the reader. Otherwise, with
	 * a network, its download starts with flag 0 for free books and 1 for paid ones.
	 * LogicFace.need_jump then chooses between switching to the shelf and showing a toast.
	 */
	public void goToShelf(){
		HomeActivity parent;
    	if(getParent() instanceof BillboardActivity){
    		parent = (HomeActivity)getParent().getParent();
    	}else{
    		parent = (HomeActivity)getParent();
    	}
    	if (BookShelfManager.getInstance().getAddBookPositon(info.id) != -1) {
			HomeActivity.bookShelf.readBook(0, info.id);
		} else {
			if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
				DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
				return;
			}
			BookShelfLogic.getInstance().startDownloadTask(HomeActivity.bookShelf.shelfHandler, info.id,info.name, info.category,info.author,0,isFree ? 0 : 1,info.cover);

			if (LogicFace.getInstance().need_jump) {
				LogicFace.getInstance().needShowProgress = true;
				parent.store.setVisibility(View.INVISIBLE);
				parent.shelf.setVisibility(View.VISIBLE);
				HomeActivity.bookShelf.showYBorLocal(R.id.btn_store_mode);
			}else{
				ToastUtil.showShotToast(R.string.shop_download_tip);
			}
		}

	}
	
	/**
	 * Clears hasClick and the SortActivity status flag for any reply, then fills the panel from
	 * the parsed detail. A null parse hides the buy button.
	 */
	private Handler infoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			hasClick = false;
			if(BaseActivity.this instanceof SortActivity){
				((SortActivity)BaseActivity.this).status = false;
			}
			switch (id) {
			case 300:
				scrollView.scrollTo(0, 0);
				info = BookInfoManager.getInstance().doInfo(data);
				if (info != null) {
					executeBookImg(info.cover);
					comments = info.comment_count;
					stars = info.star;
					book_name = info.name;
					detail_holder.buy.setVisibility(View.VISIBLE);
					detail_holder.book_name.setText(info.name);
					detail_holder.author.setText(info.author);
					detail_holder.time.setText(getResources().getString(R.string.detail_time) + Util.getTime(info.press_date));
					detail_holder.publisher.setText(getResources().getString(R.string.detail_pubish) + info.company_name);
					detail_holder.leibie.setText(getResources().getString(R.string.detail_category) +info.category);	  
					// A size or word count of "0" hides the whole size line, not just that value.
					if((info.size != null && info.size.equals("0")) || (info.words_count != null && info.words_count.equals("0"))){
						detail_holder.size_info.setVisibility(View.INVISIBLE);
					}else{
						detail_holder.size_info.setVisibility(View.VISIBLE);
						detail_holder.size_info.setText(getResources().getString(R.string.detail_size) + info.size + "\t" 
									+ getResources().getString(R.string.detail_count)+info.words_count);	  
					}
					if (info.ecoin.equals("0")) {
						detail_holder.money.setText(FusionCode.FREE);
						isFree = true;
						// Logged-in users get their buy label from buyRecordHandler; logged-out
						// users get it from shelf membership alone.
						if(!FusionCode.hasLogin){
							if(BookShelfManager.getInstance().myBookId.contains(info.id)){
								hasBuy = true;
								detail_holder.buy.setText(R.string.detail_read);
							}
						}
					} else {
						detail_holder.money.setText(info.ecoin + FusionCode.MONEY_UNIT);
						isFree = false;
						if(!FusionCode.hasLogin){
							if(BookShelfManager.getInstance().myBookId.contains(info.id)){
								hasBuy = true;
								detail_holder.buy.setText(R.string.detail_read);
							}else{
								detail_holder.buy.setText(R.string.detail_buy);
							}
						}
					}
					// The intro is indented with two full-width spaces.
					detail_holder.des.setText("　　" + info.intro);
					detail_holder.pinlun.setText(info.comment_count+"条评论");
					detail_holder.star.setRating(Float.parseFloat(info.star));
					comments = info.comment_count;
					stars = info.star;
				} else {
					detail_holder.buy.setVisibility(View.INVISIBLE);
				}
				// When logged in, the progress dialog stays open for buyRecordHandler, which
				// closes it after the purchase-status reply.
				if (!FusionCode.hasLogin) {
					BookInfoManager.getInstance().closeProgressDialog();
				}
				item_clicked = false;
				break;
			case 500:
			case 520:
				scrollView.scrollTo(0, 0);
				detail_holder.buy.setVisibility(View.INVISIBLE);
				if (!FusionCode.hasLogin) {
					BookInfoManager.getInstance().closeProgressDialog();
				}
				ToastUtil.showShotToast(R.string.connect_timeout);
				item_clicked = false;
				break;
			}
		}
	
	};
	
	/**
	 * Appends one tapped thumbnail per related book: the recoms list to other_buy and the others
	 * list to author_other. A row and its label are hidden when its list is empty. Always returns
	 * true.
	 */
	private boolean fillView(RelativeBookItem data){
		ArrayList<RelativeItem> others = data.others;
		ArrayList<RelativeItem> recoms = data.recoms;
		Iterator<RelativeItem> it_other = others.iterator();
		Iterator<RelativeItem> it_recoms = recoms.iterator();
		int i=0,j=0;
		
		
			if(recoms.size() == 0){
				detail_holder.buy_lab.setVisibility(View.GONE);
				detail_holder.buybook_lay.setVisibility(View.GONE);
			}else{
				detail_holder.buy_lab.setVisibility(View.VISIBLE);
				detail_holder.buybook_lay.setVisibility(View.VISIBLE);
			}
			while(it_recoms.hasNext()){
				it_recoms.next();
				View convertView = inflator.inflate(R.layout.image_list_item, null);
				convertView.setOnClickListener(other_buyListener);
				// The index tag lets the click listener find the same entry in rbi_data; the image
				// view's tag is the cover URL.
				convertView.setTag(Integer.valueOf(i));
				ImageView img_view = (ImageView) convertView.findViewById(R.id.image);
				img_view.setTag(recoms.get(i).cover);
				detail_holder.other_buy.addView(convertView);
				
				// getBitmap returns a bitmap right away or null. If null, the default cover shows
				// until the callback finds the view by its URL tag.
				Bitmap temp = ImageManager.getInstance().getBitmap(recoms.get(i).cover, new ImageManager.ImageCallback() {
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						// If the view has left the panel by the time the image arrives, the lookup
						// returns null and the bitmap is dropped.
						ImageView imageViewByTag = (ImageView) detail.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
				if (temp != null) {
					img_view.setImageBitmap(temp);
				} else {
					img_view.setImageResource(R.drawable.cover_default);
				}
				i++;
			}
			
			
			if(others.size() == 0){
				detail_holder.author_lab.setVisibility(View.GONE);
				detail_holder.authorbook_lay.setVisibility(View.GONE);
			}else{
				detail_holder.author_lab.setVisibility(View.VISIBLE);
				detail_holder.authorbook_lay.setVisibility(View.VISIBLE);
			}
			while(it_other.hasNext()){
				it_other.next();
				View convertView = inflator.inflate(R.layout.image_list_item, null);
				convertView.setOnClickListener(author_otherListener);
				convertView.setTag(Integer.valueOf(j));
				ImageView img_view = (ImageView) convertView.findViewById(R.id.image);
				img_view.setTag(others.get(j).cover);
				detail_holder.author_other.addView(convertView);
				
				Bitmap temp = ImageManager.getInstance().getBitmap(others.get(j).cover, new ImageManager.ImageCallback() {
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) detail.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
				if (temp != null) {
					img_view.setImageBitmap(temp);
				} else {
					img_view.setImageResource(R.drawable.cover_default);
				}
				j++;
			}
		
		return true;
	}
	
	/**
	 * Tags the cover view with its URL so the asynchronous callback can find it; a cached bitmap
	 * is shown right away.
	 */
	private void executeBookImg(String url) {
		detail_holder.icon.setTag(url);
		Bitmap temp = ImageManager.getInstance().getBitmap(url,new ImageManager.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) detail.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
		if (temp != null) {
			detail_holder.icon.setImageBitmap(temp);
		} else {
			detail_holder.icon.setImageResource(R.drawable.cover_default);
		}
	}
	
	/**
	 * Replaces the contents of `result`, creating the list on first use, so the batch-download
	 * dialog can work from a list supplied by the caller.
	 */
	public void resetResult(ArrayList<BuyedListItem> right_data){
		if(result == null){
			result = new ArrayList<BuyedListItem>();
		}
		result.clear();
		result.addAll(right_data);
	}
	
	/**
	 * Uses the server timestamp from login to decide where favorites come from. With no stored
	 * collect_date, or a newer server value, they are fetched into updateFavHandler; otherwise
	 * they are loaded from the local database.
	 */
	private Handler dateHandler = new Handler() {
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:
				LoginManager.getInstance().closeProgressDialog();
				 String date = GetTimestampManager.getInstance().doDate(data);
				 if(date != null){
					 if(LogicFace.collect_date == null){
						 FavoriteManager.getInstance().getData(updateFavHandler);
					 }else{
						 if(LogicFace.collect_date != null){
							 // Both values are compared as ints. Example: server 12 against stored
							 // 9 triggers a fetch. If either parse fails, both stay 0 and the
							 // local database is used.
							 int temp1 = 0,temp2 = 0;
							 try{
								 temp1 = Integer.parseInt(date);
								 temp2 = Integer.parseInt(LogicFace.collect_date);
							 }catch(NumberFormatException e){
								 e.printStackTrace();
							 }
							 if(temp1 > temp2){
								 FavoriteManager.getInstance().getData(updateFavHandler);
							 }else{
								 List<FavInfo> temp = FavoriteManager.getInstance().getAllFromDb(); 
								 Iterator<FavInfo> it = temp.iterator();
								 while(it.hasNext()){
									 FavInfo info = it.next();
									 FavoriteManager.getInstance().add(info.book_id);
								 }
							 }
						 }
						 
					 }
				 }
				break;
			case 500:
			case 520:
				LoginManager.getInstance().closeProgressDialog();
				break;
			}
		}
	};
	
	/**
	 * Replaces the favorite set from the fetched list, and closes the favorite progress dialog in
	 * every case.
	 */
	private Handler updateFavHandler = new Handler() {
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:
				FavoriteManager.getInstance().parseList(data);
				FavoriteManager.getInstance().closeProgressDialog();
				break;
			case 500:
			case 520:
				FavoriteManager.getInstance().closeProgressDialog();
				break;
			}
		}
	};
	
	/**
	 * Records whether the detail ad request succeeded, then adds the parsed ad to the panel
	 * through initAdb.
	 */
	protected Handler detailAdHandler = new Handler() {
		public void handleMessage(Message msg) {
			int id = msg.what;
			Object data = msg.obj;
			switch (id) {
			case 300:
				// The flag is set before parsing, so it stays true even when the parse returns
				// null and no ad is shown.
				hasGetDetailAd = true;
				DetailAdItem temp = AdvManager.getInstance().parseBookDetailAd(data);
				if(temp != null){
					initAdb(temp);
				}
				break;
			case 500:
			case 520:
				hasGetDetailAd = false;
				break;
			}
		}
	};
	
	protected boolean hasGetDetailAd;
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

    /**
     * Images load only while the list is idle. Stopping re-enables them and refreshes the list;
     * any other scroll state pauses them without a refresh. Only the first non-null adapter among
     * the three is affected.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
        	if(refreshAdapter != null){
				refreshAdapter.setImgStatus(true);
				refreshAdapter.notifyDataSetChanged();
			}else if(sort_refreshAdapter != null){
				sort_refreshAdapter.setImgStatus(true);
				sort_refreshAdapter.notifyDataSetChanged();
			}else if(product_refreshAdapter != null){
				product_refreshAdapter.setImgStatus(true);
				product_refreshAdapter.notifyDataSetChanged();
			}

        }else{
			if(refreshAdapter != null){
				refreshAdapter.setImgStatus(false);
			}else if(sort_refreshAdapter != null){
				sort_refreshAdapter.setImgStatus(false);
			}else if(product_refreshAdapter != null){
				product_refreshAdapter.setImgStatus(false);
			}
        }
    	
    }

}
