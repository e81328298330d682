/*
 * Lists the current book's underlines and notes in one tab of the reader's contents screen, sorted
 * by their position in the book. The list is a filtered copy of the shared
 * BookSelectDBHelper.bookSelectList. It is rebuilt whenever the helper posts message 200 or 201 to
 * selectHandler, and the adapter is then handed the new list. Tapping an entry closes the parent
 * screen and jumps to that position, or only hides the menu if that is the position already being
 * read.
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
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.ui.adapter.BookCommentsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 阅读目录中的批注页签：列出本书的划线和批注，点击跳到该处，行内按钮删除
 */
public class BookCommentsActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView_comments;
	private TextView textView_nodata, textView_bookname;
	private BookCommentsAdapter commentsAdapter;
	/**
	 * loadList replaces this list instead of clearing it, so the adapter must receive each new
	 * list through setList. The list given to its constructor does not update.
	 */
	private List<BookSelect> selectList = new ArrayList<BookSelect>();
	private String bookId;
	/** 当前阅读位置，点中的就是这里时只收起菜单 */
	private int startPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapterlist);
		// 被系统重建时直接关闭，与目录的其他页签一致
		if (savedInstanceState != null) {
			finish();
		} else {
			initView();
			initData();
		}
	}

	private void initView() {
		textView_bookname = (TextView) findViewById(R.id.textview_booktitle);
		listView_comments = (ListView) findViewById(R.id.list_chapter);
		textView_nodata = (TextView) findViewById(R.id.textview_nodata);
		textView_nodata.setText(R.string.reader_comments_none);
		listView_comments.setOnItemClickListener(this);
		// 删除后BookSelectDBHelper发送201(已删一条)或200(全部清空)
		BookSelectDBHelper.getInstance().registerHandler(selectHandler);
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras, including a non-null bookId. Without them, this line or
		// the filter in loadList throws.
		bookId = bundle.getString("bookId");
		startPoint = bundle.getInt("startPoint");
		textView_bookname.setText(bundle.getString("bookName"));
		loadList();
		commentsAdapter = new BookCommentsAdapter(this, selectList);
		listView_comments.setAdapter(commentsAdapter);
		showNoData();
	}

	/**
	 * 取本书的选中记录，按在书中的位置排序
	 */
	private void loadList() {
		selectList = new ArrayList<BookSelect>();
		List<BookSelect> all = BookSelectDBHelper.getInstance().bookSelectList;
		for (int i = 0; i < all.size(); i++) {
			// Entries whose bookId differs, or is null, are left out.
			if (bookId.equals(all.get(i).bookId)) {
				selectList.add(all.get(i));
			}
		}
		Collections.sort(selectList, new Comparator<BookSelect>() {
			public int compare(BookSelect a, BookSelect b) {
				// The sort is ascending by subtraction. For example, positions 300 and 120 give
				// 180, so 120 sorts first.
				return a.startPosition - b.startPosition;
			}
		});
	}

	private void showNoData() {
		if (selectList.size() <= 0)
			textView_nodata.setVisibility(View.VISIBLE);
		else
			textView_nodata.setVisibility(View.GONE);
	}

	private Handler selectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// All other message codes are ignored.
			if (msg.what == 201 || msg.what == 200) {
				loadList();
				commentsAdapter.setList(selectList);
				commentsAdapter.notifyDataSetChanged();
				showNoData();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 与目录的其他页签一样，按键交给外层CFTabActivity
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes the same list the adapter was last given, because loadList and setList
		// always run together.
		BookSelect select = selectList.get(pos);
		// The parent is finished in both branches, before any jump.
		BookChapterLogic.getInstance().finishParent();
		if (select.startPosition != this.startPoint)
			BookChapterLogic.getInstance().jumpChapter(select.startPosition);
		else
			BookChapterLogic.getInstance().hideOuterMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
