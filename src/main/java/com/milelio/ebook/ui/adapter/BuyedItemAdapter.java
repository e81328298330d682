/*
 * Feeds one of two purchased-book lists on a ProductActivity: the left list or the right list,
 * chosen by which constructor sets the need flag. Each row shows the title, author and purchase
 * time, a cover loaded through ImageManager, and a download button. A click on that button removes
 * the book from the activity's shared data and from the other adapter's ids, refreshes the list,
 * and starts a BookShelfLogic download. It then either switches the parent HomeActivity to the
 * shelf or shows a toast. The ids vector is filled from the activity's data by setIds, and on the
 * left list it decides whether a row reads download or downloaded.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.ui.activity.more.ProductActivity;
import com.milelio.ebook.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @Description: 买过的 和 下载的列表
 *               通过 need 来区分
 */
public class BuyedItemAdapter extends BaseAdapter {

	/**
	 * Row source for getCount, getItem and getView; setList swaps in the caller's list itself, so
	 * later add, clear and delItem change that list.
	 */
	private List<BuyedListItem> bookList = new ArrayList<BuyedListItem>();
	/**
	 * Set only by the left-list constructor; the image callback searches it when need is false.
	 */
	private ListView left_list;
	/**
	 * Set only by the right-list constructor; the image callback searches it when need is true.
	 */
	private ListView right_list;
	private boolean need = false;// 为真时表示右侧列表
	private ProductActivity activity;

	/**
	 * 用于过滤左右列表的重复项，一侧下载后，另一侧需要把这本去掉
	 */
	private Vector<String> ids = new Vector<String>();

	/**
	 * Left-list constructor: need stays false and right_list stays null.
	 */
	public BuyedItemAdapter(ProductActivity activity, ListView left_list) {
		this.activity = activity;
		this.left_list = left_list;
	}

	/**
	 * Right-list constructor: left_list stays null, so every lookup must go through right_list.
	 */
	public BuyedItemAdapter(boolean need, ProductActivity activity,
			ListView right_list) {
		this.need = need;
		this.activity = activity;
		this.right_list = right_list;
	}

	/**
	 * 设置加载图片的状态
	 * 
	 * @param status
	 */
	public void setImgStatus(boolean status) {
		// Read on each getView; false makes every bound row show cover_default without asking
		// ImageManager.
		needImg = status;
	}

	/**
	 * 设置 ids ，通过 activity 的数据设置
	 */
	public void setIds() {

		// Clearing first makes ids mirror the activity's data exactly instead of growing on
		// repeated calls.
		ids.clear();

		ArrayList<BuyedListItem> data = activity.getData();

		for (int i = 0; i < data.size(); i++) {
			ids.add(data.get(i).book_id);
		}
	}

	/**
	 * 更新ids
	 */
	public void updateIds(String id) {

		// Only the first matching id is removed; break leaves the for-each right after the
		// removal, so its iterator is not advanced over the changed vector.
		for (String temp_id : ids) {
			if (temp_id.equals(id)) {
				ids.remove(temp_id);
				break;
			}
		}
	}

	/**
	 * 添加数据
	 */
	public void add(List<BuyedListItem> list) {

		// Appends without checking for duplicate books; the caller must call notifyDataSetChanged
		// to show them.
		bookList.addAll(list);
	}

	public void setList(List<BuyedListItem> list) {
		bookList = list;
	}

	/**
	 * 清空数据源列表
	 */
	public void clear() {
		bookList.clear();
	}

	/**
	 * 删除左侧item项数据,通过book_id
	 */
	public void delItem(String id) {

		// First match only, then break, as in updateIds; an unknown id leaves the list unchanged.
		for (BuyedListItem item : bookList) {
			if (item.book_id.equals(id)) {
				bookList.remove(item);
				break;
			}
		}
	}

	/**
	 * 删除右侧item项数据,通过book_id
	 */
	public void delRightItem(String id) {

		// Edits the activity's list in place, which is the same data that setIds copies ids from.
		ArrayList<BuyedListItem> item = activity.getData();

		for (BuyedListItem database : item) {
			if (database.book_id.equals(id)) {
				item.remove(database);
				break;
			}
		}
	}
	
	/**
	 * 更新左边  ids
	 */
	public void updateLeftIds(String id){
		
		// Reaches the sibling adapter through the activity, so a download on one side changes the
		// other side's download state.
		BuyedItemAdapter temp = activity.getLeftAdapter();
		temp.updateIds(id);
	}
	
	/**
	 * 更新右边  ids
	 */
	public void updateRightIds(String id){
		
		BuyedItemAdapter temp =activity.getRightAdapter();
		temp.updateIds(id);
	}

	@Override
	public int getCount() {
		return bookList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not a book id.
		return position;
	}

	private boolean needImg = true;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final BuyedListItem tempNode = bookList.get(position);

		// Listeners are attached once per inflated view and read the position from the button's
		// tag at click time, so a recycled row acts on the book it currently shows.
		if (convertView == null) {

			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.buy_list_item, null);
			holder.img_BookCover = (ImageView) convertView
					.findViewById(R.id.cover);
			holder.tv_title = (TextView) convertView.findViewById(R.id.name);
			holder.tv_author = (TextView) convertView.findViewById(R.id.author);
			holder.tv_time = (TextView) convertView.findViewById(R.id.time);
			holder.download = (TextView) convertView
					.findViewById(R.id.download);

			/*
			 * need 为真时，点击直接下载
			 */
			if (need) {
				holder.download.setVisibility(View.VISIBLE);
				holder.download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Button down = (Button) v.findViewById(R.id.download);
						// The tag holds the position written at the end of the latest bind.
						int pos = (Integer) down.getTag();
						final BuyedListItem item = bookList.get(pos);
						final HomeActivity parent = (HomeActivity) activity
								.getParent();

						// Order: drop the id here, remove the book from the activity's data, clear
						// it from the left adapter's ids, refresh, and only then start the
						// download.
						ids.remove(item.book_id);
						delRightItem(item.book_id);
						updateLeftIds(item.book_id);
						
						notifyDataSetChanged();
						
						BookShelfLogic.getInstance().startDownloadTask(
								HomeActivity.bookShelf.shelfHandler,
								item.book_id, item.name, item.category,
								item.author, 0, item.free, item.cover);

						/*
						 * 需要跳转时切到书架显示进度，否则弹toast
						 */
						if (LogicFace.getInstance().need_jump) {
							LogicFace.getInstance().needShowProgress = true;
							parent.store.setVisibility(View.INVISIBLE);
							parent.shelf.setVisibility(View.VISIBLE);
							HomeActivity.bookShelf
									.showYBorLocal(R.id.btn_store_mode);
						} else {
							ToastUtil
									.showShotToast(R.string.shop_download_tip);
						}
					}
				});
			} else {
				holder.download.setVisibility(View.VISIBLE);
				holder.download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Button down = (Button) v.findViewById(R.id.download);

						/*
						 * 只有下载按钮才发送下载
						 */
						if (down.getText().equals(
								LogicFace.currentActivity.getResources()
										.getText(R.string.product_download))) {

							int pos = (Integer) down.getTag();
							final BuyedListItem item = bookList.get(pos);
							final HomeActivity parent = (HomeActivity) activity
									.getParent();
							
							ids.remove(item.book_id);
							delRightItem(item.book_id);
							// The left side clears the id from the right adapter's ids, the
							// reverse of the right-side listener.
							updateRightIds(item.book_id);
							
							notifyDataSetChanged();
							
							BookShelfLogic.getInstance().startDownloadTask(
									HomeActivity.bookShelf.shelfHandler,
									item.book_id, item.name, item.category,
									item.author, 0, item.free, item.cover);

							/*
							 * 需要跳转时切到书架显示进度，否则弹toast
							 */
							
							if (LogicFace.getInstance().need_jump) {
								LogicFace.getInstance().needShowProgress = true;
								parent.store.setVisibility(View.INVISIBLE);
								parent.shelf.setVisibility(View.VISIBLE);
								HomeActivity.bookShelf
										.showYBorLocal(R.id.btn_store_mode);
							} else {
								ToastUtil
										.showShotToast(R.string.shop_download_tip);
							}
						}
					}
				});
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			holder.tv_title.setText(tempNode.name);
			holder.tv_author.setText(tempNode.author);
			holder.tv_time.setText(FusionCode.BUYED_TIME + tempNode.buy_date);
			
			// Right rows always read download; left rows check ids. For example, if ids holds "12"
			// and the row's book_id is "12", the row reads download; otherwise it reads
			// downloaded.
			if(need){
				holder.download.setText(R.string.product_download);
			}else{
				if (ids.contains(tempNode.book_id)){
					holder.download.setText(R.string.product_download);
				}else{
					holder.download.setText(R.string.product_downloaded);
				}
			}

			// The click listeners read this position tag.
			holder.download.setTag(position);
		}

		if (needImg) {
			// A cached bitmap comes back at once. Otherwise the callback later finds the ImageView
			// tagged with the URL in the matching list, so a view recycled for another cover is
			// not overwritten.
			Bitmap temp = ImageManager.getInstance().getBitmap(tempNode.cover,
					new ImageManager.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag;

							if (need) {
								imageViewByTag = (ImageView) right_list
										.findViewWithTag(imageUrl);
							} else {
								imageViewByTag = (ImageView) left_list
										.findViewWithTag(imageUrl);
							}
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}
						}
					});

			if (temp != null) {
				holder.img_BookCover.setImageBitmap(temp);
			} else {
				holder.img_BookCover.setImageResource(R.drawable.cover_default);
			}
		} else {
			holder.img_BookCover.setImageResource(R.drawable.cover_default);
		}

		// This tag must equal the URL passed to ImageManager for the callback lookup to find the
		// view.
		holder.img_BookCover.setTag(tempNode.cover);

		return convertView;
	}

	private class ViewHolder {
		private ImageView img_BookCover;
		private TextView tv_title;
		private TextView tv_author;
		private TextView tv_time;
		private TextView download;
	}
}
