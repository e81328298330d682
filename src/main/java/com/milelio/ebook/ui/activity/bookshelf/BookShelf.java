/*
 * Runs the bookshelf screen inside HomeActivity. It shows the user's books either as a paged grid
 * or as a list, and switches between the store shelf (showType 0) and the local shelf (showType
 * 1). It sorts and searches the books and routes taps either to download pause/continue or to
 * opening a book. BookShelfManager.myBookNodes is the shared working list, rebuilt from
 * ybBookNodes or localBookNodes. While isSearched is true, searchList is shown instead, and every
 * Handler callback redraws searchList rather than rebuilding the shelf. Display mode, shelf type
 * and sort order are saved through SettingManager. The constructor registers the Handlers, builds
 * the two popups and only then calls initView.
 */
package com.milelio.ebook.ui.activity.bookshelf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SDNotEnouchSpaceException;
import com.milelio.ebook.logic.SDUnavailableException;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.GetTimestampManager;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.store.BookInfo;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.upload.UploadManager;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.HtmlActivity;
import com.milelio.ebook.ui.activity.dialog.LocBookRefreshDialogListener;
import com.milelio.ebook.ui.activity.dialog.LocBookUpdateDialogListener;
import com.milelio.ebook.ui.activity.dialog.LocalBookRefreshDialog;
import com.milelio.ebook.ui.activity.dialog.LocalBookUpdateDialog;
import com.milelio.ebook.ui.adapter.BookShelfAdapter;
import com.milelio.ebook.ui.myview.FavView;
import com.milelio.ebook.ui.myview.ShelvesView;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.EncodingDetect;
import org.json.JSONObject;
import com.milelio.ebook.util.PinyinComparator;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One object receives button clicks, grid/list item clicks and long clicks, raw touches, gesture
 * callbacks, list scroll events and both local-book dialog callbacks, so all of them share the
 * fields below.
 */
public class BookShelf implements OnClickListener, OnItemLongClickListener, OnItemClickListener, OnGestureListener, OnTouchListener, OnScrollListener, LocBookUpdateDialogListener, LocBookRefreshDialogListener {

	/**
	 * Guards the local button against repeated taps: set when ReActivity is started, and cleared
	 * by btnResetHandler 900 ms later, so taps inside that window start nothing.
	 */
	private boolean is_localBtn_clicked = false;

	private HomeActivity bookStoreActivity;

	private RelativeLayout relativeLayout_Layout, relativeLayout_shelfList;  // bookShelf本体
	private LinearLayout linearLayout_bottommenu;// 书架底部menu +search

	private RelativeLayout relativeLayout_title_bookshelf;  // title
	private View title_position;//书架模式选项下拉提示的位置。
	private ShelvesView mGrid;	 // 翻页  Grid
	private ListView mList;		//  List
	private BookShelfAdapter adapter_grid; // Grid生成器  翻页模式选择 flag = 0
	private BookShelfAdapter adapter_list; // list生成器 list模式选择 flag = 1
	private RelativeLayout relativeLayout_search; //有搜索框的 layout
	private LinearLayout relativeLayout_shelves, linearLayout_search; // 图书展示区域   搜索栏
	/**
	 * Layout params of the shelf area, kept so onScroll can change its top margin when the search
	 * bar is hidden or shown.
	 */
	private RelativeLayout.LayoutParams layoutParams;
	private Button bt_bookStore, bt_favorite, bt_local, bt_select, bt_refresh, button_default, button_bookName, button_author, button_class, button_gridMode;
	private EditText editText_search;
	private ImageView imageView_searchIcon, imageView_line;

	/**
	 * True while the search bar is visible; only the drag handling in onScroll(MotionEvent, ...)
	 * flips it.
	 */
	private boolean showFlag = false;
	private GestureDetector mGestureDetector;
	/**
	 * Minimum vertical drag, in pixels between the down event and the current event, before the
	 * search bar is hidden or shown.
	 */
	private static final int FLING_MIN_DISTANCE = 80;
	/**
	 * First visible position of whichever grid or list last scrolled; the search bar is revealed
	 * only when this is 0, that is at the top.
	 */
	private int firstVisibleItem;
	private int currentMode = 0; //显示模式。0 翻页  1 列表
	/**
	 * Sort order 0..3 (default, book name, author, class), passed to pinyinComparator.xuanZe and
	 * matching the four bottom sort buttons; saved as settingNode.orderType.
	 */
	private int orderType; // 排序类型
	private LocalBookUpdateDialog locLoginDialog;
	private LocalBookRefreshDialog locRefreshDialog;

	/**
	 * Chooses which source list refreshView copies into myBookNodes and is passed to search,
	 * delete and download calls.
	 */
	private int showType = 0;//0  云版本    1 单机版
	private PinyinComparator pinyinComparator;
	/**
	 * Result of getBookNodesByKey for the last non-empty keyword; it is only displayed while
	 * isSearched is true.
	 */
	private List<MyBookNode> searchList = null;// 搜索的图书List
	private boolean isSearched; //是否进行了搜索

	/**
	 * The favorites view and popup are built once in the constructor and reused on each tap of the
	 * favorite button.
	 */
	public FavView fav;// 收藏模块，提前准备好
	public PopupWindow favWindow;//底部收藏模块
	public PopupWindow book_SelectWindow;//切换到本地书城菜单项


	/**
	* Desc:书架模块构造函数
	*/
	public BookShelf(HomeActivity activity) {
		// shelfHandler and delCloundHandler are field initializers, so they already exist here;
		// they are created on the constructing thread's Looper, so their messages run on the
		// thread that built this shelf.
		this.bookStoreActivity = activity;
		BookShelfLogic.getInstance().registerHandler(shelfHandler);
		BookShelfLogic.getInstance().registerNewHandler(delCloundHandler);
		pinyinComparator = new PinyinComparator();

		//收藏夹
		View favView = activity.getLayoutInflater().inflate(R.layout.favorite, null);
		fav = new FavView(favView);

		// Full-width popup sized to the screen height minus the status bar; the last argument
		// makes it focusable.
		favWindow = new PopupWindow(favView, LayoutParams.FILL_PARENT, LogicFace.screenHeight_statusBar,true);
		favWindow.setAnimationStyle(R.style.favAnimation);
		// 设置弹出窗体可点击
		favWindow.setBackgroundDrawable(new BitmapDrawable());
		favWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Restores the progress flag that the favorite button cleared before opening this
				// popup, and empties the favorites view for the next opening.
				LogicFace.getInstance().needShowProgress = true;
				fav.clear();
			}
		});

		View selectView = activity.getLayoutInflater().inflate(R.layout.shelf_mode_panel, null);
		// The Select_Panel instance is not stored; the two button listeners keep it alive and
		// forward their ids to showYBorLocal.
		new Select_Panel((Button)selectView.findViewById(R.id.btn_store_mode),(Button)selectView.findViewById(R.id.btn_local_mode));

		book_SelectWindow = new PopupWindow(selectView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		// 设置弹出窗体可点击
		book_SelectWindow.setBackgroundDrawable(new BitmapDrawable());
		book_SelectWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				
			}
		});
		
		// Must run last: initView registers shelfHandler and needs the activity's shelf view, and
		// it calls initDownloadManager to attach shelfHandler to every book node.
		initView(activity.shelf);
	}

	/**
	 * Desc: 选择本地和云版本初始化
	 * 
	 * @param which
	 *            被点击按钮的ID（云版本或单机版）
	 */
	public void showYBorLocal(int which) {
		// Picking the shelf type that is already active only closes the popup. Otherwise it
		// switches the type and toggles the refresh button, then clears the keyword. refreshView
		// rebuilds myBookNodes and resets isSearched. The type is saved, and in list mode the sort
		// is applied again.
		switch (which) {
		case R.id.btn_store_mode:
			bt_select.setText(R.string.store_book);
			if(showType == 0){
				book_SelectWindow.dismiss();
				return;
			}
			showType = 0;
			bt_refresh.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_local_mode:
			bt_select.setText(R.string.local_book);
			if(showType == 1){
				book_SelectWindow.dismiss();
				return;
			}
			showType = 1;
			bt_refresh.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

		// Clears the old keyword so the field does not suggest a search that refreshView is about
		// to cancel.
		editText_search.setText("");
		refreshView(true);
		SettingManager.getInstance().settingNode.showType = showType;
		SettingManager.getInstance().updateSettings();
		book_SelectWindow.dismiss();

		// Only list mode needs extra work. The store shelf highlights the saved sort button and
		// shows the sorted list with its bottom menu. The local shelf hides the bottom menu and
		// keeps the unsorted order refreshView just set.
		if (currentMode == 1) {
			if (showType == 0) {
				switch (orderType) {
				case 0:
					buttonDefaultClicked();
					break;
				case 1:
					buttonBookNameClicked();
					break;
				case 2:
					buttonAuthorClicked();
					break;
				case 3:
					buttonClassClicked();
					break;
				default:
					break;
				}
				refreshViewByType(
						pinyinComparator.xuanZe(
								BookShelfManager.getInstance().myBookNodes,
								orderType), true);
				linearLayout_bottommenu.setVisibility(View.VISIBLE);
			} else {
				linearLayout_bottommenu.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * [初始化要下载的图书] 
	 */
	public void initDownloadManager () {
			// Points every store and local book node's msgHandler at shelfHandler, so the
			// download, install and parse messages those nodes send land in shelfHandler.
			if (BookShelfManager.getInstance().ybBookNodes.size() > 0) {
				for (int i = BookShelfManager.getInstance().ybBookNodes.size() - 1; i >=0 ; i--) {
					BookShelfManager.getInstance().ybBookNodes.get(i).msgHandler = shelfHandler;
				}
			}
			if (BookShelfManager.getInstance().localBookNodes.size() > 0) {
				for (int i=BookShelfManager.getInstance().localBookNodes.size()-1; i>=0; i--) {
					BookShelfManager.getInstance().localBookNodes.get(i).msgHandler = shelfHandler;
				}
			}
		
	}

	/**
	 * Reads the saved shelf type, fills myBookNodes from the matching source list, looks up and
	 * wires all views, then applies the saved display mode and sort order.
	 */
	public void initView (View mRoot) {
		initDownloadManager();
		bt_select = (Button) mRoot.findViewById(R.id.button_mode);
		bt_select.setOnClickListener(this);

		bt_refresh = (Button) mRoot.findViewById(R.id.button_refresh);
		bt_refresh.setOnClickListener(this);

		showType = SettingManager.getInstance().settingNode.showType;
		if(showType == 0) {
			bt_refresh.setVisibility(View.INVISIBLE);
			bt_select.setText(R.string.store_book);
			// myBookNodes is cleared and refilled rather than replaced, because adapter_grid keeps
			// a reference to this same list object.
			BookShelfManager.getInstance().myBookNodes.clear();
			BookShelfManager.getInstance().myBookNodes.addAll(BookShelfManager.getInstance().ybBookNodes);
		} else {
			bt_refresh.setVisibility(View.VISIBLE);
			bt_select.setText(R.string.local_book);
			BookShelfManager.getInstance().myBookNodes.clear();
			BookShelfManager.getInstance().myBookNodes.addAll(BookShelfManager.getInstance().localBookNodes);
		}
		
		// shelfHandler is also registered as BookShelfLogic's refresh handler, next to the
		// registrations done in the constructor.
		BookShelfLogic.getInstance().registerRefreshHandler(shelfHandler);
		relativeLayout_Layout = (RelativeLayout) mRoot;
		relativeLayout_title_bookshelf = (RelativeLayout) mRoot.findViewById(R.id.title_bookshelf);
		title_position = mRoot.findViewById(R.id.position);
		//翻页模式
		initGridView(mRoot);
		//列表模式
		initListView(mRoot);

		linearLayout_bottommenu = (LinearLayout) mRoot.findViewById(R.id.linear_bottommenu);
		relativeLayout_shelfList = (RelativeLayout) mRoot.findViewById(R.id.relative_shelveslist);
		relativeLayout_shelves = (LinearLayout) mRoot.findViewById(R.id.relative_shelves);
		layoutParams = (LayoutParams) relativeLayout_shelves.getLayoutParams();
		//底部  书城 收藏 本地按钮控件
		bt_bookStore = (Button) mRoot.findViewById(R.id.button_store);
		bt_bookStore.setOnClickListener(this);
		bt_favorite = (Button) mRoot.findViewById(R.id.button_favorite);
		bt_favorite.setOnClickListener(this);
		bt_local =(Button) mRoot.findViewById(R.id.button_local);
		bt_local.setOnClickListener(this);
		//底部四个排序方式按钮
		button_default =(Button) mRoot.findViewById(R.id.button_default);
		button_bookName =(Button) mRoot.findViewById(R.id.button_bookname);
		button_author =(Button) mRoot.findViewById(R.id.button_author);
		button_class =(Button) mRoot.findViewById(R.id.button_class);

		button_default.setOnClickListener(this);
		button_author.setOnClickListener(this);
		button_bookName.setOnClickListener(this);
		button_class.setOnClickListener(this);

		// The detector only watches touches forwarded by onTouch; the shelf uses just its onScroll
		// callback to hide or show the search bar.
		mGestureDetector = new GestureDetector(this);
		//书架部分的手势事件
		mGrid.setOnTouchListener(this);
		mGrid.setLongClickable(true);
		//list部分的手势事件
		mList.setOnTouchListener(this);
		mList.setLongClickable(true);
		//搜索功能控件 1输入框  2背景界面 linearLayout_search   3放大镜按钮
		linearLayout_search = (LinearLayout) mRoot.findViewById(R.id.linear_search);
		editText_search = (EditText) mRoot.findViewById(R.id.edittext_search);
		editText_search.setOnKeyListener(onKeySearch);
		relativeLayout_search = (RelativeLayout) mRoot.findViewById(R.id.relative_search);
		imageView_searchIcon = (ImageView) mRoot.findViewById(R.id.imageView_searchicon);
		imageView_searchIcon.setOnClickListener(this);
		//书架显示模式切换按钮
		button_gridMode = (Button) mRoot.findViewById(R.id.button_shelfmode);
		button_gridMode.setOnClickListener(this);
		//分隔线
		imageView_line =(ImageView) mRoot.findViewById(R.id.line);

		// Read after all buttons are found, because the list-mode branch below restyles views and
		// calls the sort-button highlight methods.
		currentMode = SettingManager.getInstance().settingNode.showMode;
		orderType = SettingManager.getInstance().settingNode.orderType;

		// Grid mode only needs the title background and visibility; the list-mode branch also
		// restyles the search bar, mode button, background and divider.
		if (currentMode == 0) {
			relativeLayout_title_bookshelf.setBackgroundResource(R.drawable.bl_title);
			relativeLayout_shelfList.setVisibility(View.GONE);
			mGrid.setVisibility(View.VISIBLE);
		} else {
			relativeLayout_title_bookshelf.setBackgroundResource(R.drawable.bl_title_list);
			relativeLayout_search.setBackgroundResource(R.drawable.list_searchbar2);
			imageView_searchIcon.setBackgroundResource(R.drawable.list_searchbar2_icon);
			button_gridMode.setBackgroundResource(R.drawable.lb_mode2);
			relativeLayout_Layout.setBackgroundResource(R.color.shelfsearch_bg);
			imageView_line.setBackgroundResource((R.drawable.shelf_listline));
			switch (orderType) {
			case 0:
				buttonDefaultClicked();
				break;
			case 1:
				buttonBookNameClicked();
				break;
			case 2:
				buttonAuthorClicked();
				break;
			case 3:
				buttonClassClicked();
				break;
			default:
				break;
			}
			// For example, a saved orderType of 2 highlights the author button and shows
			// xuanZe(myBookNodes, 2).
			refreshViewByType(pinyinComparator.xuanZe(BookShelfManager.getInstance().myBookNodes, orderType), true);
			// The local shelf has no bottom sort menu in list mode; the store shelf keeps the
			// layout's default visibility.
			if(showType == 1) {  // 本地书架不显示bottom
				linearLayout_bottommenu.setVisibility(View.GONE);
			}
				relativeLayout_shelfList.setVisibility(View.VISIBLE);
				mGrid.setVisibility(View.GONE);
		}
	}

	//初始化翻页效果 的grid
	public void initGridView(View view) {
		// The grid adapter is given myBookNodes at once. The list adapter is given no list here
		// and gets one only when a refresh runs in list mode.
		mGrid = (ShelvesView) view.findViewById(R.id.grid_shelves);
		adapter_grid = new BookShelfAdapter(mGrid);
		adapter_grid.setBookNodesList(BookShelfManager.getInstance().myBookNodes);
		mGrid.setOnScrollListener(this);
		mGrid.setAdapter(adapter_grid);
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
	}

	//初始化列表效果显示的 listView
	public void initListView(View view) {
		mList = (ListView) view.findViewById(R.id.list_shelves);
		adapter_list = new BookShelfAdapter(mList);
		mList.setOnScrollListener(this);
		mList.setAdapter(adapter_list);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);

	}

	/*
	 * 改变书架模式刷新
	 */
	public void refreshViewChangeMode(){
		// Keeps showing the search results after a mode change; otherwise it rebuilds the full
		// shelf.
		if(!isSearched){
			refreshView(true);
		}else{
			refreshViewByType(searchList, true);
		}
	}

	/**
	 * [刷新]
	 * 
	 * @param flag
	 *            未使用
	 */
	public void refreshView(boolean flag) {

		// myBookNodes is rebuilt under its lock from ybBookNodes or localBookNodes, so any sort
		// applied to it earlier is lost.
		synchronized (BookShelfManager.getInstance().myBookNodes) {
		// The flag argument is ignored. After the rebuild, only the adapter of the current mode
		// receives myBookNodes; the other adapter keeps its old list until a refresh runs in its
		// mode.
		if(showType == 0) {
			BookShelfManager.getInstance().myBookNodes.clear();
			BookShelfManager.getInstance().myBookNodes.addAll(BookShelfManager.getInstance().ybBookNodes);
		} else {
			BookShelfManager.getInstance().myBookNodes.clear();
			BookShelfManager.getInstance().myBookNodes.addAll(BookShelfManager.getInstance().localBookNodes);
		}
			if (BookShelfManager.getInstance().myBookNodes.size() >= 0) {
				if (currentMode == 0) {
					adapter_grid.setBookNodesList(BookShelfManager.getInstance().myBookNodes);
					adapter_grid.notifyDataSetChanged();
				} else {
					adapter_list.setBookNodesList(BookShelfManager.getInstance().myBookNodes);
					adapter_list.notifyDataSetChanged();
				}
			}
		}
		// Leaving search mode here means later handler messages rebuild the whole shelf.
		// searchList keeps its old contents but is no longer shown.
		if (isSearched) {
			isSearched = false;
		}
	}

	/*
	 * 按当前显示模式刷新书本
	 */
	public void notifyChange(){
		// Unlike refreshView, this does not rebuild myBookNodes, so whatever order it currently
		// has is kept; the root layout is invalidated as well as the adapter notified.
		if (currentMode == 0) {
			adapter_grid.setBookNodesList(BookShelfManager
					.getInstance().myBookNodes);
			adapter_grid.notifyDataSetChanged();
		} else {
			adapter_list.setBookNodesList(BookShelfManager
					.getInstance().myBookNodes);
			
			adapter_list.notifyDataSetChanged();
		}
		relativeLayout_Layout.invalidate();
	}

	/**
	 * [刷新]
	 * 
	 * @param flag
	 *            未使用
	 * @param List 刷新当前书架
	 */
	public void refreshViewByType(List<MyBookNode> List, boolean flag) {
		// List must be non-null because size() is called on it. Only the adapter of the current
		// mode is updated, and the flag is ignored.
		if (List.size() >= 0) {
			if (currentMode == 0) {
				adapter_grid.setBookNodesList(List);
				adapter_grid.notifyDataSetChanged();
			} else {
				adapter_list.setBookNodesList(List);
				adapter_list.notifyDataSetChanged();
			}
		}
	}

	protected void onDestroy() {
	}
	
	/**
	 * [图书被单击]
	 * 
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is resolved through the adapter of the current mode, so it indexes whatever
		// that adapter shows: sorted shelf or search results. Download status 0 pauses and 1
		// resumes, both with a local-shelf flag. Status 2 rechecks the error; any other value
		// opens the book.
		MyBookNode bookNode = currentMode == 0 ? adapter_grid.getBookItem(position)
				: adapter_list.getBookItem(position);
		if (bookNode != null) {
			int dlnode = BookShelfManager.getInstance()
					.getDownloadStatus(bookNode);
			switch (dlnode) {
			case 0:// 下载中，暂停
				BookShelfManager.getInstance().onPauseTask(bookNode, showType == 1);
				break;
			case 1:// 暂停状态，开始下载
				BookShelfManager.getInstance().onContinueTask(bookNode, showType == 1);
				break;
			case 2:// 完全下载完毕，但存在各种问题，如解压、解析失败
				BookShelfLogic.getInstance().checkError(bookNode);
				break;
			default:
				readBook(position, "");
			}
		}
	}
	
	/** 读取本地图书
	 * 
	 * @param position
	 * 			图书的位置
	 * @param bookId
	 * 			图书ID
	 */
	public void readBook (int position, String bookId) {
		// An empty bookId means the node is taken from the current adapter by position; otherwise
		// it is looked up by id. Any exception during lookup shows the no-book toast.
		MyBookNode bookNode;
		try {
			if("".equals(bookId)) {
				if (currentMode == 0) {
					bookNode = adapter_grid.getBookItem(position);
				} else {
					bookNode = adapter_list.getBookItem(position);
				}
			} else {
					bookNode = BookShelfManager.getInstance().getMyBookNode(bookId);
			}
		} catch (Exception e) {
			LogicFace.myToast.setText(R.string.tip_nobook);
			LogicFace.myToast.show();
			return;
		}
		// Files larger than 20 * 1024 * 1024 = 20,971,520 bytes are refused before any error or
		// parse check.
		if(FileHelper.getLocalFileSize(bookNode.savePath) > 1024 * 1024 * 20) {
			LogicFace.myToast.setText(R.string.tip_outof_20mb);
			LogicFace.myToast.show();
			return;
		}
		// 存在错误就不打开
		if(BookShelfLogic.getInstance().checkError(bookNode))
			return;
		// 没有解析完成的就不允许打开
		if(bookNode.status != MyBookNode.STATUS_PARSE_SUCCESS) {
			LogicFace.myToast.setText(LogicFace.leftc + bookNode.bookName
					+ LogicFace.rightc + LogicFace.currentActivity.getText(R.string.tip_parsing));
			LogicFace.myToast.show();
			return;
		}
		// isReadingBook blocks a second open while a load is in progress; in this class only
		// shelfHandler's case 343 clears it again.
		if (LogicFace.isReadingBook) {
			LogicFace.myToast.setText(R.string.goreading);
			LogicFace.myToast.show();
			return;
		}
		LogicFace.isReadingBook = true;

		BookShelfLogic.getInstance().initProgressDialogNoCancel();
		BookShelfLogic.getInstance().showProgressDialog();

		// loadBook runs on a worker thread and gets shelfHandler, so its replies run on the Looper
		// thread. Cases 314, 343 and 345 there open the reader, report an init error, or open an
		// HTML page.
		final MyBookNode tempbook = bookNode;
		//在子线程中加载图书
        Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BookShelfLogic.getInstance().loadBook(tempbook, shelfHandler);
			}
		});
        mThread.start();

	}
	
	/**
	 * [图书被长按]
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// In search mode the dialog gets searchList, so the position indexes the search results.
		// progressDialogHandler then receives 0 to show progress, 1 to delete the whole current
		// shelf type, or 2 to delete all searched books.
		if (isSearched) {
			DialogUtil.deleteListDialog(LogicFace.currentActivity, position, isSearched, searchList, progressDialogHandler, showType);
		} else {
			DialogUtil.deleteListDialog(LogicFace.currentActivity, position, false, null, progressDialogHandler, showType);
		}
		return true;
	}
	
	/**
	 * [按钮点击事件]
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_searchicon:// 列表模式下，点击放大镜  搜索 图书
			// An empty keyword ends the search and shows myBookNodes in default order (0),
			// whatever orderType is. Any other keyword stores the matches for the current shelf
			// type in searchList.
			String keyString = editText_search.getText().toString();
			if ("".equals(keyString)) { //输入为空，显示全部图书
				isSearched = false;
				refreshViewByType(
						pinyinComparator.xuanZe(
								BookShelfManager.getInstance().myBookNodes, 0),
						true);
			} else {
				searchList = BookShelfManager.getInstance().getBookNodesByKey(keyString,showType);
				refreshViewByType(searchList, true);
				isSearched = true;
			}
			Util.hidekeyboard();
			break;
		case R.id.button_shelfmode:
			// Switching to grid passes currentMode, now 0, as the order argument, so the grid
			// shows xuanZe(myBookNodes, 0), the default order, unless a search is active.
			if (currentMode == 1) {// listview模式切换为翻页模式
				currentMode = 0;
				relativeLayout_title_bookshelf
						.setBackgroundResource(R.drawable.bl_title);
				relativeLayout_search
						.setBackgroundResource(R.drawable.lb_searchbar);
				imageView_searchIcon
						.setBackgroundResource(R.drawable.lb_searchbar_icon);
				button_gridMode
						.setBackgroundResource(R.drawable.lb_mode1);
				linearLayout_search
						.setBackgroundResource(R.color.transparent);
				imageView_line.setBackgroundResource((R.drawable.lb_line));
				relativeLayout_Layout
						.setBackgroundResource(R.drawable.booklibbg);
				if (isSearched) {// 当前有搜索了关键字，那么切换默认集合也要默认搜索的集合
					refreshViewByType(searchList, true);
				} else {
					refreshViewByType(
							pinyinComparator.xuanZe(
									BookShelfManager.getInstance().myBookNodes,
									currentMode), true);
				}
				relativeLayout_shelfList.setVisibility(View.GONE);
				mGrid.setVisibility(View.VISIBLE);
				SettingManager.getInstance().settingNode.showMode = currentMode;
				SettingManager.getInstance().updateSettings();
			} else {// 翻页模式切换为listView模式
				currentMode = 1;
				relativeLayout_title_bookshelf
						.setBackgroundResource(R.drawable.bl_title_list);
				relativeLayout_search
						.setBackgroundResource(R.drawable.list_searchbar2);
				imageView_searchIcon
						.setBackgroundResource(R.drawable.list_searchbar2_icon);
				button_gridMode.setBackgroundResource(R.drawable.lb_mode2);
				relativeLayout_Layout
						.setBackgroundResource(R.color.shelfsearch_bg);
				imageView_line.setBackgroundResource((R.drawable.shelf_listline));
				if (showType == 0) {//云版本
					switch (orderType) {
					case 0:
						buttonDefaultClicked();
						break;
					case 1:
						buttonBookNameClicked();
						break;
					case 2:
						buttonAuthorClicked();
						break;
					case 3:
						buttonClassClicked();
						break;
					default:
						break;
					}
				}
				if (isSearched) {
					refreshViewByType(searchList, true);
				} else {
					refreshViewByType(
							pinyinComparator.xuanZe(
									BookShelfManager.getInstance().myBookNodes,
									orderType), true);
				}
				relativeLayout_shelfList.setVisibility(View.VISIBLE);
				mGrid.setVisibility(View.GONE);
				if (showType == 0) {
					linearLayout_bottommenu.setVisibility(View.VISIBLE);// 单机版不显示底部 menu
				} else {
					linearLayout_bottommenu.setVisibility(View.GONE);
				}
				SettingManager.getInstance().settingNode.showMode = currentMode;
				SettingManager.getInstance().updateSettings();
			}
			break;
		case R.id.button_default:
			// Each sort button stores its order, highlights itself, shows the sorted full shelf in
			// place of any search results, saves the order and ends search mode; the keyword text
			// stays in the field.
			orderType = 0;
			buttonDefaultClicked();
				refreshViewByType(
						pinyinComparator.xuanZe(
								BookShelfManager.getInstance().myBookNodes,
								orderType), true);
			SettingManager.getInstance().settingNode.orderType = orderType;
			SettingManager.getInstance().updateSettings();
			if (isSearched) {
				isSearched = false;
			}
			break;
		case R.id.button_bookname:
			orderType = 1;
			buttonBookNameClicked();
				refreshViewByType(
						pinyinComparator.xuanZe(
								BookShelfManager.getInstance().myBookNodes,
								orderType), true);
			SettingManager.getInstance().settingNode.orderType = orderType;
			SettingManager.getInstance().updateSettings();
			if (isSearched) {
				isSearched = false;
			}
			break;
		case R.id.button_author:
			orderType = 2;
			buttonAuthorClicked();
				refreshViewByType(
						pinyinComparator.xuanZe(
								BookShelfManager.getInstance().myBookNodes,
								orderType), true);
			SettingManager.getInstance().settingNode.orderType = orderType;
			SettingManager.getInstance().updateSettings();
			if (isSearched) {
				isSearched = false;
			}
			break;
		case R.id.button_class:
			orderType = 3;
			buttonClassClicked();
				refreshViewByType(
						pinyinComparator.xuanZe(
								BookShelfManager.getInstance().myBookNodes,
								orderType), true);
			SettingManager.getInstance().settingNode.orderType = orderType;
			SettingManager.getInstance().updateSettings();
			if (isSearched) {
				isSearched = false;
			}
			break;
		case R.id.button_local:
			// Starts ReActivity with request code 9001, and schedules the flag reset 900 ms later
			// so the button works again.
			if(!is_localBtn_clicked) {
				is_localBtn_clicked = true;
				Intent intent = new Intent(LogicFace.currentActivity, ReActivity.class);
				LogicFace.currentActivity.startActivityForResult(intent, 9001);
				btnResetHandler.sendEmptyMessageDelayed(0, 900);
			}
			break;
		case R.id.button_refresh:  //登录OR 刷新
				// Without a network only the warning is shown. With a network, a logged-in user
				// gets the refresh dialog, which leads to onLocalRefresh, and others get the login
				// dialog, which leads to onLocalLogin.
				if(!Util.isNetworkAvailable(LogicFace.currentActivity)) {
					DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
					return;
				}
			if (FusionCode.hasLogin) {
				showLocRefreshDialog();
			} else {
				showLocLoginDialog();
			}
			break;
		case R.id.button_mode:
			book_SelectWindow.showAsDropDown(title_position, 0, 0);
			break;
		case R.id.button_store: //去书城
			// Records the tab menu height and hides the shelf to show the store view. The store's
			// request is sent only when a network is available; otherwise just the warning
			// appears.
			LogicFace.tabMenuHeight = bookStoreActivity.layout1.getHeight();
			LogicFace.isBookCityClicked = true;
			LogicFace.getInstance().needShowProgress = false;
			bookStoreActivity.shelf.setVisibility(View.INVISIBLE);
			bookStoreActivity.store.setVisibility(View.VISIBLE);
			Util.hidekeyboard();
			if(!Util.isNetworkAvailable(LogicFace.currentActivity)) {
				DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
			} else {
				LogicFace.getInstance().secondRequestHandler.sendEmptyMessage(0);
			}
			break;
		case R.id.button_favorite://收藏
			Util.hidekeyboard();
			if(!Util.isNetworkAvailable(LogicFace.currentActivity)) {
				DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
				return;
			}
			// fav.hasClick stops a second tap from opening the popup twice. When the user is not
			// logged in the login dialog is shown instead and the guard is released at once.
			if(!fav.hasClick) {
				fav.hasClick = true;
				if (FusionCode.hasLogin) {
					// Progress display is turned off while favorites load; the popup's dismiss
					// listener turns it back on.
					LogicFace.getInstance().needShowProgress = false;
					GetTimestampManager.getInstance().registerHandler(fav.dateHandler);
					GetTimestampManager.getInstance().getDateProgress();
					favWindow.showAtLocation(bookStoreActivity.shelf, Gravity.BOTTOM|Gravity.LEFT,0,0);
				} else {
					bookStoreActivity.showLoginDialog();
					fav.hasClick = false;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * [按下上次登录或重新登录]
	 */
	private void showLocLoginDialog() {
		// Both local dialogs are created once, with this shelf as listener, and reused; a failure
		// in show() is printed and otherwise ignored.
		if (locLoginDialog == null)
			locLoginDialog = new LocalBookUpdateDialog(LogicFace.currentActivity, this,R.style.custom_dialog);
		try {
			locLoginDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * [按下刷新]
	 */
	private void showLocRefreshDialog() {
		if (locRefreshDialog == null)
			locRefreshDialog = new LocalBookRefreshDialog(
					LogicFace.currentActivity, this, R.style.custom_dialog);
		try {
			locRefreshDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Desc:将排序的按钮改为分类
	 */
	public void buttonClassClicked(){
		// Purely visual: the class button, the rightmost, gets its pressed look and white text,
		// and the other three get their normal drawables and black text.
		button_class.setBackgroundResource(R.drawable.btn_bottom_right_pre);
		button_class.setTextColor(Color.WHITE);
		//下面三个按钮回复默认状态
		button_default.setBackgroundResource(R.drawable.btn_bottom_left_nor);
		button_default.setTextColor(Color.BLACK);
		button_bookName.setBackgroundResource(R.drawable.btn_bottom_center_nor);
		button_bookName.setTextColor(Color.BLACK);
		button_author.setBackgroundResource(R.drawable.btn_bottom_center_nor);
		button_author.setTextColor(Color.BLACK);
	}
	
	/**
	 * Desc:将排序的按钮改为作者
	 */
	public void buttonAuthorClicked(){
		// Same pattern for the author button, which uses the center drawables like the book-name
		// button.
		button_author.setBackgroundResource(R.drawable.btn_bottom_center_pre);
		button_author.setTextColor(Color.WHITE);
		//下面三个按钮回复默认状态
		button_default.setBackgroundResource(R.drawable.btn_bottom_left_nor);
		button_default.setTextColor(Color.BLACK);
		button_bookName.setBackgroundResource(R.drawable.btn_bottom_center_nor);
		button_bookName.setTextColor(Color.BLACK);
		button_class.setBackgroundResource(R.drawable.btn_bottom_right_nor);
		button_class.setTextColor(Color.BLACK);
	}
	
	/**
	 * Desc:将排序的按钮改为书名
	 */
	public void buttonBookNameClicked(){
		// Same pattern for the book-name button; the default button always uses the left drawables
		// and class the right ones.
		button_bookName.setBackgroundResource(R.drawable.btn_bottom_center_pre);
		button_bookName.setTextColor(Color.WHITE);
		//下面三个按钮回复默认状态
		button_default.setBackgroundResource(R.drawable.btn_bottom_left_nor);
		button_default.setTextColor(Color.BLACK);
		button_author.setBackgroundResource(R.drawable.btn_bottom_center_nor);
		button_author.setTextColor(Color.BLACK);
		button_class.setBackgroundResource(R.drawable.btn_bottom_right_nor);
		button_class.setTextColor(Color.BLACK);
	}
	
	/**
	 * Desc:将排序的按钮改为默认
	 */
	public void buttonDefaultClicked(){
		// Marks the default order as selected; it is called whenever orderType is 0 in list mode.
		button_default.setBackgroundResource(R.drawable.btn_bottom_left_pre);
		button_default.setTextColor(Color.WHITE);
		//下面三个按钮回复默认状态
		button_bookName.setBackgroundResource(R.drawable.btn_bottom_center_nor);
		button_bookName.setTextColor(Color.BLACK);
		button_author.setBackgroundResource(R.drawable.btn_bottom_center_nor);
		button_author.setTextColor(Color.BLACK);
		button_class.setBackgroundResource(R.drawable.btn_bottom_right_nor);
		button_class.setTextColor(Color.BLACK);
	}

	/**
	 * [手势滑动界面消失]
	 * 
	 * @param e1
	 * @param e2
	 * @param distanceX
	 * @param distanceY
	 * @return
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// e1 is the gesture's down event and e2 the current one. Dragging up by more than 80 px
		// hides the search bar and sets the shelf top margin to 50 * density, e.g. 100 px at
		// density 2.0. Dragging down by more than 80 px shows it again only when the list is at
		// its top.
		if (e1 != null && e2 != null) {
			if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE) {
				if (showFlag) {
					layoutParams.topMargin = (int) (50 * LogicFace.density);
					relativeLayout_shelves.setLayoutParams(layoutParams);
					linearLayout_search.setVisibility(View.GONE);
					showFlag = false;
				}
			} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE) {
				if (!showFlag && firstVisibleItem == 0) {
					layoutParams.topMargin = 0;
					relativeLayout_shelves.setLayoutParams(layoutParams);
					linearLayout_search.setVisibility(View.VISIBLE);
					showFlag = true;
				}
			}
		}
		return true;
	}
	
	/**
	 * [记住当前显示数据的第一个item位置]
	 * 
	 * @param view
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @param totalItemCount
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Both the grid and the list report here, so this holds the first position of whichever
		// one scrolled last.
		this.firstVisibleItem = firstVisibleItem;
	}
	
	/**
	 * [将触摸事件交给手势识别]
	 * 
	 * @param v
	 * @param event
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the grid or list still handle its own scrolling and clicks; the
		// detector only observes the events.
		mGestureDetector.onTouchEvent(event);
		return false;
	}
	
	/**
	 * [未使用]
	 * 
	 * @param e
	 * @return
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	/**
	 * [未使用]
	 * 
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @return
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		return false;
	}
	
	/**
	 * [未使用]
	 * 
	 * @param e
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	/**
	 * [未使用]
	 * 
	 * @param e
	 */
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	/**
	 * [未使用]
	 * 
	 * @param e
	 * @return
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 滚动停止后才显示图片
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll state 0 is idle: needImg is set on the current mode's adapter and it is redrawn.
		// While scrolling, needImg is cleared without a redraw; only the adapter of the current
		// mode is touched.
		if (scrollState == 0) {// SCROLL_STATE_IDLE
			if(currentMode == 0 && adapter_grid!=null) {
				adapter_grid.needImg = true;
				adapter_grid.notifyDataSetChanged();
			} else if (currentMode == 1 && adapter_list!=null) {
				adapter_list.needImg = true;
				adapter_list.notifyDataSetChanged();
			}
		} else { // 滚动中不加载图片
			if (currentMode == 0 && adapter_grid!=null) {
				adapter_grid.needImg = false;
			} else if (currentMode == 1 && adapter_list!=null) {
				adapter_list.needImg = false;
			}
		}
	}
	
	/**
	 * [本地登陆]
	 */
	@Override
	public void onLocalLogin() {
		// Called from the local login dialog; login itself is handled by the activity's dialog.
		bookStoreActivity.showLoginDialog();
	}
	
	/**
	 * [同步操作]
	 */
	@Override
	public void onLocalRefresh() {
		// Starts a sync of the local shelf; its reply comes back to dlHandler as message 300.
		UploadManager.getInstance().getBookList(dlHandler);
	}

	/**
	 * [重置本地按钮的点击状态]
	 */
	private Handler btnResetHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Any message, in practice the delayed 0 from the local button, re-enables that
			// button.
			is_localBtn_clicked = false;
		};
	};
	/**
	 * [修改书架图书状态回调]
	 */
	public Handler btDownloadHandler = new Handler() {
		// Mirrors most of shelfHandler's download codes. Cases 312 and 313 pass this handler on to
		// install and parseBook, and 309 shows the download-failed dialog without checking errMsg.
		// Every case ends in the default Handler.handleMessage, which does nothing.
		public void handleMessage(android.os.Message msg) {
			Object obj = msg.obj;
			switch (msg.what) {
			case 308:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				break;
			case 309:
				if (!isSearched) {// 之前没有搜索过
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				MyBookNode bookNode = (MyBookNode) obj;
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,LogicFace.leftc + bookNode.bookName
										+ LogicFace.rightc + LogicFace.currentActivity.getText(R.string.tip_download_failed));
				break;
			case 310:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				break;
			case 311:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				break;
			case 312:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				MyBookNode tempbBookNode = (MyBookNode) obj;
				// Unlike shelfHandler's 312, every book goes to install here, with no plain-text
				// shortcut.
				BookShelfManager.getInstance().install(tempbBookNode, this);
				break;
			case 313:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				MyBookNode tempbBookNode2 = (MyBookNode) obj;
				BookShelfManager.getInstance().parseBook(tempbBookNode2, this);
				break;
			case 338:
				MyBookNode m2 = (MyBookNode) obj;
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc
								+ m2.bookName
								+ LogicFace.rightc
								+ LogicFace.currentActivity.getText(R.string.zip_error));
				break;
			case 339:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				break;
			case 340:
				MyBookNode m3 = (MyBookNode) obj;
				BookShelfLogic.getInstance().closeProgressDialog();
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc
								+ m3.bookName
								+ LogicFace.rightc
								+ LogicFace.currentActivity.getText(R.string.tip_parse_failed));
				break;
			case 520:
				if (!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				MyBookNode m1 = (MyBookNode) obj;
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc
								+ m1.bookName
								+ LogicFace.rightc
								+ LogicFace.currentActivity.getText(R.string.tip_download_failed));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * [显示加载框及删除图书]
	 */
	public Handler progressDialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				BookShelfLogic.getInstance().initProgressDialogNoCancel();
				BookShelfLogic.getInstance().showProgressDialog();
				break;
			case 1:
				// Deletes every book of the current shelf type; the searched-only variant below
				// uses searchList, so it depends on a search having been run.
				BookShelfLogic.getInstance().delAllBooks(showType);
				break;
			case 2:
				BookShelfLogic.getInstance().delAllSearchedBooks(searchList);
				break;
			}
		};
	};
	/**
	 * [回传信息]
	 */
	public Handler shelfHandler = new Handler() {
		// Main callback for book nodes, BookShelfLogic and the book loader. Most cases redraw
		// either the whole shelf or, during a search, searchList, and some then show a dialog or
		// start the next step.
		public void handleMessage(Message m) {
			Object obj = m.obj;
			switch (m.what) {
			case 301:// 封面图片获取完成
				BookInfo bookInfo = (BookInfo) obj;
				// Takes the cover bitmap from ImageManager by the cover field, caches it under the
				// book id and writes it to the cover path. SD card errors are printed and ignored,
				// and the shelf is redrawn either way.
				Bitmap pic = ImageManager.getInstance().getBitmap(bookInfo.cover);
				if(pic != null) {
					try {
						ImageManager.getInstance().addBitmap(bookInfo.id, pic);
						FileHelper.writeFile(Util.bitmapToBytes(pic, false, false),
								LogicFace.getInstance().getCoverPathById(bookInfo.id));
					} catch (SDUnavailableException e) {
						e.printStackTrace();
					} catch (SDNotEnouchSpaceException e) {
						e.printStackTrace();
					}
				}
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				break;
			case 308:
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				break;
			case 309:
				if (!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				MyBookNode m1 = (MyBookNode) obj;
				// Only nodes with an errMsg get a dialog: text containing sd_NotEnoughSpace shows
				// the SD-card-full message, and anything else shows the named download failure.
				if(m1.errMsg != null) {
					if(m1.errMsg.contains("sd_NotEnoughSpace")) {
						DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
								LogicFace.currentActivity.getText(R.string.sdcard_not_enough).toString());
					} else {
						DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
								LogicFace.leftc
								+ m1.bookName
								+ LogicFace.rightc
								+ LogicFace.currentActivity.getText(R.string.tip_download_failed));
					}
				}
				break;
			case 310:
				if(!isSearched) {
					refreshView(true);
				} else {
					refreshViewByType(searchList, true);
				}
				break;
			case 311:
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				break;
			case 312:
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				MyBookNode tempbBookNode = (MyBookNode) obj;
				// fileName must be non-null. A non-empty name without .epub, e.g. a .txt file,
				// skips install: it is marked parsed, given the encoding detected from
				// installPath, saved, and 339 is posted. A name with .epub, or an empty name, goes
				// to install with this handler.
				if(!tempbBookNode.fileName.equals("") && !tempbBookNode.fileName.contains(".epub")) {
					tempbBookNode.status = MyBookNode.STATUS_PARSE_SUCCESS;
					// 检测文件编码
					String encoding = EncodingDetect.getJavaEncode(tempbBookNode.installPath);
					tempbBookNode.encodeType = encoding;
					BookShelfLogic.getInstance().updateBookNode(tempbBookNode);
					// Posting 339 puts the extra redraw behind this message in the queue instead
					// of refreshing twice inside this case.
					this.sendEmptyMessage(339);
				} else{
					BookShelfManager.getInstance().install(tempbBookNode, this);
				}
				break;
			case 313:
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				MyBookNode tempbBookNode2 = (MyBookNode) obj;
				BookShelfManager.getInstance().parseBook(tempbBookNode2, this);
				break;
			case 314: // 打开阅读界面
				// obj is a path string sent as the bookid extra with from = 0; the current screen
				// brightness is saved before the reader opens.
				String finishPath = (String)obj;
				LogicFace.deviceBrightness = Util.getScreenBrightness(LogicFace.currentActivity);
				Intent intent = new Intent(LogicFace.currentActivity,
						BookActivity.class);
				intent.putExtra("from", 0);
				intent.putExtra("bookid", finishPath);
				LogicFace.currentActivity.startActivity(intent);
				BookShelfLogic.getInstance().closeProgressDialog();
				break;
			case 315:// 删除完成
				if(!isSearched) {
					refreshView(false);
				} else {
					// In search mode the deleted node is also removed from searchList, because
					// refreshView, which would rebuild the shelf, is not used then.
					if(obj != null) {
						searchList.remove((MyBookNode)obj);
					}
					refreshViewByType(searchList, false);
				}
				BookShelfLogic.getInstance().closeProgressDialog();
				// On the local shelf of a logged-in user, a deleted book that has a transaction_id
				// leads to an offer to delete its cloud copy as well.
				if(showType == 1 && FusionCode.hasLogin) {
					if(obj != null) {
						MyBookNode bNode = (MyBookNode)obj;
						if(bNode.transaction_id != null) {
							String ids[] = new String[1];
							ids[0] = bNode.transaction_id;
							DialogUtil.showDelCloundBookDialog(delCloundHandler, ids);
							}
						}
					}
				break;
			case 336:// 所有书删除完成
				if(!isSearched){
					refreshView(false);
				}else{
					// All searched books were deleted, so the search results become empty while
					// search mode stays on.
					searchList.clear();
					refreshViewByType(searchList, false);
				}
				BookShelfLogic.getInstance().closeProgressDialog();
				if(showType == 1 && FusionCode.hasLogin) {
					// obj is a list of transaction ids that may contain nulls. The cloud-delete
					// dialog appears when at least one id is non-null, and the array passed keeps
					// the null entries, e.g. two entries with one null give a two-slot array.
					ArrayList<String> delIds = (ArrayList<String>)m.obj;
					int leng = delIds.size();
					String ids[] = new String[leng];
					boolean flag = false;
					for(int i = 0; i < leng; i++) {
						String sub = delIds.get(i);
						ids[i] = sub;
						if(sub != null)
							flag = true;
					}
					if(flag) {
						DialogUtil.showDelCloundBookDialog(delCloundHandler, ids);
					}
				}
				break;
			case 338:
				MyBookNode m2 = (MyBookNode) obj;
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc
								+ m2.bookName
								+ LogicFace.rightc
								+ LogicFace.currentActivity.getText(R.string.zip_error));
				break;
			case 339:
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				break;
			case 340:// 解析失败
				MyBookNode m3 = (MyBookNode) obj;
				BookShelfLogic.getInstance().closeProgressDialog();
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc+ m3.bookName + LogicFace.rightc
							+ LogicFace.currentActivity.getText(R.string.tip_parse_failed));
				// After the parse-failed dialog, an out-of-memory condition also shows a kill
				// dialog, and the flag is cleared so it appears only once.
				if(LogicFace.isOutOfMemory) {
					DialogUtil.confirmDialogKill(LogicFace.currentActivity, R.string.tip_memory_out);
					LogicFace.isOutOfMemory = false;
				}
				break;
			case 343:// 关闭进度框
				MyBookNode m4 = (MyBookNode) obj;
				// Clears the reading flag set in readBook, so another book can be opened after the
				// failed load.
				LogicFace.isReadingBook = false;
				BookShelfLogic.getInstance().closeProgressDialog();
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc
								+ m4.bookName
								+ LogicFace.rightc
								+ LogicFace.currentActivity.getText(R.string.book_init_error));
				break;
			case 345: // 打开html
				String url = (String) obj;
				Intent intent1 = new Intent(LogicFace.currentActivity,
						HtmlActivity.class);
				// obj is a local file path and is turned into a file URL for HtmlActivity.
				intent1.putExtra("url", "file://" + url);
				LogicFace.currentActivity.startActivity(intent1);
				BookShelfLogic.getInstance().closeProgressDialog();
				break;
			case 520:
				if(!isSearched) {
					refreshView(true);
				}else{
					refreshViewByType(searchList, true);
				}
				MyBookNode m6 = (MyBookNode) obj;
				DialogUtil.confirmDialogDismissString(LogicFace.currentActivity,
						LogicFace.leftc+ m6.bookName + LogicFace.rightc
							+ LogicFace.currentActivity.getText(R.string.tip_download_failed));
				break;
			case 522:
				MyBookNode bookNode2 = (MyBookNode) obj;
				// Asks the user to confirm an action for this node on a non-Wi-Fi network.
				DialogUtil.showNetWorkTypeConfirm(R.string.tip_not_wifi, bookNode2);
				break;
			case 530:
				// Messages 530 and 531 hide and show the local button.
				bt_local.setVisibility(View.INVISIBLE);
				break;
			case 531:
				bt_local.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * [删除云书架图书回调]
	 */
	Handler delCloundHandler = new Handler() {
		// Receives the replies of the cloud-delete dialogs; only message 300 is examined, and its
		// object is cast to JSONObject.
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				JSONObject jobj = (JSONObject) object;
				if (jobj.has("result")) {
				}
				break;
			}
		};
	};

	/**
	 * [本地书架同步回调]
	 */
	Handler dlHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				// The sync reply goes to doDownload first. The shelf is rebuilt once that call
				// returns, and then an upload task is created from BookShelfLogic's upload list.
				UploadManager.getInstance().doDownload(object);
				refreshView(true);
				UploadManager.getInstance().createUploadTask(BookShelfLogic.getInstance().getUploadBook());
				break;
			}
		};
	};
	
	/**
	 * [搜索点击事件]
	 */
	OnKeyListener onKeySearch = new android.view.View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter on key release runs the same search as the magnifier icon and consumes the
			// event. Enter's key-down and all other keys return false, so the EditText still
			// handles them.
			if (event.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				String keyString = editText_search.getText().toString();
				if ("".equals(keyString)) {
					isSearched = false;
					refreshViewByType(
							pinyinComparator.xuanZe(
									BookShelfManager.getInstance().myBookNodes,
									0), true);
				} else {
					searchList = BookShelfManager
							.getInstance().getBookNodesByKey(keyString,showType);
					refreshViewByType(searchList, true);
					isSearched = true;
				}
				// 隐藏键盘
				Util.hidekeyboard();
				return true;
			}
			return false;
		}

	};

	/** Desc:选择本地，云版
	 *
	 */
	class Select_Panel implements OnClickListener {
		/**
		 * The two buttons of the shelf-type popup; a click on either passes its id to
		 * showYBorLocal.
		 */
		Button top, bottom;


		private Select_Panel(Button top, Button bottom) {
			this.top = top;
			this.bottom = bottom;
			this.top.setOnClickListener(this);
			this.bottom.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			showYBorLocal(id);
		}

	}

	/**
	 * Current shelf type: 0 for the store shelf, 1 for the local shelf.
	 */
	public int getShowType(){
		return showType;
	}

}
