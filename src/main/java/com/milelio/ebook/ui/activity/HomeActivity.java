/*
 * Runs the app's main screen as an ActivityGroup with two sibling views, the shelf and the store,
 * where the store holds a five-tab TabHost of embedded activities. A fresh start with
 * LogicFace.doStart set builds the views and the BookShelf. On first start it also sends a
 * notify-registration request, and it starts PushService when that service is not running. Any
 * other start marks the instance killed, finishes it and relaunches Main. Results from child
 * screens arrive in onActivityResult, keyed by result code, and drive the shelf: a bought book is
 * downloaded or read, a local file is imported, or favourites are refreshed. Confirming exit fails
 * pending downloads, closes the database and finishes, and onDestroy then ends the process.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.Main;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.GetTimestampManager;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.logic.upload.UploadManager;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.RegNotifyRequest;
import com.milelio.ebook.service.push.PushService;
import com.milelio.ebook.ui.activity.account.RegistActivity;
import com.milelio.ebook.ui.activity.bookshelf.BookShelf;
import com.milelio.ebook.ui.activity.dialog.ExitDialog;
import com.milelio.ebook.ui.activity.dialog.ExitDialogListener;
import com.milelio.ebook.ui.activity.dialog.LoginDialog;
import com.milelio.ebook.ui.activity.dialog.LoginDialogListener;
import com.milelio.ebook.ui.activity.more.HelpActivity;
import com.milelio.ebook.ui.activity.more.ProductActivity;
import com.milelio.ebook.ui.activity.more.SettingActivity;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.activity.store.BillboardActivity;
import com.milelio.ebook.ui.activity.store.RecommActivity;
import com.milelio.ebook.ui.activity.store.SearchActivity;
import com.milelio.ebook.ui.activity.store.SortActivity;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.EncodingDetect;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

public class HomeActivity extends ActivityGroup implements
		TabHost.OnTabChangeListener, LoginDialogListener, ExitDialogListener {
	private RelativeLayout product_title;
    private RelativeLayout other_title;
	public LinearLayout layout1;
	LinearLayout layout2, layout3, layout4, layout5;
	/**
	 * Static, so the shelf handlers and views stay reachable from other classes; it is replaced on
	 * each fresh onCreate.
	 */
	public static BookShelf bookShelf; // ybshelf and local
	/**
	 * Set when the shelf button is pressed, to the store page shown at that moment.
	 */
	public BaseActivity storeActivity;
	private Button to_shelf;
	private Button to_setting;
	private Button product_to_setting;
	private Button to_download;
	public View shelf;
	public View store;

	private LoginDialog loginDialog = null;
	private ExitDialog exitDialog = null;
	/**
	 * Set only when onCreate gives up. onResume and onPause then skip their work, and onDestroy
	 * skips System.exit.
	 */
	private boolean isKilled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// Both conditions must hold; a restored bundle or doStart being false sends the app back
		// through Main instead.
		if (LogicFace.doStart && savedInstanceState == null) {
			LogicFace.currentActivity = this;
			initView();
			LogicFace.changeDBDataAfterUpdate();
			bookShelf = new BookShelf(this);

			if (LogicFace.isFirstStartUp) {
				RegNotifyRequest req = new RegNotifyRequest();
				// The reply reaches the handler field below: code 300 with result "1000" and data
				// stores isFirst false, and codes 500 and 520 store isFirst true.
				req.setHandler(handler);
				req.getJSONResponse(LogicFace.deviceId);
			}
			if (!Util.isServiceOn(this)) {
				PushService.actionStart(getApplicationContext());
			}
			// Both flags are cleared right after HelpActivity is launched, so help shows once for
			// each time a flag is raised.
			if (LogicFace.isFirstStartUp || LogicFace.getInstance().needCopy) {
				startActivity(new Intent(this, HelpActivity.class));
				LogicFace.isFirstStartUp = false;
				LogicFace.getInstance().needCopy = false;
			}
		} else {
			isKilled = true;
			finish();
			startActivity(new Intent(this, Main.class));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isKilled) {
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isKilled) {
			StatService.onResume(this);
			LogicFace.isReadingBook = false;
			LogicFace.currentActivity = this;
			// Tabs are built only while FusionCode.tabHost is null, so later resumes keep the
			// existing tabs and the selected tab.
			if (FusionCode.tabHost == null) {
				initTabhost();
			}
			// The out-of-memory flag is shown as a dialog once and then cleared, so the next
			// resume does not repeat it.
			if(LogicFace.isOutOfMemory){
				DialogUtil.confirmDialogKill(LogicFace.currentActivity , R.string.tip_memory_out);
				LogicFace.isOutOfMemory = false;
			}
		}
	}
	public Button getDownBtn(){
        return to_download;
    }
	
	/**
	 * These toggles use INVISIBLE rather than GONE, so the title bar keeps its layout space either
	 * way.
	 */
	public void setSettingVisible(boolean isVisiable) {
		if (isVisiable)
			to_setting.setVisibility(View.VISIBLE);
		else
			to_setting.setVisibility(View.INVISIBLE);
	}

	public void setSettingProductVisible(boolean isVisiable) {
		if (isVisiable)
			product_to_setting.setVisibility(View.VISIBLE);
		else
			product_to_setting.setVisibility(View.INVISIBLE);
	}

	public void setShelfVisible(boolean isVisiable) {
		if (isVisiable)
			to_shelf.setVisibility(View.VISIBLE);
		else
			to_shelf.setVisibility(View.INVISIBLE);
	}

	/**
	 * Exactly one of the two title bars is visible after each call.
	 */
	public void setProductTitleVisible(boolean isVisiable) {
		if (isVisiable) {
			product_title.setVisibility(View.VISIBLE);
			other_title.setVisibility(View.INVISIBLE);
		} else {
			product_title.setVisibility(View.INVISIBLE);
			other_title.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		shelf = findViewById(R.id.shelf);
		store = findViewById(R.id.store);
		FusionCode.title_img = (RelativeLayout) findViewById(R.id.father_lay);
		// The store buttons are looked up inside the store view, not in the whole activity layout.
		to_shelf = (Button) store.findViewById(R.id.btn_shelf);
		to_shelf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hidekeyboard();
				Activity act = getCurrentActivity();
				// BillboardActivity is itself an ActivityGroup, so one more level is unwrapped to
				// reach the page actually shown.
				if (act instanceof BillboardActivity) {
					act = ((ActivityGroup) act).getCurrentActivity();
				}
				storeActivity = (BaseActivity) act;
				bookShelf.refreshViewChangeMode();
				// needShowProgress is raised before each switch to the shelf here, in the back-key
				// path and in the 9000 download path.
				LogicFace.getInstance().needShowProgress = true;
				store.setVisibility(View.INVISIBLE);
				shelf.setVisibility(View.VISIBLE);
			}
		});

		to_setting = (Button) store.findViewById(R.id.btn_setting);
		to_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, SettingActivity.class);
				// Request code 0 is the only one used; onActivityResult tells results apart by
				// result code alone.
				startActivityForResult(intent, 0);
			}
		});

		product_to_setting = (Button) store.findViewById(R.id.product_btn_setting);
		product_to_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, SettingActivity.class);
				startActivityForResult(intent, 0);
			}

		});

		to_download = (Button) store.findViewById(R.id.btn_downloadall);
		product_title = (RelativeLayout) store.findViewById(R.id.product_title_lay);
		other_title = (RelativeLayout) store.findViewById(R.id.father_lay);
	}

	public void initTabhost() {
		TabHost tabHost = (TabHost) store.findViewById(R.id.tabhost_approval);
		// The local activity manager must be attached before addTab is given Intent content, or
		// the embedded activities cannot be started.
		tabHost.setup(this.getLocalActivityManager());
		tabHost.setOnTabChangedListener(this);

		// Each tab indicator is inflated from its own layout, and its tab_label text is set from a
		// string resource.
		layout1 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.recommend_menu, null);
		TextView textview1 = (TextView) layout1.findViewById(R.id.tab_label);
		textview1.setText(getString(R.string.menu_command));
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(layout1)
				.setContent(new Intent(HomeActivity.this, RecommActivity.class)));

		layout2 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.paihang_menu, null);
		TextView textview2 = (TextView) layout2.findViewById(R.id.tab_label);
		textview2.setText(getString(R.string.menu_paihang));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(layout2)
				.setContent(
						new Intent(HomeActivity.this, BillboardActivity.class)));

		layout3 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.sort_menu, null);
		TextView textview3 = (TextView) layout3.findViewById(R.id.tab_label);
		textview3.setText(getString(R.string.menu_fenlei));
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(layout3)
				.setContent(new Intent(HomeActivity.this, SortActivity.class)));

		layout4 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.search_menu, null);
		TextView textview4 = (TextView) layout4.findViewById(R.id.tab_label);
		textview4.setText(getString(R.string.menu_search));
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator(layout4)
				.setContent(new Intent(HomeActivity.this, SearchActivity.class)));

		layout5 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.more_menu, null);
		TextView textview5 = (TextView) layout5.findViewById(R.id.tab_label);
		textview5.setText(getString(R.string.menu_more));
		tabHost.addTab(tabHost
				.newTabSpec("tab5")
				.setIndicator(layout5)
				.setContent(new Intent(HomeActivity.this, ProductActivity.class)));
		tabHost.setCurrentTabByTag("tab1");
		// The host is published only after all five tabs exist and tab1 is selected; onResume
		// relies on this field being non-null.
		FusionCode.tabHost = tabHost;
	}

	@Override
	public void onTabChanged(String tabId) {
		// While fromAd is set, moving to any tab other than tab3 clears it with the two related
		// flags; selecting tab3 keeps all three.
		if (!tabId.equals("tab3") && LogicFace.fromAd) {
			LogicFace.fromAd = false;
			LogicFace.isFromCommment = false;
			LogicFace.isFromBook = false;
		}
		System.gc();

	}

	public void showLoginDialog() {
		// The dialog is created once and then reused, so it stays tied to whichever activity was
		// current at its first show.
		if (loginDialog == null) {
			loginDialog = new LoginDialog(LogicFace.currentActivity, this,
					R.style.custom_dialog);
		}
		loginDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// D-pad keys are consumed here and never reach super.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			return flag;
		}
		// Back steps from the store to the shelf, and from the shelf to the exit dialog; if
		// neither view is visible, super handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (store.getVisibility() == View.VISIBLE) {
				LogicFace.getInstance().needShowProgress = true;
				store.setVisibility(View.INVISIBLE);
				shelf.setVisibility(View.VISIBLE);
				return flag;
			} else if (shelf.getVisibility() == View.VISIBLE) {
				showExitDialog();
				return flag;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Both cases hide LogicFace.gl_view before showing their target view; any other what value
	 * does nothing.
	 */
	public Handler anim_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 1: // to shelf
				LogicFace.gl_view.setVisibility(View.INVISIBLE);
				shelf.setVisibility(View.VISIBLE);
				break;

			case 2: // to store
				LogicFace.gl_view.setVisibility(View.INVISIBLE);
				store.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen may have made itself current, so this activity reclaims the role before
		// the dialogs and shelf calls below.
		LogicFace.currentActivity = this;
		// The switch is on resultCode, not requestCode: 9003 opens login, 9000 handles a bought
		// book, 9001 imports a file and 9002 refreshes favourites.
		switch (resultCode) {
		case 9003: {
			showLoginDialog();
		}
			break;

		case 9000: {
			bookShelf.favWindow.dismiss();
			BuyedListItem temItem = LogicFace.tempItem;
			int position = BookShelfManager.getInstance().getAddBookPositon(
					temItem.book_id);
			// Position -1 means the book is not yet on the shelf, so it is downloaded; otherwise
			// the copy already there is opened for reading.
			if (position == -1) {
				if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
					DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
					// With no network, this break leaves the switch before LogicFace.tempItem is
					// set to null.
					break;
				} else {
					BookShelfLogic.getInstance().startDownloadTask(
							bookShelf.shelfHandler, temItem.book_id,
							temItem.name, temItem.category, temItem.author,
							0, temItem.free,
							temItem.cover);
					// need_jump picks between moving straight to the shelf in store mode and
					// staying here with a toast.
					if (LogicFace.getInstance().need_jump) {
						LogicFace.getInstance().needShowProgress = true;
						store.setVisibility(View.INVISIBLE);
						shelf.setVisibility(View.VISIBLE);
						bookShelf.showYBorLocal(R.id.btn_store_mode);
					}else{
						ToastUtil.showShotToast(R.string.shop_download_tip);
					}
				}
			}else{
			    bookShelf.readBook(0,temItem.book_id);
			}
			LogicFace.tempItem =null;
		}
			break;

		case 9001: {
			String filepath = data.getStringExtra("filepath");
			String md5 = Util.getFileMD5(filepath);
			boolean isBookexist = false;
			// The chosen file is a duplicate when its MD5 matches any local book's md5.
			for (int i = BookShelfManager.getInstance().localBookNodes.size() - 1; i >= 0; i--) {
			    MyBookNode tempBookNode = BookShelfManager.getInstance().localBookNodes.get(i);
				if (md5.equals(tempBookNode.md5)) {
					isBookexist = true;
					break;
				}
			}
			if (isBookexist) {
				ToastUtil.showLongToast(R.string.tip_book_exist);
				bookShelf.showYBorLocal(R.id.btn_local_mode);
			} else {
				// The new book takes the id returned by getMinBookId.
				String bookId = BookShelfManager.getInstance().getMinBookId();
				String[] partsStrings = Util.split2(filepath, "/");
				String filename = partsStrings[partsStrings.length - 1];
				String bookName;
				// The type test here uses indexOf, while the branches below use endsWith. A name
				// like x.y.ext loses only the part after its last dot. A name holding a marker
				// that it does not end with is trimmed, but it matches no branch, so no book node
				// is added.
				if (filename.indexOf(FusionCode.FILE_TXT) != -1
						|| filename.indexOf(FusionCode.FILE_EPUB) != -1
						|| filename.indexOf(FusionCode.FILE_HTML) != -1) {
					bookName = filename.substring(0, filename.lastIndexOf("."));
				} else {
					bookName = filename;
				}

				String author = getString(R.string.unknown);
				String category = getString(R.string.unknown);
				MyBookNode bookNode = new MyBookNode();
				bookNode.bookId = bookId;
				bookNode.bookName = bookName;
				bookNode.catid = category;
				bookNode.timeStatus = System.currentTimeMillis();
				bookNode.authorName = author;
				bookNode.coverPath = "";
				bookNode.md5 = md5;
				// Text and HTML files are read in place and marked parsed, with message 339 to the
				// shelf. EPUB files are marked downloaded, get an install path from the book id,
				// and are passed to the shelf in message 312.
				if (filename.endsWith(FusionCode.FILE_TXT)) {
					bookNode.status = MyBookNode.STATUS_PARSE_SUCCESS;
					bookNode.installPath = filepath;
					bookNode.savePath = filepath;
					bookNode.encodeType = EncodingDetect.getJavaEncode(filepath);
					BookShelfLogic.getInstance().addBookToTop(bookNode, 1);
					bookShelf.shelfHandler.sendEmptyMessage(339);
				} else if (filename.endsWith(FusionCode.FILE_EPUB)) {
					bookNode.status = MyBookNode.STATUS_DOWNLOAD_FINISH;
					bookNode.installPath = LogicFace.getInstance()
							.getInstallPathById(bookId);
					bookNode.savePath = filepath;
					bookNode.msgHandler = bookShelf.shelfHandler;
					BookShelfLogic.getInstance().addBookToTop(bookNode, 1);
					bookShelf.shelfHandler.sendMessage(bookShelf.shelfHandler
							.obtainMessage(312, bookNode));
				} else if (filename.endsWith(FusionCode.FILE_HTML)) {
					bookNode.status = MyBookNode.STATUS_PARSE_SUCCESS;
					bookNode.installPath = filepath;
					bookNode.savePath = filepath;
					bookNode.encodeType = "utf-8";
					BookShelfLogic.getInstance().addBookToTop(bookNode, 1);
					bookShelf.shelfHandler.sendEmptyMessage(339);
				}
				// Local mode is shown even when the file matched none of the three types and
				// nothing was added.
				bookShelf.showYBorLocal(R.id.btn_local_mode);
			}
		}
			break;

		case 9002: {
			// The handler is registered before the request starts, so the date results have a
			// receiver.
			GetTimestampManager.getInstance().registerHandler(
					bookShelf.fav.dateHandler);
			GetTimestampManager.getInstance().getDateProgress();
		}
			break;
		default:
			break;
		}
	}

	public void showExitDialog() {
		// Created lazily and reused, like the login dialog.
		if (exitDialog == null)
			exitDialog = new ExitDialog(LogicFace.currentActivity, this,
					R.style.custom_dialog);
		exitDialog.show();
	}

	@Override
	public void onExitClick(boolean exitValue) {
		if (exitValue) {
			exitDialog.dismiss();
			if (BookShelfManager.getInstance().ybBookNodes.size() != 0) {
				// Each shelf list is walked from its last index down, and every node still
				// downloading is passed to onFailedTask before exit.
				for (int i = BookShelfManager.getInstance().ybBookNodes.size() - 1; i >= 0; i--) {
				    MyBookNode bookNode = BookShelfManager.getInstance().ybBookNodes.get(i);
					if (bookNode.isDownloading2()) {
						BookShelfManager.getInstance().onFailedTask(bookNode);
					}
				}
			}
			if (BookShelfManager.getInstance().localBookNodes.size() != 0) {
				for (int i = BookShelfManager.getInstance().localBookNodes.size() - 1; i >= 0; i--) {
				    MyBookNode bookNode = BookShelfManager.getInstance().localBookNodes.get(i);
					if (bookNode.isDownloading2()) {
						BookShelfManager.getInstance().onFailedTask(bookNode);
					}
				}
			}
			HttpObservable.getInstance().noyifyHttp(2);
			UploadManager.getInstance().cancle();
			System.gc();
			// Embedded tab activities are removed before the database is closed and the group
			// finishes.
			getLocalActivityManager().removeAllActivities();
			if (LogicFace.db != null) {
				LogicFace.db.closeDatabase();
			}
			finish();
		} else {
			exitDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isKilled) {
			return;
		}
		// A normal destroy ends the process, so static state such as FusionCode.tabHost and
		// bookShelf is never carried into the next launch.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isKilled) {
			return;
		}
		// Only an instance that ran StatService.onResume reports the matching pause.
		StatService.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isKilled) {
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

	@Override
	public void onLoginClick(String name, String pwd) {
		// When Util.check rejects the input, the dialog stays open and isClickLogin is not set.
		if (Util.check(name, pwd)) {
			FusionCode.isClickLogin = true;
			loginDialog.dismiss();
		}

	}

	@Override
	public void onRegistClick() {
		loginDialog.dismiss();
		Intent it = new Intent();
		it.setClass(HomeActivity.this, RegistActivity.class);
		startActivity(it);

	}

	/**
	 * Receives replies to the first-start RegNotifyRequest sent in onCreate and records the
	 * outcome in the isFirst preference; message codes it does not know are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300: {
				JSONObject json = (JSONObject) object;
				if (json.has("result")) {
					try {
						// Only result "1000" with a data field clears isFirst; any other result
						// leaves the preference unchanged.
						if (json.getString("result").equals("1000")) {
							if (json.has("data")) {
								LogicFace.sPrefer.edit()
										.putBoolean("isFirst", false).commit();
							}
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				break;

			case 500:
			case 520: {
				LogicFace.sPrefer.edit().putBoolean("isFirst", true).commit();
			}
				break;
			}
		}
	};
}
