/*
 * Shows the paged list of reviews for the book whose id arrives in the launching intent, and lets
 * a logged-in user open the review editor when the intent allows posting. initView registers the
 * handler with the CommentManager singleton, and every onResume resets paging and asks for page 1,
 * so the list reloads after returning from the editor. The addPage and sendRequest overrides move
 * to and fetch the next page. The handler replaces or appends adapter rows and rolls the page back
 * when a fetch fails.
 */
package com.milelio.ebook.ui.activity.store.book;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.bookstore.CommentManager;
import com.milelio.ebook.logic.bookstore.GetBuyManager;
import com.milelio.ebook.logic.model.store.CommentItem;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.adapter.CommentItemAdapter;
import com.milelio.ebook.ui.myview.IpListView;
import com.milelio.ebook.util.ToastUtil;

import java.util.ArrayList;

public class CommentActivity extends BaseActivity {

	private String id;
	private IpListView list;
	private CommentItemAdapter adapter;
	private Button edit;
	private String stars;
	private String comments;
	private RatingBar starBar;
	private int page = 1;
	private boolean canSend;
	private int total;
	private TextView pl;
	private TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		LogicFace.currentActivity = this;
		// A recreated instance closes at once, and isKilled makes the lifecycle methods skip
		// statistics and loading.
		if (savedInstanceState != null) {
			isKilled = true;
			finish();
		} else {
			initView();
			initData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
		LogicFace.activityForToastShow = this;
		
		if (!isKilled) {
			StatService.onResume(this);
			page = 1;
			total = 0;
			isEnd = false;
			// Clearing the adapter matters because the handler uses an empty adapter to choose
			// replace over append. Zeroing total makes it re-read the count.
			adapter.clear();
			CommentManager.getInstance().getData(id, page);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isKilled) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!isKilled){
			StatService.onPause(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isKilled) {

		}
	}

	private void initView() {
		edit = (Button) findViewById(R.id.edit);
		list = (IpListView) findViewById(R.id.list_comment);
		pl = (TextView) findViewById(R.id.pinlun);
		starBar =(RatingBar) findViewById(R.id.rating);

		View bottom = list.getBottomView();
		account = (Button) bottom.findViewById(R.id.account);
		account.setOnClickListener(accountListener);

		adapter = new CommentItemAdapter();
		list.addFooterView(bottom);
		list.setAdapter(adapter);
		info = (TextView) findViewById(R.id.info);
		info.setVisibility(View.VISIBLE);
		edit.setOnClickListener(editListener);
		CommentManager.getInstance().registerHandler(handler);
	}

	private void initData() {
		Intent i = getIntent();
		id = i.getStringExtra("id");
		comments = i.getStringExtra("comments");
		stars = i.getStringExtra("stars");
		canSend = i.getBooleanExtra("canSend", false);
		// The count text is the extra with a fixed suffix appended; a null extra leaves the
		// layout's default text.
		if (comments != null) {
			pl.setText(comments + "\u6761\u8bc4\u8bba");
		}
		if (stars != null) {
			// A non-numeric stars extra only prints the exception and leaves the rating bar
			// unchanged.
			try {
				starBar.setRating(Float.parseFloat(stars));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	private View.OnClickListener editListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (FusionCode.hasLogin) {
				// canSend defaults to false when the intent lacks it, so posting is refused with a
				// toast.
				if (canSend) {
					Intent i = new Intent();
					i.putExtra("id", id);
					i.setClass(CommentActivity.this, CommentEditActivity.class);
					CommentActivity.this.startActivity(i);
				} else {
                    ToastUtil.showShotToast(R.string.cannot_send);
				}
			} else {
				showLoginDialog(LogicFace.currentActivity);
			}
		}

	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				ArrayList<CommentItem> data = CommentManager.getInstance()
						.parseCommList(object);
				if (data != null) {
					// A zero total means the count has not been read for this load yet; it is read
					// once from CommentManager after the first parsed page.
					if (total == 0) {
						total = CommentManager.getInstance().getNum();
						if (total == 0) {
							info.setVisibility(View.INVISIBLE);
						}
					}
					if (adapter.getCount() == 0) {
						adapter.setList(data);
					} else {
						adapter.add(data);
					}
					list.resetState();
					adapter.notifyDataSetChanged();

					// 10 comments per page
					if (page * 10 >= total) {
						isEnd = true;
					}
				} else {
					// A null parse result undoes the increment from addPage, so the next request
					// asks for the same page again.
					if(page > 1){
						page--;
					}
					list.resetState();
				}
				break;
			// These codes share one branch with no break; the progress dialog is closed after
			// every message, whatever its code.
			case 500:
			case 520:
				if(page > 1){
					page--;
				}
				list.resetState();
				// The timeout toast appears only while this activity is the registered toast
				// target, so a failure arriving after navigation stays silent.
				if (LogicFace.activityForToastShow instanceof CommentActivity) {
	                ToastUtil.showShotToast(R.string.connect_timeout);
				}
			
			}
			CommentManager.getInstance().closeProgressDialog();
		}
	};

	@Override
	public void sendRequest(boolean isFreeSort) {
		CommentManager.getInstance().getData(id, page);
	}

	@Override
	public void addPage(boolean isFreeSort) {
		page++;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; any returning result triggers
		// GetBuyManager.getTotalData with arguments 1 and 50, answered to the inherited
		// productHandler.
		GetBuyManager.getInstance().getTotalData(1, 50,
				productHandler);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 调用自定义的SavePower保存activity
		SavePower.getInstance().SaveActivity(outState, true);
	}
}
