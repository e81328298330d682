/*
 * Runs a search inside the book through the BookSearchLogic singleton and shows hits as they
 * arrive. doSearch resets the list and passes the keywords on. The logic posts each hit (523), the
 * end of the find step (524) and the end of parsing (528) to refreshHandler, and posts 0 to
 * finishHandler to close the screen. isParseFinished records whether more hits may still come,
 * which decides when the "more" button and the final count are shown. isBack tells onPause and
 * onStop whether the user is returning to the reading page, where the reading brightness is kept.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookSearchLogic;
import com.milelio.ebook.logic.model.SearchResultItem;
import com.milelio.ebook.ui.adapter.BookSearchAdapter;
import com.milelio.ebook.util.Util;

/**
 * 书内搜索。extra "keywords"给出时直接搜索。结果每20条暂停一次，“继续查找”接着解析；点击结果跳到该处。
 */
public class BookSearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private EditText editText_search;
	private Button button_search, button_more;
	private TextView textView_status;
	private ListView listView_result;
	private BookSearchAdapter adapter;
	/**
	 * Holds the last submitted text, so "more" continues that search even if the box has been
	 * edited since.
	 */
	private String keyWords = "";
	/** 全部结果已解析完 */
	private boolean isParseFinished;
	/** 返回阅读页时保持阅读亮度 */
	private boolean isBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_search);
		initView();
		// The handlers are registered before the search from the intent starts, so its first
		// messages reach this screen.
		BookSearchLogic.getInstance().registeFinishHandler(finishHandler);
		BookSearchLogic.getInstance().registeRefreshHandler(refreshHandler);
		String keywords = getIntent().getStringExtra("keywords");
		if (keywords != null && !"".equals(keywords)) {
			editText_search.setText(keywords);
			doSearch();
		}
	}

	private void initView() {
		editText_search = (EditText) findViewById(R.id.editText_booksearch);
		button_search = (Button) findViewById(R.id.button_booksearch);
		button_more = (Button) findViewById(R.id.button_booksearch_more);
		textView_status = (TextView) findViewById(R.id.textView_booksearch_status);
		listView_result = (ListView) findViewById(R.id.listView_booksearch);
		adapter = new BookSearchAdapter(this);
		listView_result.setAdapter(adapter);
		listView_result.setOnItemClickListener(this);
		button_search.setOnClickListener(this);
		button_more.setOnClickListener(this);
		editText_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		// isBack is reset on every resume, so leaving by any path other than back or a tapped hit
		// restores the normal brightness.
		isBack = false;
		Util.setBrightnessInBookpage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isBack)
			Util.setBrightnessOutOfBookpage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isBack)
			Util.setBrightnessOutOfBookpage();
	}

	/**
	 * 清空结果后重新搜索输入框中的文字
	 */
	private void doSearch() {
		String text = editText_search.getText().toString();
		// Empty text is ignored, but text made only of spaces is still searched.
		if ("".equals(text)) {
			return;
		}
		Util.hidekeyboard();
		keyWords = text;
		isParseFinished = false;
		// Earlier hits are discarded before the new search starts.
		adapter.data.clear();
		adapter.setKeyWords(keyWords);
		adapter.notifyDataSetChanged();
		button_more.setVisibility(View.GONE);
		textView_status.setText(R.string.reader_search_searching);
		BookSearchLogic.getInstance().doSearch(keyWords);
	}

	private void showResultCount() {
		if (adapter.getCount() > 0) {
			textView_status.setText(getString(R.string.reader_search_count, adapter.getCount()));
		} else {
			textView_status.setText(R.string.reader_search_none);
		}
	}

	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 一条结果
			case 523:
				adapter.addData((SearchResultItem) msg.obj);
				adapter.notifyDataSetChanged();
				// 每20条解析线程暂停
				if (adapter.getCount() % 20 == 0 && !isParseFinished) {
					button_more.setVisibility(View.VISIBLE);
				}
				break;
			// 查找结束；一处也没找到时不会开始解析
			case 524:
				// The count is shown here only when parsing has finished or nothing was found.
				// Otherwise message 528 shows it later.
				if (isParseFinished || BookSearchLogic.getInstance().parseCounts == 0) {
					showResultCount();
				}
				break;
			// 全部解析完
			case 528:
				isParseFinished = true;
				button_more.setVisibility(View.GONE);
				showResultCount();
				break;
			}
		}
	};

	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The background search is stopped before the screen closes.
				BookSearchLogic.getInstance().breakSearch();
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_booksearch:
			doSearch();
			break;
		case R.id.button_booksearch_more:
			// The button stays hidden until the next block of 20 hits brings it back.
			button_more.setVisibility(View.GONE);
			BookSearchLogic.getInstance().doParse(keyWords);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SearchResultItem item = adapter.data.get(position);
		// The search is stopped before jumping, and isBack keeps the reading brightness for the
		// page being returned to.
		BookSearchLogic.getInstance().breakSearch();
		BookSearchLogic.getInstance().jumpSearchPoint(item);
		isBack = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BookSearchLogic.getInstance().breakSearch();
			isBack = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
