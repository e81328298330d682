/*
 * Shows the favourites list. Each row gets the name, the author, a collection time formatted by
 * Util.getTime, a price or the free label, and a cover. A cover comes from ImageManager at once if
 * cached, or through a callback that finds the ImageView by its URL tag in the ListView given to
 * the constructor. delFav removes one entry by book id, setList and clearData replace or empty the
 * source, and callers refresh the view.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.model.store.FavListItem;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Description: 收藏夹
 */
public class FavItemAdapter extends BaseAdapter  {

	private List<FavListItem> favList = new ArrayList<FavListItem>();
	private ListView list;

	public FavItemAdapter(ListView list) {
		this.list = list;
	}

	/**
	 * Keeps the caller's list itself, so delFav and clearData later change that list.
	 */
	public void setList(List<FavListItem> list) {
		favList = list;
	}
	
	/**
	 * 设置   加载图片的状态
	 * @param status
	 */
	public void setImgStatus(boolean status){
		needImg = status;
	}

	/**
	 * 删除Item项数据
	 */
	public void delFav(String id) {

		// Removes through the list rather than the iterator, then breaks at once so the iterator
		// is not used after the change; only the first entry with the id goes.
		Iterator<FavListItem> it = favList.iterator();
		while (it.hasNext()) {
			FavListItem item = (FavListItem) it.next();
			if (item.book_id.equals(id)) {
				favList.remove(item);
				break;
			}
		}
	}

	public void clearData() {
		favList.clear();
	}

	@Override
	public int getCount() {
		return favList.size();
	}

	public Object getItem(int position) {
		return favList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private boolean needImg = true;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FavListItem tempNode = favList.get(position);

		if (convertView == null) {

			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.fav_list_item, null);
			holder.img_BookCover = (ImageView) convertView
					.findViewById(R.id.cover);
			holder.tv_title = (TextView) convertView.findViewById(R.id.name);
			holder.tv_author = (TextView) convertView.findViewById(R.id.author);
			holder.tv_time = (TextView) convertView.findViewById(R.id.time);
			holder.tv_money = (TextView) convertView.findViewById(R.id.money);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {

			holder.tv_title.setText(tempNode.name);
			holder.tv_author.setText(tempNode.author);
			holder.tv_time.setText(FusionCode.COLLECT_TIME
					+ Util.getTime(tempNode.collect_date));

			// Only the exact string "0" shows FREE; "12" shows "12" followed by MONEY_UNIT, and
			// "0.0" is shown as a price.
			if (tempNode.price.equals("0")) {
				holder.tv_money.setText(FusionCode.FREE);
			} else {
				holder.tv_money.setText(tempNode.price
						+ FusionCode.MONEY_UNIT);
			}
		}

		// When needImg is false, the default cover is shown and no image is requested.
		if (needImg) {
			Bitmap temp = ImageManager.getInstance().getBitmap(tempNode.cover,
					new ImageManager.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							// Looks up by the URL tag set below, so a row recycled for another
							// book is not overwritten.
							ImageView imageViewByTag = (ImageView) list
									.findViewWithTag(imageUrl);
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
		}else {
			holder.img_BookCover.setImageResource(R.drawable.cover_default);
		}
		
		// This tag must equal the URL passed to getBitmap.
		holder.img_BookCover.setTag(tempNode.cover);

		return convertView;
	}

	private class ViewHolder {
		private ImageView img_BookCover;
		private TextView tv_title;
		private TextView tv_author;
		private TextView tv_time;
		private TextView tv_money;
	}
}
