/*
 * Drives an endlessly scrolling ad gallery in which each item shows a left and a right image.
 * getCount reports Integer.MAX_VALUE whenever there are ads, and getView maps each position back
 * onto the real list by modulo. Touching either image stores where that ad leads into LogicFace's
 * static fields. Only the item at the parent's selected position is left visible.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.AdItem;

import java.util.ArrayList;

/**
 * @Description: 广告适配器
 */
public class GalleryAdapter extends BaseAdapter {
	/**
	 * setList swaps in the caller's list itself rather than copying it.
	 */
	ArrayList<AdItem> galleryList = new ArrayList<AdItem>();

	public void setList(ArrayList<AdItem> list) {
		galleryList = list;
	}

	@Override
	public int getCount() {

		// 返回极大值实现循环滚动，getView 中按实际数量取模
		return getSize() > 0 ? Integer.MAX_VALUE : 0;
	}

	@Override
	public Object getItem(int position) {
		// Uses the raw position without modulo, so only positions below getSize are valid here.
		return galleryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSize() {

		return galleryList.size();
	}

	@Override
	public View getView(int position_, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (getSize() > 0) {
			// A negative position is shifted by one list length before the modulo. With 3 ads,
			// position 7 maps to 7 % 3 = 1, and -1 becomes 2.
			if (position_ < 0) {
				position_ += getSize();
			}
			final int position = position_ % getSize();
			final AdItem item = galleryList.get(position);

			if (convertView == null) {

				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.ad_list_item, null);
				holder.ad_left = (ImageView) convertView
						.findViewById(R.id.left_img);
				holder.ad_left.setOnTouchListener(new OnTouchListener() {

					public boolean onTouch(View view, MotionEvent event) {

						// Only ACTION_DOWN records a target; returning false leaves the touch
						// unconsumed, so the gallery still receives it.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							// Type "3" with a link sets sort_id and fromAd, "1" sets detail_id,
							// and "2" stores the link as ad_url. An empty link for "3" or "1"
							// resets ad_Type to 0, any other type leaves ad_Type unchanged, and
							// recom_ad_id is set in every case.
							if (item.type_left.equals("3")) {

								if (!item.link_left.equals("")) {
									LogicFace.ad_Type = 3;
									LogicFace.fromAd = true;
									LogicFace.sort_id = item.link_left;
									LogicFace.detail_id = null;
									LogicFace.isFromBook = false;
									LogicFace.isFromCommment = false;
								} else {
									LogicFace.ad_Type = 0;
								}
							} else if (item.type_left.equals("1")) {

								if (!item.link_left.equals("")) {

									LogicFace.ad_Type = 1;
									LogicFace.fromAd = false;
									LogicFace.sort_id = null;
									LogicFace.detail_id = item.link_left;
									LogicFace.isFromBook = false;
									LogicFace.isFromCommment = false;
								} else {
									LogicFace.ad_Type = 0;
								}
							} else if (item.type_left.equals("2")) {

								LogicFace.ad_Type = 2;
								LogicFace.ad_url = item.link_left;
							}

							LogicFace.getInstance().recom_ad_id = item.id_left;
						}
						return false;
					}
				});

				holder.ad_right = (ImageView) convertView
						.findViewById(R.id.right_img);
				// Mirrors the left listener using the right-hand fields.
				holder.ad_right.setOnTouchListener(new OnTouchListener() {

					public boolean onTouch(View view, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							if (item.type_right.equals("3")) {

								if (!item.link_right.equals("")) {

									LogicFace.ad_Type = 3;
									LogicFace.fromAd = true;
									LogicFace.sort_id = item.link_right;
									LogicFace.detail_id = null;
									LogicFace.isFromBook = false;
									LogicFace.isFromCommment = false;
								} else {
									LogicFace.ad_Type = 0;
								}
							} else if (item.type_right.equals("1")) {

								if (!item.link_right.equals("")) {

									LogicFace.ad_Type = 1;
									LogicFace.fromAd = false;
									LogicFace.detail_id = item.link_right;
									LogicFace.sort_id = null;
									LogicFace.isFromBook = false;
									LogicFace.isFromCommment = false;
								} else {
									LogicFace.ad_Type = 0;
								}
							} else if (item.type_right.equals("2")) {

								LogicFace.ad_Type = 2;
								LogicFace.ad_url = item.link_right;
							}

							LogicFace.getInstance().recom_ad_id = item.id_right;
						}
						return false;
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item != null) {

				// Each image is set only when its bitmap is present, so a recycled view otherwise
				// keeps its previous picture.
				if (item.left_pic != null) {
					holder.ad_left.setImageBitmap(item.left_pic);
				}
				if (item.right_pic != null) {
					holder.ad_right.setImageBitmap(item.right_pic);
				}
			}

		}

		// Compares the position after the negative shift, not the modulo index, with the gallery's
		// selected position, so only the selected item is visible.
		convertView.setVisibility(position_ == ((AdapterView<?>) parent)
				.getSelectedItemPosition() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	private class ViewHolder {
		private ImageView ad_left;
		private ImageView ad_right;
	}
}
