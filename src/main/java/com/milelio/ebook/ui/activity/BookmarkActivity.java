/*
 * Lists the bookmarks of one book and lets the user jump to one or delete it. Bookmarks are loaded
 * from BookMarkDBHelper only when the launch extra from is 0; otherwise the list stays empty. The
 * handler registered with that helper reloads or clears the list on messages 201 and 200, and the
 * empty-state text is toggled to match. Clicking a bookmark hands navigation to BookChapterLogic,
 * and a long press opens a delete dialog.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.book.BookChapterLogic;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.model.Bookmark;
import com.milelio.ebook.ui.adapter.BookmarkAdapter;
import com.milelio.ebook.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选定界面的书签Activity
 * 
 */
public class BookmarkActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private ListView listView_bookmark;

    private BookmarkAdapter bookmarkAdapter;

    private List<Bookmark> bookmarkList = new ArrayList<Bookmark>();

    /**
     * startPoint is the reader's current position, compared with each bookmark's position on
     * click. totalLength is passed to every bookmark query.
     */
    private int startPoint, totalLength;

    private TextView textView_nodata, textView_bookname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapterlist);
        if (savedInstanceState != null) {
            finish();
        } else {
            initView();
            initData();
        }
    }

    private void initView() {
        textView_bookname = (TextView) findViewById(R.id.textview_booktitle);
        listView_bookmark = (ListView) findViewById(R.id.list_chapter);
        textView_nodata = (TextView) findViewById(R.id.textview_nodata);
        textView_nodata.setText(R.string.reading_no_bookmark);
        listView_bookmark.setOnItemClickListener(this);
        listView_bookmark.setOnItemLongClickListener(this);
        // Registered before initData so reload and clear messages reach this list.
        BookMarkDBHelper.getInstance().registerHandler(bookmarkHandler);
    }

    /* 获取传递过来的信息 */
    private void initData() {
        // The launching intent must carry extras; without them getString is called on null.
        Bundle bundle = getIntent().getExtras();
        String bookId = bundle.getString("bookId");
        String bookName = bundle.getString("bookName");
        totalLength = bundle.getInt("totalLength");
        int from = bundle.getInt("from");
        startPoint = bundle.getInt("startPoint");
        textView_bookname.setText(bookName);
        // Any other from value keeps the empty list, so the no-data text shows.
        if (from == 0)
            bookmarkList = BookMarkDBHelper.getInstance()
                    .getBookmarksById(bookId, totalLength);
        bookmarkAdapter = new BookmarkAdapter(this, bookmarkList);
        listView_bookmark.setAdapter(bookmarkAdapter);
        bookmarkAdapter.notifyDataSetChanged();
        // This only turns the empty text on; the handler also hides it once bookmarks appear.
        if (bookmarkList.size() <= 0)
            textView_nodata.setVisibility(View.VISIBLE);
    }

    public Handler bookmarkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 201 carries the book id in obj and reloads from the database. 200 empties the list
            // the adapter shares.
            if (msg.what == 201) {
                String bookId = (String) msg.obj;
                bookmarkList = BookMarkDBHelper.getInstance().getBookmarksById(
                        bookId, totalLength);
                bookmarkAdapter.setList(bookmarkList);
                bookmarkAdapter.notifyDataSetChanged();
            } else if (msg.what == 200) {
                bookmarkList.clear();
                bookmarkAdapter.setList(bookmarkList);
                bookmarkAdapter.notifyDataSetChanged();
            }

            if (bookmarkList.size() <= 0)
                textView_nodata.setVisibility(View.VISIBLE);
            else
                textView_nodata.setVisibility(View.GONE);
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so this activity consumes no key, the back key
        // included.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        Bookmark tempBookmark = bookmarkList.get(pos);
        // finishParent runs first. Then a bookmark at the current position only hides the outer
        // menu instead of jumping.
        BookChapterLogic.getInstance().finishParent();
        if (tempBookmark.startPoint != this.startPoint)
            BookChapterLogic.getInstance().jumpChapter(tempBookmark.startPoint);
        else
            BookChapterLogic.getInstance().hideOuterMenu();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
            long arg3) {
        Bookmark tempBookmark = bookmarkList.get(pos);
        DialogUtil.deleteListDialogBookmark(this, tempBookmark);
        // Returning true consumes the long press, so the item click does not also fire.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A restored instance finishes in onCreate, whatever is saved here.
        SavePower.getInstance().SaveActivity(outState, true);
    }
}
