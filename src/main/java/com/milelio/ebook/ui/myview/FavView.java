/*
 * Runs the favorites window. A timestamp reply arrives at dateHandler, which either asks
 * FavoriteManager for the full list through listHandler or goes straight to showFav. Every path,
 * including timeouts, ends by rebuilding the list from the local favorites table. Tapping a row
 * opens the product page for that book. A confirmed long press sends a delete request whose reply
 * lands in delHandler, with the pending book held in delItem between the dialog and the reply.
 */
package com.milelio.ebook.ui.myview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.logic.bookstore.GetTimestampManager;
import com.milelio.ebook.logic.model.store.FavListItem;
import com.milelio.ebook.logic.user.FavInfo;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.store.book.ProductDetailActivity;
import com.milelio.ebook.ui.adapter.FavItemAdapter;
import com.milelio.ebook.util.ToastUtil;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 书架底部的收藏夹窗口（布局 favorite）。先比较收藏时间戳，服务器较新时同步收藏列表，再显示本地收藏；
 * 点击一本书打开 ProductDetailActivity，结果（9000/9002）回到 HomeActivity。
 */
public class FavView {
	private View root;
	private ListView list;
	/** 没有收藏时的提示 */
	private View empty;
	private FavItemAdapter adapter;
	/**
	 * Handed to the adapter once in the constructor; showFav and clear change it in place and then
	 * call notifyDataSetChanged, and its size decides whether the empty hint shows.
	 */
	private List<FavListItem> favList = new ArrayList<FavListItem>();
	/** 长按确认后正在取消收藏的书 */
	private FavListItem delItem;

	/** 防止收藏夹被重复打开，关闭时由 clear() 复位 */
	public boolean hasClick;

	public FavView(View root) {
		this.root = root;
		list = (ListView) root.findViewById(R.id.fav_list);
		empty = root.findViewById(R.id.fav_empty);
		root.findViewById(R.id.fav_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The window is dismissed through the static HomeActivity.bookShelf field, not
				// through this object.
				HomeActivity.bookShelf.favWindow.dismiss();
			}
		});
		adapter = new FavItemAdapter(list);
		adapter.setList(favList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FavListItem item = (FavListItem) adapter.getItem(position);
				// The root view's context must be an Activity, since the result comes back through
				// startActivityForResult; any other context would fail this cast.
				Activity home = (Activity) FavView.this.root.getContext();
				Intent i = new Intent(home, ProductDetailActivity.class);
				// The detail page receives the book id, name and price under these keys, and
				// request code 0 is used for every book.
				i.putExtra("id", item.book_id);
				i.putExtra("name", item.name);
				i.putExtra("price", item.price);
				home.startActivityForResult(i, 0);
			}
		});
		// 长按确认后取消收藏，同“我的产品”隐藏已购图书
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final FavListItem item = (FavListItem) adapter.getItem(position);
				Context context = FavView.this.root.getContext();
				new AlertDialog.Builder(context)
						.setTitle(R.string.core2_tip)
						.setMessage(context.getString(R.string.core2_delete_fav_confirm).replace("##", item.name))
						.setPositiveButton(R.string.core2_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The item is stored before the request because delHandler gets
								// only the server reply and reads delItem to know which book to
								// remove; a second confirmation before the reply would replace it.
								delItem = item;
								FavoriteManager.getInstance().delFav(Arrays.asList(item.book_id), delHandler);
							}
						})
						.setNegativeButton(R.string.core2_cancel, null)
						.show();
				// Returning true consumes the long press, so the same touch does not also open the
				// detail page.
				return true;
			}
		});
	}

	/**
	 * 取消收藏的回复（FavoriteManager.delFav）：成功后从列表和本地收藏表中删除，失败或超时时保留并提示
	 */
	private Handler delHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog is closed first, so it goes away on every reply, successful or
			// not.
			FavoriteManager.getInstance().closeProgressDialog();
			switch (msg.what) {
			case 300:
				// Only a result accepted by checkStatus removes the book; the break sits inside
				// the if, so a rejected result reaches the toast below.
				if (FavoriteManager.getInstance().checkStatus(((JSONObject) msg.obj).optString("result"))) {
					adapter.delFav(delItem.book_id);
					FavoriteManager.getInstance().updateDb(delItem, true);
					adapter.notifyDataSetChanged();
					// Removing the last favorite reveals the empty hint.
					empty.setVisibility(favList.size() == 0 ? View.VISIBLE : View.GONE);
					break;
				}
				// 结果失败时同超时一样提示
			case 500:
			case 520:
				ToastUtil.showShotToast(R.string.connect_timeout);
				break;
			}
		}
	};

	/**
	 * 收藏时间戳的回复（GetTimestampManager）
	 */
	public Handler dateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 300:
				GetTimestampManager.getInstance().closeProgressDialog();
				// doDate turns the reply into a timestamp string; a null result is handled like an
				// unchanged list, and only the local table is shown.
				String date = GetTimestampManager.getInstance().doDate(msg.obj);
				if (date != null && isNewer(date)) {
					// listHandler parses the downloaded list into the local table and then calls
					// showFav, so the screen is filled only after the sync finishes.
					FavoriteManager.getInstance().getData(listHandler);
				} else {
					showFav();
				}
				break;
			case 500:
			case 520:
				// A failed timestamp request still shows the favorites already stored locally.
				GetTimestampManager.getInstance().closeProgressDialog();
				showFav();
				break;
			}
		}
	};

	/**
	 * 收藏列表的回复（FavoriteManager），解析后写入本地收藏表
	 */
	private Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 300:
				// Parsing runs before showFav so that the rebuilt list reads the newly written
				// rows.
				FavoriteManager.getInstance().parseList(msg.obj);
				FavoriteManager.getInstance().closeProgressDialog();
				showFav();
				break;
			case 500:
			case 520:
				FavoriteManager.getInstance().closeProgressDialog();
				showFav();
				break;
			}
		}
	};

	/**
	 * 服务器时间戳比本地的新（本地没有时也算新）
	 */
	private boolean isNewer(String date) {
		if (LogicFace.collect_date == null)
			return true;
		// Both stamps are compared as integers: for example, server "20" against local "15" gives
		// true. If a parse throws, that value and any after it stay 0, so a bad server stamp gives
		// false, and a bad local stamp with a positive server stamp gives true.
		int server = 0, local = 0;
		try {
			server = Integer.parseInt(date);
			local = Integer.parseInt(LogicFace.collect_date);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return server > local;
	}

	/**
	 * 显示本地收藏表中的书
	 */
	private void showFav() {
		// The list is rebuilt from scratch from the table on each call, so repeated calls do not
		// duplicate rows.
		favList.clear();
		List<FavInfo> infos = FavoriteManager.getInstance().getAllFromDb();
		for (FavInfo info : infos) {
			FavListItem item = new FavListItem();
			item.init(info);
			favList.add(item);
			// Each stored book id is also passed to FavoriteManager.add while the list is built.
			FavoriteManager.getInstance().add(info.book_id);
		}
		adapter.notifyDataSetChanged();
		empty.setVisibility(favList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 收藏夹关闭时清空列表，允许再次打开
	 */
	public void clear() {
		favList.clear();
		adapter.notifyDataSetChanged();
		// The empty hint is hidden here; it is shown again only by showFav or by a deletion that
		// empties the list.
		empty.setVisibility(View.GONE);
		hasClick = false;
	}
}
