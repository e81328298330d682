/*
 * Hosts the chapter, bookmark and comment screens as tabs in one container. The container slides
 * up from the bottom of the screen on open and slides down before closing. Which tabs appear
 * depends on the launch extras, and each child gets the book data it needs in its own intent.
 * BookChapterLogic holds this container's handler, so a message 0 from that logic closes it the
 * same way as the back key. isBacked marks a closing container and dontDestory a recreated one;
 * both stop the lifecycle hooks from changing brightness.
 */
package com.milelio.ebook.ui.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterLogic;
import com.milelio.ebook.util.Util;

public class CFTabActivity extends ActivityGroup implements TabHost.OnTabChangeListener {
    /**
     * True from the start of the closing animation. After that, pause and stop skip restoring the
     * outside brightness, and a further back press falls through to the default handling.
     */
    private boolean isBacked;
    private RelativeLayout relativeLayout;
    /**
     * Set only for a recreated instance, which finishes at once. Its resume, pause and stop then
     * leave the shared current activity and brightness alone.
     */
    private boolean dontDestory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cftab);
        if (savedInstanceState != null) {
            dontDestory = true;
            finish();
        } else
            initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!dontDestory) {
            LogicFace.currentActivity = this;
            isBacked = false;
            Util.setBrightnessInBookpage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!dontDestory)
            if (!isBacked)
                Util.setBrightnessOutOfBookpage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!dontDestory)
            if (!isBacked)
                Util.setBrightnessOutOfBookpage();
    }

    private void initView() {
        // Registered before the tabs are built so BookChapterLogic can ask this container to
        // close.
        BookChapterLogic.getInstance().registerParentHandler(handler);
        // The launching intent must carry extras, because every value below is read from them.
        Bundle bundle = getIntent().getExtras();
        String bookId = bundle.getString("bookId");
        String bookName = bundle.getString("bookName");
        int startPoint = bundle.getInt("startPoint");
        int totalLength = bundle.getInt("totalLength");
        int from = bundle.getInt("from");
        int isNewBook = bundle.getInt("isNewBook");
        // When the type extra is true, the chapter and comment tabs are left out.
        boolean isTextFlag = bundle.getBoolean("type");

        TabHost tabHost = (TabHost) findViewById(R.id.tabhost_cf);
        tabHost.setup(getLocalActivityManager());

        // Example: type false, from 0 and isNewBook 1 give chapter, bookmark and comment tabs.
        // Type true with from 0 leaves only the bookmark tab, and type true with any other from
        // adds no tab.
        if (!isTextFlag) {
            LinearLayout tab1_labelView = (LinearLayout) LayoutInflater.from(
                    this).inflate(R.layout.bottom_menu, null);
            TextView textview1 = (TextView) tab1_labelView.findViewById(R.id.tab_label);
            textview1.setText(getString(R.string.chapter));
            Intent intent1 = new Intent(this, ChapterActivity.class);
            intent1.putExtra("bookId", bookId);
            intent1.putExtra("bookName", bookName);
            intent1.putExtra("startPoint", startPoint);
            intent1.putExtra("from", from);
            tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tab1_labelView)
                    .setContent(intent1));
        }

        // Only this tab receives totalLength, which BookmarkActivity passes to its queries.
        if (from == 0) {
            LinearLayout tab1_labelView2 = (LinearLayout) LayoutInflater.from(
                    this).inflate(R.layout.bottom_menu, null);
            TextView textview2 = (TextView) tab1_labelView2.findViewById(R.id.tab_label);
            textview2.setText(getString(R.string.bookmark));
            Intent intent2 = new Intent(this, BookmarkActivity.class);
            intent2.putExtra("bookId", bookId);
            intent2.putExtra("bookName", bookName);
            intent2.putExtra("startPoint", startPoint);
            intent2.putExtra("totalLength", totalLength);
            intent2.putExtra("from", from);
            tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tab1_labelView2)
                    .setContent(intent2));
        }

        if (!isTextFlag && isNewBook == 1) {
            LinearLayout tab1_labelView3 = (LinearLayout) LayoutInflater.from(
                    this).inflate(R.layout.bottom_menu, null);
            TextView textview3 = (TextView) tab1_labelView3.findViewById(R.id.tab_label);
            textview3.setText(getString(R.string.selectcomments));
            Intent intent3 = new Intent(this, BookCommentsActivity.class);
            intent3.putExtra("bookId", bookId);
            intent3.putExtra("bookName", bookName);
            intent3.putExtra("startPoint", startPoint);
            tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tab1_labelView3)
                    .setContent(intent3));
        }

        tabHost.setOnTabChangedListener(this);
        // Index 0 is whichever tab was added first.
        tabHost.setCurrentTab(0);

        relativeLayout = (RelativeLayout) findViewById(R.id.relative_animation_cftab);
        // Slides up from one screen height below into place over 300 ms. fillBefore keeps the
        // start offset applied until the animation begins.
        TranslateAnimation ta = new TranslateAnimation(0, 0,
                LogicFace.screenHeight, 0);
        ta.setDuration(300);
        ta.setFillBefore(true);
        relativeLayout.setAnimation(ta);
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored.
            if (msg.what == 0)
                back();
        }
    };

    @Override
    public void onTabChanged(String tabId) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press starts the closing animation and consumes the key. Once
            // isBacked is set, later presses go to the default handling.
            if (!isBacked) {
                back();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        // Slides down by one screen height over 300 ms. fillAfter keeps the panel off-screen until
        // finish runs in onAnimationEnd, so it does not flash back into place.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
                LogicFace.screenHeight);
        ta.setDuration(300);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }
        });
        ta.setFillAfter(true);
        relativeLayout.startAnimation(ta);
        // Set when the animation starts, not when it ends, so a pause or stop during the slide
        // already skips the outside brightness.
        isBacked = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a marker entry, so a recreated instance sees a non-null bundle in onCreate and
        // finishes.
        outState.putString("save", "save");
    }
}
