/*
 * Shows a book's chapter list, read from the chapter database, and marks and scrolls to the
 * chapter that holds the current reading position. The launch intent supplies bookId, bookName,
 * startPoint and from; any from other than 0 reads the chapters stored under the id with a "_try"
 * suffix. Tapping a chapter with freeFlag 0 calls finishParent and then jumps to that chapter, or
 * only hides the outer menu when it is the current one. Tapping any other chapter calls
 * finishParent and opens the trial dialog.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.book.BookChapterLogic;
import com.milelio.ebook.logic.model.Chapter;
import com.milelio.ebook.ui.adapter.ChapterAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChapterActivity extends Activity implements AdapterView.OnItemClickListener {
	private TextView textView_bookname;
	private ListView listView_chapter;

	private List<Chapter> chapterList = new ArrayList<Chapter>();
	private ChapterAdapter chapterAdapter;
	private int startPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapterlist);
		// A restored instance finishes at once, so the list is only ever built from a fresh launch
		// intent and its extras.
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
			initData();
		}
	}

	// 初始化视图
	private void initView() {
		textView_bookname = (TextView) findViewById(R.id.textview_booktitle);
		listView_chapter = (ListView) findViewById(R.id.list_chapter);
		listView_chapter.setOnItemClickListener(this);
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		String bookId = bundle.getString("bookId");
		String bookName = bundle.getString("bookName");
		startPoint = bundle.getInt("startPoint");
		int from = bundle.getInt("from");
		textView_bookname.setText(bookName);

		// from 0 reads chapters keyed by the plain book id; every other value reads the "_try" key
		// instead.
		if (from == 0) {
			chapterList = BookChapterDBHelper.getInstance().getChaptersById(
					bookId);
		} else {
			chapterList = BookChapterDBHelper.getInstance().getChaptersById(
					bookId + "_try");
		}
		// The one index is both the row the adapter marks and the row scrolled to; calculate can
		// return -1 when the position is before the first chapter.
		int chapterNum = calculate(startPoint);
		chapterAdapter = new ChapterAdapter(this, chapterList, chapterNum);
		listView_chapter.setAdapter(chapterAdapter);
		chapterAdapter.notifyDataSetChanged();
		listView_chapter.setSelection(chapterNum);
	}

	/**
	 * Returns the list position of the last chapter with freeFlag 0 whose startPoint is not past
	 * the given point. For starts 0, 100, 250 and point 120 this gives 1. An empty list gives 0,
	 * and a point before the first start gives -1.
	 */
	private int calculate(int startPoint) {
        int chapterNum = 0;
        List<Chapter> mList = new ArrayList<Chapter>();
        int i;
        for (i = 0; i < chapterList.size(); i++) {
            Chapter tempChapter = chapterList.get(i);
            if (tempChapter.freeFlag == 0) {
                mList.add(tempChapter);
            }
        }
        for (i = 0; i < mList.size(); i++) {
            Chapter tempChapter = mList.get(i);
            if (startPoint < tempChapter.startPoint) {
                // The first start past the point ends the scan, and the chapter before it is
                // taken; if no start is past the point, the last chapter is kept.
                chapterNum = i - 1;
                break;
            }else{
                chapterNum = mList.size()-1;
            }
        }
		return chapterNum < 0 || mList.isEmpty() ? chapterNum : chapterList.indexOf(mList.get(chapterNum));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		Chapter tempChapter = chapterList.get(pos);
		if (tempChapter.freeFlag == 0) {
			BookChapterLogic.getInstance().finishParent();
			// A tap on the chapter that starts at the current reading start skips the jump and
			// only hides the menu.
			if (startPoint != tempChapter.startPoint) {
				BookChapterLogic.getInstance().jumpChapter(
						tempChapter.startPoint);
			} else {
				BookChapterLogic.getInstance().hideOuterMenu();
			}
		} else {
			BookChapterLogic.getInstance().finishParent();
			BookChapterLogic.getInstance().showTryDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so this activity runs none of the
		// default key handling.
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
