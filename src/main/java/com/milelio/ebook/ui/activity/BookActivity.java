/*
 * Full-screen reading activity: it draws the current book page into two off-screen RGB_565 bitmaps
 * through the shared BookPageFactory, and PageWidget animates the turn between them, as a curl in
 * readMode 0 and as a scroll in readMode 1. onCreate must run getBundle, initView, initSettings
 * and initOutView in that order, because each reads fields the one before it set: bookNode, then
 * the bitmaps and widget, then pagefactory. Touches on the page pass through a chain that checks,
 * in turn, selection overlays, the setting bar, comment and highlight rectangles, embedded images,
 * the centre tap zone, and finally page turning. Handlers take work posted by the logic singletons
 * (chapters, search, highlight DB, progress sync, ads), and nearly every redraw goes through
 * doRefresh, which picks the visible canvas from the static isTurned/isTurnedP flags. onPause
 * saves the reading position, onDestroy recycles everything, and dontDestory makes each lifecycle
 * method return early when creation was abandoned.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdView;

import com.adview.AdViewLayout;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.book.BookChapterLogic;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.book.BookSearchLogic;
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.logic.book.SyncBookProgressLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.AdvManager;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.PageBitmapBean;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.logic.model.SearchResultItem;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.logic.model.SyncBookProgress;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.setting.settingDBHelper;
import com.milelio.ebook.ui.bookview.BookPageFactory;
import com.milelio.ebook.ui.bookview.PageWidget;
import com.milelio.ebook.ui.myview.MySeekBar;
import com.milelio.ebook.ui.outermenu.OuterMenu;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class BookActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Captured from LogicFace when the activity is constructed; used only by initOutView to size
     * the centre tap zone.
     */
    private int width = LogicFace.screenWidth;
    private int height = LogicFace.screenHeight;
    /**
     * Root layout; initView attaches the zoom-in animation to it, and when that animation ends the
     * shelf view is refreshed.
     */
    public RelativeLayout bookLayout;


    public PageWidget mPageWidget;

    /**
     * Press position recorded on ACTION_DOWN and compared with moveX/moveY to tell a drag from a
     * press.
     */
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    /**
     * These three flags are written on the UI thread and read by the long-press TimerTask on the
     * timer thread; the long press fires only while neither moveFlag nor upFlag is set.
     */
    private boolean moveFlag;
    private boolean upFlag;
    private boolean longClickFlag;
    /**
     * Drag threshold in pixels on each axis. For a press at (100,200), a move to (110,214) stays a
     * press because both deltas are at most 15, while a move to (116,200) sets moveFlag and
     * cancels the long press.
     */
    private final float moveDistance = 15f;

    /**
     * Bounds of the centre tap zone, strictly between the x pair and the y pair. On a 480×800
     * screen initOutView sets x 160..320 and y 320..480; a tap released inside it opens the outer
     * menu.
     */
    private int center_touch_x1;
    private int center_touch_x2;
    private int center_touch_y1;
    private int center_touch_y2;

    /**
     * Static turn flags: isTurnedP is set after a curl-mode jump and isTurned after a scroll-mode
     * turn. Either one means the page on screen lives in mNextPageBitmap, so doRefresh,
     * drawHandler and selection dragging draw into the next canvas. onCreate clears both.
     */
    public static boolean isTurnedP;
    public static boolean isTurned;



    /**
     * Page border bitmaps decoded in initSettings and swapped onto the widget by
     * setToLight/setToNight; recycleBook recycles only the light one.
     */
    public static Bitmap bg_border0;
    public static Bitmap bg_border0_night;

    /**
     * The two page buffers. Each canvas wraps its bitmap, so whatever pagefactory draws into a
     * canvas becomes the bitmap the widget shows.
     */
    private Bitmap mCurPageBitmap;
    private Bitmap mNextPageBitmap;
    private Canvas mCurPageCanvas;
    private Canvas mNextPageCanvas;
    /**
     * Taken from LogicFace.bookPageFactory in initSettings, so its state (buffer offsets,
     * highlight maps, selection state) is shared with other code that holds that instance.
     */
    public BookPageFactory pagefactory;
    public AdView adView = null;

    private OuterMenu outerMenu;

    public MySeekBar mySeekBar;
    private MyBookNode bookNode;
    /**
     * Shared LogicFace.myToast; it is also handed to mPageWidget, and every show or cancel here
     * reuses this single toast.
     */
    private Toast toast;
    /**
     * True when bookId parses to a negative number; such books skip both the progress download in
     * onResume and the upload in onPause.
     */
    private boolean isLocal = false;
    public DomobAdView domobAdView;
    /**
     * Decided in getBundle: trial opens always show ads, shelf books show them only when free is
     * below 1 and the id is not negative. It also picks the bottom margin in initSettings.
     */
    private boolean showAdmob;

    /**
     * Ad schedule in milliseconds, filled by showAd from seconds in the server map (begin 10
     * becomes 10000); times counts down the remaining showings.
     */
    private int begin = 0;
    private int play = 0;
    private int interval = 0;
    private int times = 0;

    private Timer advTimer = null;

    /**
     * Set before this activity opens another reader screen, so onPause/onStop keep the reading
     * brightness instead of restoring the normal one; onResume clears it.
     */
    private boolean jumpPage;

    /**
     * Blocks a second chapter-screen launch from repeated taps until onResume clears it.
     */
    private boolean isDoStartToCFTab;

    /**
     * A java.util.Timer cannot be rescheduled once cancelled, so every ACTION_DOWN cancels this
     * one and creates a new Timer.
     */
    private Timer longClickTimer = new Timer();

    private Timer tipTimer = new Timer();

    /**
     * Set when creation is abandoned (restored instance or bitmap allocation failure). Every
     * lifecycle method then returns early, because the fields they touch were never set up.
     */
    private boolean dontDestory;

    /**
     * Intent extra: 0 opens a shelf book; any other value opens the path that reads chapters under
     * bookId + "_try", turns the bookmark button into a buy button and ends with
     * showTryEndConfirm.
     */
    private int from;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The global progress flag is cleared before the reader starts.
        LogicFace.getInstance().needShowProgress = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.book);

        // A restored instance is not rebuilt; it finishes at once, with dontDestory set so
        // onResume, onPause and onDestroy do nothing.
        if (savedInstanceState != null) {
            dontDestory = true;
            finish();
        } else {

            // Published before anything else so the tip timer and the logic singletons see this
            // activity as the foreground one.
            LogicFace.currentActivity = this;
            isTurnedP = false;
            isTurned = false;
            showAdmob = false;
            // Must come first: it builds bookNode and sets from, showAdmob and isLocal, which
            // every later init step reads.
            getBundle();

            initView();
            // initView sets dontDestory when the page bitmaps could not be allocated; nothing
            // after this point may run without them.
            if (dontDestory) return;

            // bookHandler is registered before the chapter query. The trial path queries under the
            // suffixed id, so for bookId "123" it reads "123_try".
            BookChapterLogic.getInstance().registerBookHandler(bookHandler);
            if (from == 0){
                BookChapterDBHelper.getInstance().getChaptersById(this.bookNode.bookId);
            }
            else {
                BookChapterDBHelper.getInstance().getChaptersById(this.bookNode.bookId+"_try");
            }
            // initSettings binds pagefactory and initOutView's setToLight/setToNight use it, so
            // the order of these two calls is fixed.
            initSettings();
            initOutView();
            // Loads this book's saved highlights and comments for pagefactory to draw.
            BookSelectDBHelper.getInstance().getBookSelectById(this.bookNode.bookId);

            // Draws the opening page, then hands the widget the same factory, canvases and toast
            // so its own turns draw into this activity's bitmaps.
            pagefactory.onDraw(mCurPageCanvas);
            mPageWidget.pagefactory = this.pagefactory;
            mPageWidget.mCurPageCanvas = this.mCurPageCanvas;
            mPageWidget.mNextPageCanvas = this.mNextPageCanvas;
            mPageWidget.toast = this.toast;

            // Search results and highlight-DB refreshes are routed to this activity's handlers.
            BookSearchLogic.getInstance().registeSearchHandler(bookHandler);
            BookSelectDBHelper.getInstance().registerRefreshHandler(refreshHandler);

            // Starts the reading-time reminder for the configured interval.
            doTips(true);

            LogicFace.getInstance().registerTipsHandler(tipsHandler);
            LogicFace.getInstance().registerReadCompleteHandler(readCompleteHandler);
            // Registered once per successful creation; recycleBook unregisters it, which is why
            // onDestroy is skipped when creation was abandoned.
            regisiterScreenLockReceiver();
        }
    }

    /**
     * SCREEN_ON and SCREEN_OFF broadcasts are only delivered to receivers registered at runtime,
     * so this receiver is registered in code.
     */
    private void regisiterScreenLockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mBatInfoReceiver, filter);
    }

    /**
     * true restarts a one-shot reminder timer; false cancels it and drops the Timer. A tip_index
     * of 0 or less schedules nothing.
     */
    private void doTips(boolean startFlag) {
        if (startFlag) {
            if (LogicFace.getInstance().tip_index > 0) {
                // The previous timer is cancelled first, so at most one reminder is ever pending.
                if (tipTimer != null) {
                    tipTimer.cancel();
                }
                tipTimer = new Timer();
                long time = 0;
                // Maps tip_index to a delay: 2 gives 30 × 60 × 1000 = 1,800,000 ms. Any index
                // above 4 leaves time at 0, so the task runs at once.
                switch (LogicFace.getInstance().tip_index) {
                case 1:
                    time = 15 * 60 * 1000;
                    break;
                case 2:
                    time = 30 * 60 * 1000;
                    break;
                case 3:
                    time = 45 * 60 * 1000;
                    break;
                case 4:
                    time = 60 * 60 * 1000;
                    break;
                }
                tipTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Runs on the timer thread. jumpPage is set so the brightness is kept when
                        // TipsActivity covers the reader, and the tips screen is started only when
                        // the foreground activity is one of the listed reader screens.
                        jumpPage = true;
                        if (LogicFace.currentActivity instanceof BookActivity || LogicFace.currentActivity instanceof BookSearchActivity || LogicFace.currentActivity instanceof CFTabActivity || LogicFace.currentActivity instanceof BookselectCommentActivity || LogicFace.currentActivity instanceof BookShareActivity || LogicFace.currentActivity instanceof ImageTouchActivity) {
                            LogicFace.currentActivity.startActivity(new Intent(LogicFace.currentActivity, TipsActivity.class));
                        }
                    }
                }, time);
            }
        } else {
            // The Timer is set to null here, so the next doTips(true) builds a fresh one.
            if (tipTimer != null) {
                tipTimer.cancel();
            }
            tipTimer = null;
        }
    }

    /**
     * Builds bookNode from the launching intent. from comes from the "from" extra; the trial path
     * reads "bookId"/"bookName", the shelf path reads "bookid".
     */
    private void getBundle() {
        Bundle rec = getIntent().getExtras();

        from = rec.getInt("from");
        if (from == 0) {
            String bookid = rec.getString("bookid");
            // Id "0" is a built-in book whose metadata comes from FusionCode.BOOK4, starting at
            // offset 0 and already marked as parsed.
            if ("0".equals(bookid)) {
                bookNode = new MyBookNode();
                bookNode.free = 1;
                bookNode.bookId = "0";
                bookNode.currentPageStart = 0;
                bookNode.bookName = FusionCode.BOOK4[1];
                bookNode.authorName = FusionCode.BOOK4[2];
                bookNode.catid = FusionCode.BOOK4[3];
                bookNode.coverPath = LogicFace.getInstance().getCoverPathById(bookid);
                bookNode.installPath = LogicFace.getInstance().getInstallPathById(bookid);
                bookNode.status = MyBookNode.STATUS_PARSE_SUCCESS;
            } else {
                bookNode = BookShelfManager.getInstance().getMyBookNode(bookid);
            }
            // Ads for shelf books only when free is below 1; a negative numeric id turns them off
            // again. Integer.parseInt throws on an id that is not numeric.
            showAdmob = (bookNode.free >= 1) ? false : true;
            if (Integer.parseInt(bookNode.bookId) < 0) showAdmob = false;
        } else {
            bookNode = new MyBookNode();
            bookNode.bookId = rec.getString("bookId");
            bookNode.bookName = rec.getString("bookName");
            showAdmob = true;
        }
        // advHandler is registered before the ad configuration is requested, so the reply (what
        // 300) has a receiver.
        if (showAdmob) {
            AdvManager.getInstance().registerHandler(advHandler);
            AdvManager.getInstance().getAdmob();
        }

        // Long.parseLong throws on a non-numeric id, and the activity then finishes; finish() does
        // not stop onCreate, so the later init steps still run.
        try {
            if (Long.parseLong(this.bookNode.bookId) < 0){
                isLocal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, because child screens replace the global current activity
        // while they are in front.
        LogicFace.currentActivity = this;
        if (dontDestory) return;
        
        // Progress is downloaded at most once per activity instance, and only for remote shelf
        // books.
        if (!isSyncRequestSended && !isLocal && from == 0){
            isSyncRequestSended = true;
            SyncBookProgressLogic.getInstance().doSyncBookProgress(FusionCode.use_id,bookNode.bookId,syncDownHandler);
        }
        Util.setBrightnessInBookpage();
        // Returning here means any child screen has closed, so both launch guards are reset.
        jumpPage = false;
        isDoStartToCFTab = false;
        // Rebinds the factory's selection drawing to this activity after a child screen.
        pagefactory.initSelectDraw(this);
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dontDestory) return;
        // The normal brightness is restored only when leaving the reader; launches of reader
        // screens set jumpPage to keep the reading brightness.
        if(!jumpPage)
            Util.setBrightnessOutOfBookpage();

        SettingManager.getInstance().updateSettings();
        // Stores the shelf book's position (buffer start and total length) so the next open
        // resumes here; trial books are not stored.
        if (bookNode != null && from == 0) {
            bookNode.currentPageStart = pagefactory.m_mbBufBegin;
            bookNode.pageLen = pagefactory.m_mbBufLen;
            BookShelfLogic.getInstance().updateBookNode(bookNode);
        }
        // The settings DB is closed after updateSettings has written to it.
        settingDBHelper.closeDB();
        BookShelfLogic.getInstance().refreshShelf();

        // Uploads the current lines as the sync mark only when a page turn or jump happened this
        // session, for remote shelf books.
        if (bookNode != null && (isTurned || isTurnedP) && !isLocal && from == 0){
            SyncBookProgressLogic.getInstance().doMark(FusionCode.use_id,bookNode.bookId,pagefactory.m_lines,syncUpHandler);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (dontDestory) return;
        LogicFace.currentActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dontDestory) return;
        // Same brightness rule as onPause.
        if(!jumpPage)
            Util.setBrightnessOutOfBookpage();

    }

    /**
     * Lets LogicFace ask for the reminder to be restarted.
     */
    private Handler tipsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            doTips(true);
        };
    };

    /**
     * The highlight DB helper posts here after its data changes, and the visible page is redrawn.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            doRefresh();
        };
    };

    /**
     * what 0 or 1 is copied into bookNode.readComplete and saved by onPause's updateBookNode;
     * other codes are ignored.
     */
    private Handler readCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                bookNode.readComplete = 0;
                break;
            case 1:
                bookNode.readComplete = 1;
                break;
            default:
                break;
            }
        };
    };

    /**
     * Receives the long-press copy of the down event from the timer thread and draws the selection
     * on the UI thread, because a Timer thread cannot draw into the widget's views. The target
     * canvas follows the turn flags.
     */
    private Handler drawHandler = new Handler() {
        public void handleMessage(Message msg) {
            MotionEvent e = (MotionEvent) msg.obj;
            if (isTurnedP || isTurned) {
                pagefactory.selectOnDraw(mNextPageCanvas, e, mNextPageBitmap);
            } else {
                pagefactory.selectOnDraw(mCurPageCanvas, e, mCurPageBitmap);
            }
            // isMovingP is cleared before each invalidate here, as everywhere in this class where
            // an overlay is drawn rather than a turn animated.
            mPageWidget.isMovingP = false;
            mPageWidget.postInvalidate();
        };
    };

    /**
     * Posted 200 ms after hideSettingBar so the outer menu hides after the setting bar has started
     * hiding.
     */
    private Handler menuHideHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (outerMenu != null)
                outerMenu.hideOuterMenu();
        };
    };

    /**
     * Central dispatcher for messages from chapter logic, the seek bar, the page factory, search
     * and progress sync.
     */
    private Handler bookHandler = new Handler() {
        public void handleMessage(Message msg) {
            Object object = msg.obj;
            switch (msg.what) {
            // switch to night mode
            case 320:
                SettingManager.getInstance().settingNode.mode = FusionCode.MODE_NIGHT;
                doRefresh();
                break;
            // switch to light mode
            case 321:
                SettingManager.getInstance().settingNode.mode = FusionCode.MODE_LIGHT;
                doRefresh();
                break;
            // seek bar thumb moved
            case 330:
                mySeekBar.changeProgress((Integer) object);
                break;
            // jump to a percentage of the book
            case 331:
                // The offset is the percentage of the buffer length: with m_mbBufLen 200000 and
                // 0.25 the page starts at 50000. The current page is drawn, then jumpNextPage and
                // the next canvas are drawn.
                float tempPercent = (Float) object;
                if (SettingManager.getInstance().settingNode.readMode == 0) {
                    // The curl starts from a point near the top-right corner, (width-9, 9), so the
                    // animation runs from there.
                    mPageWidget
                            .calcCornerXY(LogicFace.screenWidth - 9, 9f);
                    mPageWidget.mTouch.x = LogicFace.screenWidth - 9;
                    mPageWidget.mTouch.y = 9;
                    pagefactory.m_mbBufEnd = (int) (pagefactory.m_mbBufLen * tempPercent);
                    pagefactory.onDraw(mCurPageCanvas);
                    try {
                        pagefactory.jumpNextPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pagefactory.onDraw(mNextPageCanvas);
                    mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    isTurnedP = true;
                    // Jumps to the very start or end (percent at or below 0, or at least 0.999)
                    // animate for 50 ms and set isProgressChangeZero; all others take 1400 ms.
                    if (tempPercent <= 0.0f || tempPercent >= 0.999){
                        mPageWidget.startAnimation(50);
                        LogicFace.isProgressChangeZero = true;
                    }
                    else mPageWidget.startAnimation(1400);
                    mPageWidget.postInvalidate();
                } else {
                    pagefactory.m_mbBufEnd = (int) (pagefactory.m_mbBufLen * tempPercent);
                    pagefactory.onDraw(mCurPageCanvas);
                    try {
                        pagefactory.jumpNextPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pagefactory.onDraw(mNextPageCanvas);
                    mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    isTurned = true;
                    // In scroll mode the scroll starts only when no scroll is already running.
                    if (!mPageWidget.isMoving)
                        mPageWidget.scrollUp();
                }
                // After the jump the chapter title is recomputed, so the page header matches the
                // new position.
                outerMenu.setCurrentChapterName();
                pagefactory.setChapterName(outerMenu.chapterName);
                break;
            // jump to a start position
            case 341:
                // Setting m_mbBufEnd to the target and calling nextPage makes the next page begin
                // exactly at startPoint. nextPageBitmapBean is cleared so no cached image from the
                // old page is reused.
                int startPoint = (Integer) object;
                pagefactory.nextPageBitmapBean = null;
                if (SettingManager.getInstance().settingNode.readMode == 0) {
                    // The curl is anchored near the bottom-right corner, (width-30, height-50),
                    // and upTurn finishes it without a drag.
                    mPageWidget.calcCornerXY(LogicFace.screenWidth - 30, LogicFace.screenHeight - 50);
                    mPageWidget.mTouch.x = LogicFace.screenWidth - 30;
                    mPageWidget.mTouch.y = LogicFace.screenHeight - 50;
                    pagefactory.m_mbBufEnd = startPoint;
                    pagefactory.onDraw(mCurPageCanvas);
                    try {
                        pagefactory.nextPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pagefactory.onDraw(mNextPageCanvas);
                    mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    isTurnedP = true;
                    mPageWidget.upTurn();
                } else {
                    pagefactory.m_mbBufEnd = startPoint;
                    pagefactory.onDraw(mCurPageCanvas);
                    try {
                        pagefactory.nextPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pagefactory.onDraw(mNextPageCanvas);
                    mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    isTurned = true;
                    if (!mPageWidget.isMoving)
                        mPageWidget.scrollUp();
                }
                // Offset 0 is flagged as the first page.
                if (startPoint == 0){
                    pagefactory.m_isfirstPage = true;
                }
                break;
            // jump to a search result
            case 344:
                // Same positioning as the start-position jump, but the next page is drawn with the
                // search keywords highlighted through drawInSelectMode.
                SearchResultItem tempItem = (SearchResultItem) object;
                int startPointS = tempItem.position;
                pagefactory.nextPageBitmapBean = null;
                if (SettingManager.getInstance().settingNode.readMode == 0) {
                    mPageWidget.calcCornerXY(LogicFace.screenWidth - 30, LogicFace.screenHeight - 50);
                    mPageWidget.mTouch.x = LogicFace.screenWidth - 30;
                    mPageWidget.mTouch.y = LogicFace.screenHeight - 50;
                    pagefactory.m_mbBufEnd = startPointS;
                    pagefactory.onDraw(mCurPageCanvas);
                    try {
                        pagefactory.nextPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pagefactory.drawInSelectMode(mNextPageCanvas, tempItem.keyWords);
                    mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    isTurnedP = true;
                    mPageWidget.upTurn();
                } else {
                    pagefactory.m_mbBufEnd = startPointS;
                    pagefactory.onDraw(mCurPageCanvas);
                    try {
                        pagefactory.nextPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pagefactory.drawInSelectMode(mNextPageCanvas, tempItem.keyWords);
                    mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    isTurned = true;
                    if (!mPageWidget.isMoving)
                        mPageWidget.scrollUp();
                }
                if (startPointS == 0){
                    pagefactory.m_isfirstPage = true;
                }
                break;
            // hide the outer menu
            case 342:
                // Closes whichever of the setting bar and outer menu is open, then redraws; the
                // sync flow posts this before the position jump.
                if (outerMenu.isSettingBarShow) {
                    outerMenu.hideSettingBar();
                }
                if (OuterMenu.isOuterMenuShow) {
                    outerMenu.hideOuterMenu();
                }
                doRefresh();
                break;
            // end of the trial reached
            case 346:
                DialogUtil.showTryEndConfirm(R.string.lastpage_try);
                break;
            case 347:
                // Unlike 346, this also clears isMovingP and invalidates twice, the second time
                // 200 ms later, so the page is repainted after the dialog appears.
                mPageWidget.isMovingP = false;
                DialogUtil.showTryEndConfirm(R.string.lastpage_try);
                mPageWidget.postInvalidate();
                mPageWidget.postInvalidateDelayed(200);
                break;
            // stop searching
            case 526:
                // Sets the flag that the what-527 search loop polls.
                BookSearchLogic.getInstance().isThreadStoped = true;
                break;
            // start searching
            case 525:
                // The search runs on a new thread so the UI thread is not blocked while the text
                // is scanned.
                final String keyWords = (String) msg.obj;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            pagefactory.searchPosition(keyWords);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            // keep searching until stopped
            case 527:
                // Calls doSearchByPosition repeatedly, sleeping 10 ms between calls, until what
                // 526 sets isThreadStoped. Thread.sleep is static, so it always sleeps the calling
                // thread.
                final String keyWord = (String) msg.obj;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (!BookSearchLogic.getInstance().isThreadStoped) {
                                pagefactory.doSearchByPosition(keyWord);
                                Thread.currentThread().sleep(10);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            default:
                break;

            }
            super.handleMessage(msg);
        }
    };

    private void initView() {
        bookLayout = (RelativeLayout) findViewById(R.id.relativeLayout_book);
        // When the zoom-in animation ends, the shelf view is refreshed.
        Animation zoomListItemAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomListItemAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                BookShelfLogic.getInstance().refreshView();
            }
        });
        bookLayout.setAnimation(zoomListItemAnimation);

        mPageWidget = (PageWidget) findViewById(R.id.booklayout);

        try {
            // Width leaves room for margin_right. With a 480×800 screen and margin_right 20, each
            // RGB_565 bitmap uses 460 × 800 × 2 = 736,000 bytes.
            mCurPageBitmap = Bitmap.createBitmap(LogicFace.screenWidth - LogicFace.margin_right,
                    LogicFace.screenHeight, Bitmap.Config.RGB_565);
            mNextPageBitmap = Bitmap.createBitmap(LogicFace.screenWidth - LogicFace.margin_right,
                    LogicFace.screenHeight, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            LogicFace.isOutOfMemory = true;
            System.gc();
            this.finish();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }
        if (mCurPageBitmap == null || mNextPageBitmap == null) {
            dontDestory = true;
            this.finish();
            return;
        }
        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);

        if (mCurPageCanvas == null || mNextPageCanvas == null) {
            this.finish();
            return;
        }

        // Curl mode shows two distinct bitmaps; scroll mode shows the current one in both slots
        // and makes the widget long-clickable.
        if (SettingManager.getInstance().settingNode.readMode == 0) {
            mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
        } else {
            mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
            mPageWidget.setLongClickable(true);
        }
        // All page touches come to onTouch, which decides between selection, menus and turning.
        mPageWidget.setOnTouchListener(this);

        mySeekBar = (MySeekBar) findViewById(R.id.myseekbar);
        // The seek bar's touches also come to onTouch, and it posts progress (330) and jumps (331)
        // to bookHandler.
        mySeekBar.setOnTouchListener(this);
        mySeekBar.registerHandler(bookHandler);

        toast = LogicFace.myToast;
    }

    /**
     * Any earlier ad view is hidden and stops loading first. It becomes visible again only once an
     * ad has actually arrived.
     */
    public void initAdmob(boolean open) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.stopLoading();
        }
        if (open) {
            // A listener is set on each call, and it makes the view visible only in onReceiveAd;
            // failures and screen events leave it hidden.
            adView = (AdView) this.findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {

                @Override
                public void onReceiveAd(Ad arg0) {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPresentScreen(Ad arg0) {

                }

                @Override
                public void onLeaveApplication(Ad arg0) {

                }

                @Override
                public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

                }

                @Override
                public void onDismissScreen(Ad arg0) {

                }
            });
            // Each call starts a new load with an empty request.
            AdRequest request = new AdRequest();
            adView.loadAd(request);
        }
    }
    
    public void initBaidu(boolean open) {       
    }
    
    public void initAdview(boolean open){     
        // Opening adds a new AdViewLayout to the container and shows it; closing removes all
        // children and hides the container.
        LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
        if(open){
            AdViewLayout adViewLayout = new AdViewLayout(this, "YOUR_ADVIEW_SDK_KEY");
            layout.setVisibility(View.VISIBLE);
            layout.addView(adViewLayout);
            layout.invalidate(); 
        }else{
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Only toggles the layout's ad view; nothing is loaded here.
     */
    private void initDomob(boolean open) {
        domobAdView = (DomobAdView) findViewById(R.id.domobAd);
        if (open) {
            domobAdView.setVisibility(View.VISIBLE);
        }
        else domobAdView.setVisibility(View.GONE);
        
    }

    /**
     * Reads an ad plan from the server map. target defaults to 1, and a missing
     * begin/play/interval/times key keeps the earlier field value.
     */
    private void showAd(HashMap<String, String> dataMap) {
        int type = 1;
        if (dataMap.containsKey("target")) {
            type = Integer.parseInt(dataMap.get("target"));
        }
        if (dataMap.containsKey("begin")) {
            begin = Integer.parseInt(dataMap.get("begin")) * 1000;
        }
        if (dataMap.containsKey("play")) {
            play = Integer.parseInt(dataMap.get("play")) * 1000;
        }
        if (dataMap.containsKey("interval")) {
            interval = Integer.parseInt(dataMap.get("interval")) * 1000;
        }
        if (dataMap.containsKey("times")) {
            times = Integer.parseInt(dataMap.get("times"));
        }
        // The first run comes after begin, then one every interval+play. While times is above 0
        // each run shows the ad (what 1) and posts its hide (what 0) play ms later. Example: begin
        // 10, play 30, interval 60, times 2 shows at 10 s and 100 s, hides at 40 s and 130 s, and
        // cancels the timer at 190 s.
        advTimer = new Timer();
        final int type1 = type;
        advTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (times > 0) {
                    // advHandler is null after recycleBook, so a run after destruction posts
                    // nothing.
                    if (advHandler != null) {
                        advHandler.sendMessage(advHandler.obtainMessage(1, type1));
                        times--;
                        advHandler.sendMessageDelayed(advHandler.obtainMessage(0, type1), play);
                    }
                } else {
                    if (advTimer != null) {
                        advTimer.cancel();
                    }
                }

            }
        }, begin, interval + play);
    }

    private void initSettings() {
        // The activity works on the shared factory instance, so its fields persist across openings
        // and are reset below.
        pagefactory = LogicFace.bookPageFactory;
        
        
        bg_border0 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_book0_1);
        bg_border0_night = BitmapFactory.decodeResource(getResources(), R.drawable.bg_book0_1_night);

        // Settings are loaded before their values are read into the factory.
        SettingManager.getInstance().initSettingManager();
        SettingNode tempNode = SettingManager.getInstance().settingNode;
        pagefactory.initBookPro(tempNode.typeface, tempNode.fontsize, -1, 0xff000000, LogicFace.margin_right,tempNode.fontChangeSize);
        // Mode 0 uses black body text and the light name and chapter colours; any other mode uses
        // the night colours.
        if (tempNode.mode == 0) {
            pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_LIGHT;
            pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_1;
            pagefactory.setTextColor(0xff000000, FusionCode.CHAPTER_COLOR_LIGHT);
        } else {
            pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_NIGHT;
            pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_1;
            pagefactory.setTextColor(FusionCode.TEXT_COLOR_NIGHT, FusionCode.CHAPTER_COLOR_NIGHT);
        }
        // First pass picks a solid colour for backgrounds 5–9 (8 uses -1, like the light-mode
        // toggle); it is applied only in the second switch's 5–9 branch.
        int color = -1;
        switch(tempNode.bg){
        case 5:
            color = FusionCode.BG_COLOR_5;
            break;
        case 6:
            color = FusionCode.BG_COLOR_6;
            break;
        case 7:
            color = FusionCode.BG_COLOR_7;
            break;
        case 8:
            color = -1;
            break;
        case 9:
            color = FusionCode.BG_COLOR_9;
            break;
        }
        // 1–4 use bitmap backgrounds, where 2 also changes the selection colour and 4 switches the
        // name and text colours. 5–9 clear the bitmap and use the colour. Any other bg value
        // leaves the factory's background as it was.
        switch (tempNode.bg) {
        case 1:
            pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg1));
            break;
        case 2:
            pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg2));
            pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_2;
            break;
        case 3:
            pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg3));
            break;
        case 4:
            pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg4));
            pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_NIGHT;
            pagefactory.m_textColor = FusionCode.TEXT_COLOR_LIGHT;
            break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            pagefactory.setBg(null);
            pagefactory.setBgColor(color);
            break;
        }
        
        String bookNmae;
        // The title is wrapped in LogicFace.leftc/rightc unless it already contains leftc, so it
        // is never wrapped twice.
        if (bookNode != null && bookNode.bookName.indexOf(LogicFace.leftc) != -1){
            bookNmae = bookNode.bookName;
        }
        else{
            bookNmae = LogicFace.leftc + bookNode.bookName+LogicFace.rightc;
        }
        
        pagefactory.initBookName(bookNmae);
        pagefactory.registerHandler(bookHandler);
        
        // Resets the shared factory for this book: reading starts at the saved currentPageStart,
        // currentPoint -1, and lines and images left from the previous book are cleared.
        pagefactory.bookId = this.bookNode.bookId;
        pagefactory.isNewBook = this.bookNode.isNewBook;
        pagefactory.m_mbBufBegin = bookNode.currentPageStart;
        pagefactory.currentPoint  = -1;
        pagefactory.m_lines.clear();
        pagefactory.bitmapBeans.clear();
        pagefactory.initSelectDraw(this);
        
        
        mPageWidget.setBg(bg_border0);

        // The bottom margin leaves room for the ad strip: 80 dp on screens taller than 960 px,
        // otherwise 50 dp, and 20 dp without ads. At density 1.5 these are 120, 75 and 30 px.
        // calVisibleHandLines recomputes the line count after the margin changes.
        if (showAdmob) {
            if (LogicFace.fullScreenHeight > 960)
                pagefactory.marginBottom = (int) (80 * LogicFace.density);
            else
                pagefactory.marginBottom = (int) (50 * LogicFace.density);
            pagefactory.calVisibleHandLines();
        } else {
            pagefactory.marginBottom = (int) (20 * LogicFace.density);
            pagefactory.calVisibleHandLines();
        }

    }

    private void initOutView() {
        // Centre zone: the middle third horizontally and the band from 2/5 to 3/5 of the height.
        center_touch_x1 = width / 3;
        center_touch_x2 = width * 2 / 3;
        center_touch_y1 = height * 2 / 5;
        center_touch_y2 = height * 3 / 5;
        // The menu must exist before setToLight/setToNight, which restyle its buttons.
        outerMenu = new OuterMenu(this);

        if (SettingManager.getInstance().settingNode.mode == 0) {
            setToLight();
        } else {
            setToNight();
        }
        // The search button is hidden (but keeps its space) when the book's isNewBook is 0.
        if (bookNode.isNewBook == 0) {
            this.outerMenu.button_search.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Toggles the highlight: an existing one (canDelSelect) is deleted, a fresh selection is
        // saved as a plain highlight.
        case R.id.button_bookselect:
            doBookSelect();
            break;
        case R.id.button_copy:
            copy();
            break;
        case R.id.button_comment:
            doBookComment();
            break;
        // Edits the existing comment; request 9005 sends the result to updateBookSelect.
        case R.id.textview_comments:
            pagefactory.selectDraw.hideComment();
            jumpPage = true;
            startActivityForResult(new Intent(BookActivity.this, BookselectCommentActivity.class).putExtra("comment", pagefactory.tempBookSelect.comment), 9005);
            break;
        case R.id.button_comment_del:
            delComment(pagefactory.tempBookSelect);
            break;
        case R.id.button_comment_share:
            jumpPage = true;
            startActivity(new Intent(BookActivity.this, BookShareActivity.class).putExtra("content", pagefactory.tempBookSelect.comment));
            break;
        // A fresh selection (showMenuType 0) searches the selected text, a stored highlight
        // searches its saved content. The selection overlays are then cleared and the page
        // redrawn.
        case R.id.button_menu_search:
            String keyWords_search;
            if (pagefactory.selectDraw.showMenuType == 0) {
                keyWords_search = pagefactory.selectedString.toString();
            } else {
                keyWords_search = pagefactory.tempBookSelect.content;
            }
            jumpPage = true;
            startActivity(new Intent(BookActivity.this, BookSearchActivity.class).putExtra("keywords", keyWords_search));

            pagefactory.selectDraw.hideLongclickShow();
            pagefactory.selectDraw.hideOptMenu();

            doRefresh();
            mPageWidget.isMovingP = false;
            break;
        case R.id.button_share:
            // Same source rule as search: live selection text or the stored highlight's content.
            String content;
            if (pagefactory.selectDraw.showMenuType == 0) {
                content = pagefactory.selectedString.toString();
            } else {
                content = pagefactory.tempBookSelect.content;
            }
            jumpPage = true;
            startActivity(new Intent(BookActivity.this, BookShareActivity.class).putExtra("content", content));
            break;
        }
    }

    private Handler syncDownHandler = new Handler(){
        public void handleMessage(Message msg) {
            Object object = msg.obj;
            switch(msg.what){
            // What 300 carries the server progress. A missing parse result, any -1 field or no
            // first line node aborts without moving.
            case 300:
                SyncBookProgress tempBookProgress = SyncBookProgressLogic.getInstance().parseSysData(object);
                if (pagefactory == null || tempBookProgress == null) return;
                if (tempBookProgress.chapterId == -1) return;
                if (tempBookProgress.startP == -1) return;
                if (tempBookProgress.startPos == -1) return;
                PageFactoryNode tempNode = SyncBookProgressLogic.getInstance().getFirstNode(pagefactory.m_lines);
                
                if (tempNode == null){
                    return;
                }
                // needJump compares the remote mark with the first line on screen; only when it
                // decides the position differs are the offset computed and the prompt shown.
                if (SyncBookProgressLogic.getInstance().needJump(tempNode,tempBookProgress)){
                    int startPosition = 0;
                    try {
                        startPosition = pagefactory.doSyncBookProgress(tempBookProgress);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    outerMenu.showOuterMenu();
                    // The prompt shows both percentages. startPosition 50000 of m_mbBufLen 200000
                    // puts df's format of 25 plus "%" in place of "@@", and "##" becomes
                    // MySeekBar.currentPercent. This handler is passed to the dialog.
                    DialogUtil.syncBookProgressDialog(BookActivity.this, getText(R.string.reading_tip_syncprocess).toString().replace("@@", pagefactory.df.format((float) (startPosition * 1.0 / pagefactory.m_mbBufLen) * 100)+"%").replace("##", MySeekBar.currentPercent), startPosition, this);
                }
                break;
                
            // What 0 carries a start offset: the menus are closed after 300 ms, then the jump
            // (341) follows at 800 ms, after the close has been handled.
            case 0:
                int startP = (Integer)object;
                bookHandler.sendMessageDelayed(bookHandler.obtainMessage(342,startP), 300);
                bookHandler.sendMessageDelayed(bookHandler.obtainMessage(341,startP), 800);
                break;
            }
        }
    };
    
    private Handler syncUpHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            
        };
    };
    public boolean onTouch(View v, MotionEvent e) {
        switch (v.getId()) {
        case R.id.booklayout:
            // A new press clears the gesture flags. A press on a selection handle, or while the
            // menu for a fresh selection is open, only hides the menu and is consumed. With a
            // comment or a highlight's menu open, the press hides it and returns false.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                moveFlag = false;
                longClickFlag = false;
                upFlag = false;
                if (pagefactory.selectDraw.downInRollbox(e)
                        || (pagefactory.selectDraw.isOptMenuShow && !pagefactory.selectDraw.canDelSelect)) {
                    pagefactory.selectDraw.hideOptMenu();
                    return true;
                } else if (pagefactory.selectDraw.isCommentShow) {
                    pagefactory.selectDraw.hideComment();
                    return false;
                } else if (pagefactory.selectDraw.isOptMenuShow) {
                    pagefactory.selectDraw.hideOptMenu();
                    return false;
                }
                downX = e.getX();
                downY = e.getY();
                // The event is copied with MotionEvent.obtain because the framework recycles the
                // original after dispatch, and the timer fires 500 ms later.
                final MotionEvent downEvent = MotionEvent.obtain(e);
                longClickTimer.cancel();
                longClickTimer = new Timer();
                longClickTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // The long press fires only if the finger neither moved past the threshold
                        // nor lifted within 500 ms and the outer menu is closed.
                        if (!moveFlag && !upFlag && !OuterMenu.isOuterMenuShow) {
                            longClickFlag = true;
                            if (drawHandler != null) {
                                drawHandler.sendMessage(drawHandler.obtainMessage(0, downEvent));
                            }
                        }
                    }
                }, 500);

                
            }else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                moveX = e.getX();
                moveY = e.getY();
                // Past the threshold the gesture becomes a drag: the long press is cancelled, and
                // in curl mode the widget gets its two distinct bitmaps back.
                if (Math.abs(moveX - downX) > moveDistance || Math.abs(moveY - downY) > moveDistance) {
                    if (SettingManager.getInstance().settingNode.readMode == 0) {
                        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    }
                    moveFlag = true;
                    longClickTimer.cancel();
                }
                // While a handle of a shown selection is dragged, the selection is redrawn on the
                // visible canvas and the event is consumed.
                if (pagefactory.selectDraw.isLongClickShow
                        && (pagefactory.selectDraw.action_downInUp || pagefactory.selectDraw.action_downInDown)) {
                    if (isTurnedP || isTurned) {
                        pagefactory.selectOnDraw(mNextPageCanvas, e, mNextPageBitmap);
                    } else {
                        pagefactory.selectOnDraw(mCurPageCanvas, e, mCurPageBitmap);
                    }
                    mPageWidget.isMovingP = false;
                    mPageWidget.postInvalidate();
                    return true;
                }
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                // Lifting cancels any pending long press and draws the selection's last handle
                // position.
                upFlag = true;
                longClickTimer.cancel();
                if (pagefactory.selectDraw.isLongClickShow
                        && (pagefactory.selectDraw.action_downInUp || pagefactory.selectDraw.action_downInDown)) {
                    if (isTurnedP || isTurned) {
                        pagefactory.selectOnDraw(mNextPageCanvas, e, mNextPageBitmap);
                    } else {
                        pagefactory.selectOnDraw(mCurPageCanvas, e, mCurPageBitmap);
                    }
                    mPageWidget.isMovingP = false;
                    mPageWidget.postInvalidate();
                }
                // After a handle drag the option menu opens at the selection bounds, marked as a
                // fresh selection (not deletable, type 0).
                if (!pagefactory.selectDraw.isOptMenuShow
                        && (pagefactory.selectDraw.action_downInUp || pagefactory.selectDraw.action_downInDown)) {
                    pagefactory.selectDraw.showOptMenu(pagefactory.selectDraw.up_x,
                            pagefactory.selectDraw.up_y, pagefactory.selectDraw.down_x,
                            pagefactory.selectDraw.down_y, false, 0);
                    return true;
                } else if (!longClickFlag) {
                    if (pagefactory.selectDraw.isLongClickShow
                            && !pagefactory.selectDraw.action_downInUp
                            && !pagefactory.selectDraw.action_downInDown) {
                        doRefresh();
                        mPageWidget.isMovingP = false;
                        pagefactory.selectDraw.hideLongclickShow();
                        return true;
                    } else if (pagefactory.selectDraw.isOptMenuShow) {
                        mPageWidget.isMovingP = false;
                        pagefactory.selectDraw.hideOptMenu();
                        return true;
                    }
                }

                if (pagefactory.selectDraw.isCommentShow) {
                    pagefactory.selectDraw.hideComment();
                    return true;
                }
            }
            // While any selection overlay is shown, all other events are consumed so the page
            // neither turns nor opens menus.
            if (pagefactory.selectDraw.isLongClickShow || pagefactory.selectDraw.isCommentShow
                    || pagefactory.selectDraw.isOptMenuShow) {
                return true;
            }
            try {
                // With the setting bar open, a release closes it and the outer menu follows 200 ms
                // later.
                if (outerMenu.isSettingBarShow && !outerMenu.isHiding
                        && e.getAction() == MotionEvent.ACTION_UP) {

                    outerMenu.hideSettingBar();
                    menuHideHandler.sendEmptyMessageDelayed(0, 200);
                    return true;
                } else if (!OuterMenu.isOuterMenuShow) {
                    if (pagefactory.bookComments.size() > 0) {
                        for (Rect rect : pagefactory.bookComments.keySet()) {
                            if (rect.contains((int) e.getX(), (int) e.getY())
                                    && e.getAction() == MotionEvent.ACTION_UP && !moveFlag) {
                                mPageWidget.isMovingP = false;
                                pagefactory.selectDraw.showComments(rect);
                                return true;
                            }
                        }
                    }
                    if (pagefactory.bookSelects.size() > 0) {
                        for (Rect rect : pagefactory.bookSelects.keySet()) {
                            if (rect.contains((int) e.getX(), (int) e.getY())
                                    && e.getAction() == MotionEvent.ACTION_UP && !moveFlag) {
                                mPageWidget.isMovingP = false;
                                // Remembering the tapped highlight and setting canDelSelect makes
                                // the later copy, toggle and comment actions work on this stored
                                // highlight.
                                pagefactory.tempBookSelect = pagefactory.bookSelects.get(rect);
                                pagefactory.selectDraw.canDelSelect = true;
                                pagefactory.selectDraw.showOptMenu(rect.left, rect.top, rect.right, rect.bottom, true, 1);
                                return true;
                            }
                        }
                    }
                    if (pagefactory.bitmapBeans.size() > 0) {
                        for (int i = 0; i < pagefactory.bitmapBeans.size(); i++) {
                            PageBitmapBean pageBitmapBean = pagefactory.bitmapBeans.get(i);
                            // An image is hit only strictly inside its drawn bounds, from (x, y)
                            // to x + width and y + height.
                            if (e.getX() > pageBitmapBean.x && e.getX() < pageBitmapBean.x + pageBitmapBean.bitmap.getWidth()
                                    && e.getY() > pageBitmapBean.y && e.getY() < pageBitmapBean.y + pageBitmapBean.bitmap.getHeight()
                                    && e.getAction() == MotionEvent.ACTION_UP && !moveFlag) {
                                mPageWidget.isMovingP = false;
                                Intent intent = new Intent(BookActivity.this, ImageTouchActivity.class);
                                intent.putExtra("path",pageBitmapBean.filePath);
                                jumpPage = true;
                                startActivity(intent);
                                return true;
                            }
                        }
                    }
                    if (e.getX() > center_touch_x1 && e.getX() < center_touch_x2
                            && e.getY() > center_touch_y1 && e.getY() < center_touch_y2
                            && e.getAction() == MotionEvent.ACTION_UP && !moveFlag) {
                        mPageWidget.isMovingP = false;
                        outerMenu.showOuterMenu();
                        return true;
                    }
                    // Curl mode: a new press cancels the toast and is ignored while a first- or
                    // last-page bounce is still scrolling. A release restores the two-bitmap pair,
                    // and the widget performs the turn, given from for the end-of-book behaviour.
                    if (SettingManager.getInstance().settingNode.readMode == 0) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            if (toast != null)
                                toast.cancel();

                            if ((LogicFace.isFirstPage || LogicFace.isLastPage) && !mPageWidget.mScroller.isFinished()) {
                                longClickTimer.cancel();
                                return false;
                            }
                        }
                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                        }
                        return mPageWidget.doTouchEvent(e, from);
                    } else {
                        // Scroll mode: a release, with no scroll running and outside the centre
                        // zone, prepares both pages here before doTouchEvent2 animates them.
                        if (e.getAction() == MotionEvent.ACTION_UP && !mPageWidget.isMoving) {
                            if (e.getX() > center_touch_x1 && e.getX() < center_touch_x2
                                    && e.getY() > center_touch_y1 && e.getY() < center_touch_y2) {
                                return true;
                            }
                            pagefactory.onDraw(mCurPageCanvas);
                            // Dragging down goes back a page and dragging up goes forward. At the
                            // first page a toast ends the gesture. At the last page shelf books
                            // get a toast and trial opens get showTryEndConfirm.
                            if (mPageWidget.mIsDragDown) {
                                try {
                                    pagefactory.prePage();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                if (pagefactory.isfirstPage()) {
                                    toast.setText(R.string.firstpage);
                                    toast.show();
                                    return false;
                                }
                                pagefactory.onDraw(mNextPageCanvas);
                            } else {
                                try {
                                    pagefactory.nextPage();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                if (pagefactory.islastPage()) {
                                    if (from == 0) {
                                        toast.setText(R.string.lastpage);
                                        toast.show();
                                    } else {
                                        DialogUtil.showTryEndConfirm(R.string.lastpage_try);

                                    }
                                    return false;
                                }
                                pagefactory.onDraw(mNextPageCanvas);
                            }
                            // The turned page now lives in the next bitmap, which the turn flag
                            // tells doRefresh and the selection drawing.
                            isTurned = true;
                            mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);

                        }
                        if (!mPageWidget.isMoving) {
                            mPageWidget.doTouchEvent2(e);
                        }

                    }
                } else if (!outerMenu.isSettingBarShow && !outerMenu.isHiding
                        && e.getAction() == MotionEvent.ACTION_UP) {
                    toast.cancel();
                    outerMenu.hideOuterMenu();
                }
            } catch (OutOfMemoryError e1) {
                LogicFace.isOutOfMemory = true;
                System.gc();
                finish();
            }
            break;
        case R.id.myseekbar:
            mySeekBar.doTouchEvent(e);
            return true;
        case R.id.imageButton_search:
            // The pressed icon shows on ACTION_DOWN; the release restores the icon for the current
            // light or night mode and opens search.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                outerMenu.button_search.setBackgroundResource(R.drawable.btn_search_pre);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                if (SettingManager.getInstance().settingNode.mode == 0) {
                    outerMenu.button_search.setBackgroundResource(R.drawable.btn_search);
                } else {
                    outerMenu.button_search.setBackgroundResource(R.drawable.btn_search_night);
                }
                jumpPage = true;
                startActivity(new Intent(BookActivity.this, BookSearchActivity.class));
            }
            break;
        case R.id.imageButton_fontsize:
            return this.changeFontSize(e);
        case R.id.imageButton_colorbg:
            return this.changeColor(e);
        case R.id.imageButton_brightness:
            return this.changeBrightness(e);
        case R.id.imageButton_lightmode:
            return this.changeLightMode(e);
        case R.id.imageButton_chapter:
            return this.setChapter(e);
        case R.id.imageButton_bookmark:
            return this.setBookMark(e);
        case R.id.imageButton_sun_s:
            return this.changeFontSize(e, outerMenu.button_font_s, false);
        case R.id.imageButton_sun_b:
            return this.changeFontSize(e, outerMenu.button_font_b, true);
        // Menu containers consume their touches so taps on them never reach the page underneath.
        case R.id.relativeLayout_settingsbar:
            return true;
        case R.id.imageButton_color1:
            return this.setBGColor(e, 1, outerMenu.button_color1, FusionCode.BG_COLOR_1);
        case R.id.imageButton_color2:
            return this.setBGColor(e, 2, outerMenu.button_color2, FusionCode.BG_COLOR_2);
        case R.id.imageButton_color3:
            return this.setBGColor(e, 3, outerMenu.button_color3, FusionCode.BG_COLOR_3);
        case R.id.imageButton_color4:
            return this.setBGColor(e, 4, outerMenu.button_color4, FusionCode.BG_COLOR_4);
        case R.id.imageButton_color5:
            return this.setBGColor(e, 5, outerMenu.button_color5, FusionCode.BG_COLOR_5);
        case R.id.imageButton_color6:
            return this.setBGColor(e, 6, outerMenu.button_color6, FusionCode.BG_COLOR_6);
        case R.id.imageButton_color7:
            return this.setBGColor(e, 7, outerMenu.button_color7, FusionCode.BG_COLOR_7);
        case R.id.imageButton_color8:
            return this.setBGColor(e, 8, outerMenu.button_color8, -1);
        case R.id.imageButton_readmode:
            return this.changeReadMode(e);
        case R.id.imageButton_back:
            return true;
        case R.id.relativeLayout_settings_top:
            return true;
        case R.id.linearLayout_settings_bottom:
            return true;
        }
        // Every other view's touches are consumed as well.
        return true;
    }
    
    /**
     * A stored highlight is edited under request 9005, with its comment passed only when type is
     * 1. A fresh selection uses 9004, which adds a new commented highlight.
     */
    public void doBookComment(){
        if (pagefactory.selectDraw.canDelSelect) {
            if (pagefactory.tempBookSelect.type == 1) {
                jumpPage = true;
                startActivityForResult(new Intent(BookActivity.this, BookselectCommentActivity.class).putExtra("comment", pagefactory.tempBookSelect.comment), 9005);
            } else {
                jumpPage = true;
                startActivityForResult(new Intent(BookActivity.this, BookselectCommentActivity.class), 9005);
            }
        } else {
            jumpPage = true;
            startActivityForResult(new Intent(BookActivity.this, BookselectCommentActivity.class), 9004);
        }
    }
    
    public void doBookSelect() throws OutOfMemoryError {
        if (pagefactory.selectDraw.canDelSelect) {
            delBookSelect(pagefactory.tempBookSelect);
        } else {
            addBookSelect(0, "");
        }
    }
    
    /**
     * A stored highlight copies its saved content; a fresh selection copies the selected text and
     * also redraws to remove the selection marks.
     */
    public void copy() throws OutOfMemoryError{
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (pagefactory.selectDraw.canDelSelect) {
            cm.setText(pagefactory.tempBookSelect.content);
            pagefactory.selectDraw.hideLongclickShow();
            pagefactory.selectDraw.hideOptMenu();
        } else {
            cm.setText(pagefactory.selectedString);

            pagefactory.selectDraw.hideLongclickShow();
            pagefactory.selectDraw.hideOptMenu();

            doRefresh();
            mPageWidget.isMovingP = false;
        }
        ToastUtil.showShotToast(R.string.reading_tip_copy_success);
    }
    public void delComment(BookSelect tempBookSelect) {
        // The loop breaks right after map.remove: removing from the map outside the iterator and
        // then calling next again would throw ConcurrentModificationException.
        Iterator<Rect> i$ = pagefactory.bookComments.keySet().iterator();
        while (i$.hasNext()) {
            Rect rect = i$.next();
            BookSelect mBookSelect = pagefactory.bookComments.get(rect);
            if (mBookSelect.equals(tempBookSelect)) {
                pagefactory.bookComments.remove(rect);
                break;
            }
        }
        // The highlight record stays in the DB with type 0 and an empty comment, so the highlight
        // remains and only its comment is gone.
        BookSelectDBHelper.getInstance().updateBookSelect(0, tempBookSelect.startP, tempBookSelect.endP,
                tempBookSelect.startSize, tempBookSelect.endSize, "", tempBookSelect.content, bookNode.bookId, tempBookSelect.time, tempBookSelect.startPosition, tempBookSelect.endPosition);

        doRefresh();
        mPageWidget.isMovingP = false;
        pagefactory.selectDraw.hideComment();
    }

    public void delBookSelect(BookSelect tempBookSelect) {
        pagefactory.selectDraw.hideLongclickShow();
        pagefactory.selectDraw.hideOptMenu();

        // The highlight is removed from both the highlight and the comment rectangle maps before
        // the DB delete, so the redraw no longer shows it.
        Iterator<Rect> i$ = pagefactory.bookSelects.keySet().iterator();
        while (i$.hasNext()) {
            Rect rect = i$.next();
            BookSelect mBookSelect = pagefactory.bookSelects.get(rect);
            if (mBookSelect.equals(tempBookSelect)) {
                pagefactory.bookSelects.remove(rect);
                break;
            }
        }

        i$ = pagefactory.bookComments.keySet().iterator();
        while (i$.hasNext()) {
            Rect rect = i$.next();
            BookSelect mBookSelect = pagefactory.bookComments.get(rect);
            if (mBookSelect.equals(tempBookSelect)) {
                pagefactory.bookComments.remove(rect);
                break;
            }
        }

        BookSelectDBHelper.getInstance().deleteBookselect(bookNode.bookId, tempBookSelect);

        doRefresh();
        mPageWidget.isMovingP = false;
    }

    public void updateBookSelect(int type, String comment) {
        pagefactory.selectDraw.hideLongclickShow();
        pagefactory.selectDraw.hideOptMenu();

        // Each map entry is removed and put back under the same rectangle with the new type and
        // comment, and the DB record is rewritten to match.
        Iterator<Rect> i$ = pagefactory.bookSelects.keySet().iterator();
        while (i$.hasNext()) {
            Rect rect = i$.next();
            BookSelect mBookSelect = pagefactory.bookSelects.get(rect);
            if (mBookSelect.equals(pagefactory.tempBookSelect)) {
                pagefactory.bookSelects.remove(rect);
                pagefactory.tempBookSelect.type = type;
                pagefactory.tempBookSelect.comment = comment;
                pagefactory.bookSelects.put(rect, pagefactory.tempBookSelect);
                break;
            }
        }
        i$ = pagefactory.bookComments.keySet().iterator();
        while (i$.hasNext()) {
            Rect rect = i$.next();
            BookSelect mBookSelect = pagefactory.bookComments.get(rect);
            if (mBookSelect.equals(pagefactory.tempBookSelect)) {
                pagefactory.bookComments.remove(rect);
                pagefactory.tempBookSelect.type = type;
                pagefactory.tempBookSelect.comment = comment;
                pagefactory.bookComments.put(rect, pagefactory.tempBookSelect);
                break;
            }
        }

        BookSelectDBHelper.getInstance().updateBookSelect(type, pagefactory.tempBookSelect.startP,
                pagefactory.tempBookSelect.endP, pagefactory.tempBookSelect.startSize,
                pagefactory.tempBookSelect.endSize, comment, pagefactory.tempBookSelect.content,
                bookNode.bookId, pagefactory.tempBookSelect.time,pagefactory.tempBookSelect.startPosition, pagefactory.tempBookSelect.endPosition);

        doRefresh();
        mPageWidget.isMovingP = false;
    }

    public void addBookSelect(int type, String comment) throws OutOfMemoryError{
        pagefactory.selectDraw.hideLongclickShow();
        pagefactory.selectDraw.hideOptMenu();

        // Each handle's text info is joined as "[0]:[1]" for the start and end positions, and [2]
        // is parsed as a size; {"3","12","40"} gives "3:12" and 40. Integer.parseInt throws if [2]
        // is not a number.
        BookSelectDBHelper.getInstance().addBookselectToDB(
                type,
                pagefactory.selectDraw.rollbox_up_textInfo[0] + ":" + pagefactory.selectDraw.rollbox_up_textInfo[1],
                pagefactory.selectDraw.rollbox_down_textInfo[0] + ":" + pagefactory.selectDraw.rollbox_down_textInfo[1],
                Integer.parseInt(pagefactory.selectDraw.rollbox_up_textInfo[2]),
                Integer.parseInt(pagefactory.selectDraw.rollbox_down_textInfo[2]),
                comment,
                pagefactory.selectedString.toString(),
                bookNode.bookId,pagefactory.upStartPosition,pagefactory.downEndPosition);

        doRefresh();
        mPageWidget.isMovingP = false;
    }


    public boolean changeReadMode(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // Switching to scroll shows one bitmap in both slots: the next bitmap if a curl jump
            // left the page there, otherwise the current one.
            if (SettingManager.getInstance().settingNode.readMode == 0) {
                SettingManager.getInstance().settingNode.readMode = 1;
                if (!isTurnedP) {
                    mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
                } else {
                    mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
                }
                mPageWidget.setLongClickable(true);
            } else {
                // Switching to curl shows the next bitmap twice when a scroll turn left the page
                // there.
                SettingManager.getInstance().settingNode.readMode = 0;
                if (isTurned) {
                    mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
                }
                mPageWidget.setLongClickable(false);
            }
            // The mode button's icon follows the new read mode and the current light/night mode.
            if (SettingManager.getInstance().settingNode.readMode == 0) {
                if (SettingManager.getInstance().settingNode.mode == 0) {
                    outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode0);
                } else {
                    outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode0_night);
                }
            } else {
                if (SettingManager.getInstance().settingNode.mode == 0) {
                    outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode1);
                } else {
                    outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode1_night);
                }
            }
        }
        return true;
    }

    public boolean changeBrightness(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            outerMenu.button_brightness.setBackgroundResource(R.drawable.btn_brightness_pre);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (SettingManager.getInstance().settingNode.mode == 0) {
                outerMenu.button_brightness.setBackgroundResource(R.drawable.btn_brightness);
            } else {
                outerMenu.button_brightness.setBackgroundResource(R.drawable.btn_brightness_night);
            }

            // The brightness controls are set up only when showSettingBar reports that it opened
            // the bar.
            if (outerMenu.showSettingBar(getLayoutInflater().inflate(R.layout.booksetting_brightness,
                    null))) {
                outerMenu.initBrightness();
            }
        }
        return true;
    }

    public boolean changeColor(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            outerMenu.button_colorbg.setBackgroundResource(R.drawable.btn_colorbg_pre);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (SettingManager.getInstance().settingNode.mode == 0) {
                outerMenu.button_colorbg.setBackgroundResource(R.drawable.btn_colorbg);
            } else {
                outerMenu.button_colorbg.setBackgroundResource(R.drawable.btn_colorbg_night);
            }
            if (outerMenu.showSettingBar(getLayoutInflater().inflate(R.layout.booksetting_colorbg, null))) {
                outerMenu.initBgColorSettings();
            }
        }
        return true;
    }

    public boolean changeFontSize(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            outerMenu.button_fontsize.setBackgroundResource(R.drawable.btn_fontsize_pre);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (SettingManager.getInstance().settingNode.mode == 0) {
                outerMenu.button_fontsize.setBackgroundResource(R.drawable.btn_fontsize);
            } else {
                outerMenu.button_fontsize.setBackgroundResource(R.drawable.btn_fontsize_night);
            }
            if (outerMenu.showSettingBar(getLayoutInflater().inflate(
                    R.layout.booksetting_fontsize, null))) {
                outerMenu.initFontSize();
            }
        }
        return true;
    }

    public boolean changeLightMode(MotionEvent e) throws OutOfMemoryError{
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            outerMenu.button_lightmode.setBackgroundResource(R.drawable.btn_lightmode_pre);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (SettingManager.getInstance().settingNode.mode == 0) {
                outerMenu.button_lightmode.setBackgroundResource(R.drawable.btn_lightmode);
            } else {
                outerMenu.button_lightmode.setBackgroundResource(R.drawable.btn_lightmode_night);
            }
            // With the setting bar open, this tap only closes it. Otherwise the mode flips: night
            // uses background 9 and the night colours, light uses background 8 with colour -1 and
            // black text, and the bg choice is saved.
            if (outerMenu.isSettingBarShow && !outerMenu.isHiding) {
                outerMenu.hideSettingBar();
            } else if (SettingManager.getInstance().settingNode.mode == 0) {
                SettingManager.getInstance().settingNode.mode = 1;
                pagefactory.setBg(null);
                pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_NIGHT;
                pagefactory.setBgColor(FusionCode.BG_COLOR_9);
                pagefactory.setTextColor(FusionCode.TEXT_COLOR_NIGHT, FusionCode.CHAPTER_COLOR_NIGHT);
                setToNight();
                pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_1;
                SettingManager.getInstance().settingNode.bg = 9;
            } else {
                SettingManager.getInstance().settingNode.mode = 0;
                pagefactory.setBg(null);
                pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_LIGHT;
                pagefactory.setBgColor(-1);
                pagefactory.setTextColor(0xff000000, FusionCode.CHAPTER_COLOR_LIGHT);
                setToLight();
                SettingManager.getInstance().settingNode.bg = 8;
                pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_1;
            }
        }
        return true;
    }

    public boolean setChapter(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            outerMenu.button_chapter.setBackgroundResource(R.drawable.btn_chapter_pre);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (SettingManager.getInstance().settingNode.mode == 0) {
                outerMenu.button_chapter.setBackgroundResource(R.drawable.btn_chapter);
            } else {
                outerMenu.button_chapter.setBackgroundResource(R.drawable.btn_chapter_night);
            }
            // With the setting bar open the tap closes it. Otherwise the chapter screen opens
            // once, given the position, length and source, until onResume clears the guard.
            if (outerMenu.isSettingBarShow) {
                outerMenu.hideSettingBar();
            } else if (!isDoStartToCFTab) {
                Intent intent = new Intent(BookActivity.this, CFTabActivity.class);
                intent.putExtra("bookId", bookNode.bookId);
                intent.putExtra("bookName", bookNode.bookName);
                intent.putExtra("startPoint", pagefactory.m_mbBufBegin);
                intent.putExtra("totalLength", pagefactory.m_mbBufLen);
                intent.putExtra("from", from);
                intent.putExtra("type", pagefactory.selectDraw.isTxtFlag);
                intent.putExtra("isNewBook", bookNode.isNewBook);
                jumpPage = true;
                startActivity(intent);
                isDoStartToCFTab = true;
            }
        }
        return true;
    }

    public boolean setBookMark(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Shelf books use this button for bookmarks; trial opens use it as a buy button, with
            // its own pressed icon.
            if (from == 0) {
                outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_bookmark_pre);
            } else {
                outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_buy_pre);
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (from == 0) {
                if (SettingManager.getInstance().settingNode.mode == 0) {
                    outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_bookmark);
                } else {
                    outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_bookmark_night);
                }
                // Adds a bookmark at the page's buffer start unless one already exists at that
                // offset.
                if (!BookMarkDBHelper.getInstance().isBookmarkExist(pagefactory.m_mbBufBegin, bookNode.bookId)) {
                    BookMarkDBHelper.getInstance().addBookmarkToDB(pagefactory.m_lines, pagefactory.m_mbBufBegin,
                            bookNode.bookId);
                    toast.setText(R.string.bookmark_add_success);
                    toast.show();
                } else {
                    toast.setText(R.string.bookmark_exist);
                    toast.show();
                }
            } else {
                if (SettingManager.getInstance().settingNode.mode == 0) {
                    outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_buy);
                } else {
                    outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_buy_night);
                }

                // The buy path closes the reader in stages through finishHandler: from the setting
                // bar it starts at step 0, from the outer menu at step 1.
                if (outerMenu.isSettingBarShow) {
                    finishHandler.sendEmptyMessage(0);
                } else if (OuterMenu.isOuterMenuShow) {
                    finishHandler.sendEmptyMessage(1);
                }
            }
        }
        return true;
    }

    public boolean changeFontSize(MotionEvent e, ImageButton imageButton, boolean add) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (add) {
                outerMenu.button_font_b.setImageResource(R.drawable.fontsize_add_pre);
            } else {
                outerMenu.button_font_s.setImageResource(R.drawable.fontsize_del_pre);
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (add) {
                outerMenu.button_font_b.setImageResource(R.drawable.fontsize_add);
                // The size offset moves in steps of 3 between -9 and 15. From 0 it goes 3, 6, ...
                // 15, after which a further increase only shows the maximum toast.
                if (pagefactory.fontChangeSize >= 15) {
                    ToastUtil.showShotToast(R.string.reading_tip_max_fontsize);
                    return true;
                }
                pagefactory.fontChangeSize += 3;
                pagefactory.changeFontSize();
            } else {
                outerMenu.button_font_s.setImageResource(R.drawable.fontsize_del);
                if (pagefactory.fontChangeSize <= -9) {
                    ToastUtil.showShotToast(R.string.reading_tip_min_fontsize);
                    return true;
                }
                pagefactory.fontChangeSize -= 3;

                pagefactory.changeFontSize();
            }
            // The new offset is saved, the page is laid out again at the new size and redrawn.
            SettingManager.getInstance().settingNode.fontChangeSize = pagefactory.fontChangeSize;
            try {
                pagefactory.reLoadPage();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            doRefresh();
        }
        return true;
    }

    public boolean setBGColor(MotionEvent e, int num, ImageButton imageButton, int color) throws OutOfMemoryError{
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The pressed and normal icons are looked up by name, "color" + num with or without
            // "_pre".
            imageButton.setBackgroundResource(Util.getDrawableId("color" + num + "_pre"));
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            imageButton.setBackgroundResource(Util.getDrawableId("color" + num));

            // The text and name colours are first reset for the current mode, so a colour set by
            // background 4 does not carry over.
            if (SettingManager.getInstance().settingNode.mode == 0) {
                pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_LIGHT;
                pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_1;
                pagefactory.m_textColor = 0xff000000;
            }
            else {
                pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_NIGHT;
                pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_1;
                pagefactory.m_textColor = FusionCode.TEXT_COLOR_NIGHT;
            }
            // Same background table as initSettings for 1–8; the caller passes the solid colour
            // for 5–8. The choice is stored in settings.
            switch (num) {
            case 1:
                pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg1));
                break;
            case 2:
                pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg2));
                pagefactory.m_selectBgColor = FusionCode.SELECTBG_COLOR_2;
                break;
            case 3:
                pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg3));
                break;
            case 4:
                pagefactory.setBg(BitmapFactory.decodeResource(getResources(), R.drawable.bg4));
                pagefactory.m_bookNameColor = FusionCode.BOOKNAME_COLOR_NIGHT;
                pagefactory.m_textColor = FusionCode.TEXT_COLOR_LIGHT;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                pagefactory.setBg(null);
                pagefactory.setBgColor(color);
                break;
            }
            SettingManager.getInstance().settingNode.bg = num;
            
            
            doRefresh();
            // The settings container is redrawn so its selected swatch is updated.
            outerMenu.relativeLayout_settingContainer.invalidate();

        }
        return true;
    }


    public void setToLight() throws OutOfMemoryError{
        // Applies the brightness saved for light mode; setToNight uses the night value.
        Util.setBrightnessChangeMode(SettingManager.getInstance().settingNode.brightnessOfLight);
        pagefactory.isNightMode = false;
        outerMenu.linearLayout_settingTop.setBackgroundResource(R.drawable.bg_outermenu_title);
        outerMenu.linearLayout_settingBottom
                .setBackgroundResource(R.drawable.bg_outermenu_bottom);

        // The page is redrawn before the menu icons are changed.
        doRefresh();
        outerMenu.button_fontsize.setBackgroundResource(R.drawable.btn_fontsize);
        outerMenu.button_colorbg.setBackgroundResource(R.drawable.btn_colorbg);
        outerMenu.button_brightness.setBackgroundResource(R.drawable.btn_brightness);
        outerMenu.button_lightmode.setBackgroundResource(R.drawable.btn_lightmode);
        outerMenu.button_chapter.setBackgroundResource(R.drawable.btn_chapter);
        outerMenu.button_search.setBackgroundResource(R.drawable.btn_search);
        if (from == 0) {
            outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_bookmark);
        } else {
            outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_buy);
        }
        if (SettingManager.getInstance().settingNode.readMode == 0) {
            outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode0);
        } else {
            outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode1);
        }
        outerMenu.textView_chapterName.setTextColor(Color.BLACK);
        mPageWidget.setBg(bg_border0);
        mPageWidget.invalidate();

        // The seek bar's icons are decoded again from the light drawables.
        if (mySeekBar != null) {
            mySeekBar.setTextColor(Color.WHITE);
            mySeekBar.pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
            mySeekBar.controlBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pagecontrol);
            mySeekBar.invalidate();
        }
    }

    public void setToNight() throws OutOfMemoryError {
        Util.setBrightnessChangeMode(SettingManager.getInstance().settingNode.brightnessOfNight);
        pagefactory.isNightMode = true;
        outerMenu.linearLayout_settingTop.setBackgroundResource(R.drawable.bg_outermenu_title_night);
        outerMenu.linearLayout_settingBottom
                .setBackgroundResource(R.drawable.bg_outermenu_bottom_night);
        doRefresh();

        outerMenu.button_fontsize.setBackgroundResource(R.drawable.btn_fontsize_night);
        outerMenu.button_colorbg.setBackgroundResource(R.drawable.btn_colorbg_night);
        outerMenu.button_brightness.setBackgroundResource(R.drawable.btn_brightness_night);
        outerMenu.button_lightmode.setBackgroundResource(R.drawable.btn_lightmode_night);
        outerMenu.button_chapter.setBackgroundResource(R.drawable.btn_chapter_night);
        outerMenu.button_search.setBackgroundResource(R.drawable.btn_search_night);
        if (from == 0) {
            outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_bookmark_night);
        } else {
            outerMenu.button_bookmark.setBackgroundResource(R.drawable.btn_buy_night);
        }
        if (SettingManager.getInstance().settingNode.readMode == 0) {
            outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode0_night);
        } else {
            outerMenu.button_readmode.setBackgroundResource(R.drawable.btn_readmode1_night);
        }
        outerMenu.textView_chapterName.setTextColor(FusionCode.CHAPTER_COLOR_NIGHT);
        mPageWidget.setBg(bg_border0_night);
        mPageWidget.invalidate();

        if (mySeekBar != null) {
            mySeekBar.setTextColor(FusionCode.SEEKBAR_TEXT_COLOR_NIGHT);
            mySeekBar.pointBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.point_night);
            mySeekBar.controlBarBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.pagecontrol_night);
            mySeekBar.invalidate();
        }


    }

    public void updateChapterName() {
        // The chapter name is recomputed and also copied into the factory's page header.
        outerMenu.getChapterName();
        pagefactory.setChapterName(outerMenu.chapterName);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the top layer first: selection, option menu, comment, setting bar (the outer
        // menu follows 200 ms later), then the outer menu. Only when none is open does it stop the
        // reminder, clear FusionCode.nav and finish. Back is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogicFace.isFromBook = true;
            LogicFace.isFromCommment = false;
            toast.cancel();
            if (pagefactory.selectDraw.isLongClickShow) {
                doRefresh();
                mPageWidget.isMovingP = false;
                pagefactory.selectDraw.hideLongclickShow();
                pagefactory.selectDraw.hideOptMenu();
            } else if (pagefactory.selectDraw.isOptMenuShow) {
                doRefresh();
                mPageWidget.isMovingP = false;
                pagefactory.selectDraw.hideOptMenu();
            } else if (pagefactory.selectDraw.isCommentShow) {
                doRefresh();
                mPageWidget.isMovingP = false;
                pagefactory.selectDraw.hideComment();
            } else if (outerMenu.isSettingBarShow && !outerMenu.isHiding) {
                outerMenu.hideSettingBar();
                menuHideHandler.sendEmptyMessageDelayed(0, 200);
            } else if (OuterMenu.isOuterMenuShow && !outerMenu.isHiding) {
                outerMenu.hideOuterMenu();
            } else {
                doTips(false);
                FusionCode.nav = null;
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu opens the outer menu only when no overlay is shown, and closes it when no hide or
        // overlay is in progress; the setting bar closes first.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (outerMenu.isSettingBarShow && !outerMenu.isHiding) {
                outerMenu.hideSettingBar();
                menuHideHandler.sendEmptyMessageDelayed(0, 200);
            } else if (!OuterMenu.isOuterMenuShow && !pagefactory.selectDraw.isLongClickShow
                    && !pagefactory.selectDraw.isOptMenuShow && !pagefactory.selectDraw.isCommentShow) {
                mPageWidget.isMovingP = false;
                outerMenu.showOuterMenu();
            } else if (!outerMenu.isSettingBarShow && !outerMenu.isHiding
                    && !pagefactory.selectDraw.isLongClickShow && !pagefactory.selectDraw.isOptMenuShow
                    && !pagefactory.selectDraw.isCommentShow) {
                outerMenu.hideOuterMenu();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped after an abandoned creation: recycleBook would touch bitmaps that were never
        // created, and unregisterReceiver throws for a receiver that was never registered.
        if (dontDestory) return;
        recycleBook();
    }

    private void recycleBook() {
        bookLayout = null;
        bookNode = null;

        LogicFace.isReadingBook = false;
        // The shared factory's background work is stopped and its data cleared before this
        // activity drops its reference.
        if (pagefactory != null) {
            pagefactory.isThreadStoped = true;
            pagefactory.clear();
            pagefactory = null;
        }
        mCurPageBitmap.recycle();
        mNextPageBitmap.recycle();
        mCurPageBitmap = null;
        mNextPageBitmap = null;
        mCurPageCanvas = null;
        mNextPageCanvas = null;
        mPageWidget.clear();
        mPageWidget = null;
        toast = null;

        if (mySeekBar != null) {
            mySeekBar.recycle();
            mySeekBar = null;
        }
        if (outerMenu != null) {
            outerMenu.recycle();
            outerMenu = null;
        }
        if (bg_border0 != null && !bg_border0.isRecycled())
            bg_border0.recycle();
        bg_border0 = null;

        // Ad and reminder timers are cancelled, so none of them posts into this destroyed
        // activity.
        if (advTimer != null) {
            advTimer.cancel();
            advTimer = null;
        }
        doTips(false);

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (domobAdView != null) {
            domobAdView.destroyDrawingCache();
            domobAdView = null;
        }

        BookSearchLogic.getInstance().finishSearchActivity();
        unregisterReceiver(mBatInfoReceiver);

        // Null handlers stop late timer tasks: the long-press and ad tasks check for null before
        // posting.
        this.tipsHandler = null;
        this.refreshHandler = null;
        this.readCompleteHandler = null;
        this.drawHandler = null;
        this.bookHandler = null;
        this.finishHandler = null;
        this.advHandler = null;
        this.syncDownHandler = null;
        this.syncUpHandler = null;
        System.gc();
    }

    /**
     * Closes in stages 300 ms apart: 0 hides the setting bar, 1 hides the outer menu, 2 tells
     * buyFromTryHandler, clears the static menu flag and finishes.
     */
    private Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                outerMenu.hideSettingBar();
                this.sendEmptyMessageDelayed(1, 300);
                break;
            case 1:
                outerMenu.hideOuterMenu();
                this.sendEmptyMessageDelayed(2, 300);
                break;
            case 2:
                LogicFace.getInstance().buyFromTryHandler.sendEmptyMessage(0);
                OuterMenu.isOuterMenuShow = false;
                finish();
                break;
            }
        };
    };

    private Handler advHandler = new Handler() {
        public void handleMessage(Message msg) {
            // what 0 hides and what 1 shows the ad type given by the server's "target": 1
            // initAdmob, 3 initDomob, 4 initAdview.
            switch (msg.what) {
            case 0:
                switch ((Integer) msg.obj) {
                case 1:
                    initAdmob(false);
                    break;
                case 2:
                    initBaidu(false);
                    break;
                case 3:
                    initDomob(false);
                    break;
                case 4:
                    initAdview(false);
                    break;
                }
                break;
            case 1:
                switch ((Integer) msg.obj) {
                case 1:
                    initAdmob(true);
                    initBaidu(false);
                    break;
                case 2:
                    initBaidu(true);
                    break;
                case 3:
                    initBaidu(false);
                    initDomob(true);
                    break;
                case 4:
                    initBaidu(false);
                    initAdview(true);
                    break;
                }
                break;
            // The ad configuration reply; a null parse result leaves the ads unscheduled.
            case 300:
                HashMap<String, String> dataMap = AdvManager.getInstance().parseAdmob(msg.obj);
                if (dataMap != null) {
                    showAd(dataMap);
                }
            default:
                break;
            }
        };
    };

    /**
     * Result 9007, or a result without data, is ignored entirely, and 9006 leaves the selection
     * untouched. Any other result carries the text in the "comment" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 9007 || data == null)
            return;
        // 9004 came from a fresh selection and adds it as a commented highlight (type 1); 9005
        // rewrites the stored highlight's comment.
        if (requestCode == 9004) {
            if (resultCode != 9006) {
                addBookSelect(1, data.getStringExtra("comment"));
            }
        } else if (requestCode == 9005) {
            if (resultCode != 9006) {
                updateBookSelect(1, data.getStringExtra("comment"));
            }
        }
    }

    /**
     * Redraws whichever canvas is on screen according to the turn flags. After recycleBook the
     * factory and widget are null, so late messages do nothing. Missing canvases close the reader.
     */
    public void doRefresh() throws OutOfMemoryError {
        if (mCurPageCanvas != null && mNextPageCanvas != null){
            if (pagefactory == null||mPageWidget == null) return;
            
            if (!isTurnedP && !isTurned) {
                pagefactory.onDraw(mCurPageCanvas);
            }else{
                pagefactory.onDraw(mNextPageCanvas);
            }
            mPageWidget.postInvalidate();            
        } else {
            finish();
        }
    }

    /**
     * Ensures the progress download in onResume happens at most once per activity instance.
     */
    private boolean isSyncRequestSended = false;
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Screen off cancels the reminder and screen on restarts it for its full interval,
                // so time with the screen off does not count. In curl mode screen off also
                // completes any pending curl with upTurn.
                doTips(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                doTips(false);
                if (SettingManager.getInstance().settingNode.readMode == 0) mPageWidget.upTurn();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A marker entry; on recreation onCreate sees the bundle and finishes instead of
        // rebuilding.
        outState.putString("save", "save");
    }

}
