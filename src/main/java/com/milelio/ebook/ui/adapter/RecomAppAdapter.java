/*
 * Fills the recommended-apps grid: each cell shows an app title and an image fetched by
 * big_img_url. ImageManager returns a cached bitmap at once or calls back later. The callback
 * finds the cell by its URL tag inside the RecomAppView given to the constructor, and a cell shows
 * the app icon until then.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.model.store.RecomAppItem;
import com.milelio.ebook.ui.myview.RecomAppView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 推荐应用
 */
public class RecomAppAdapter extends BaseAdapter {

	private List<RecomAppItem> appList = new ArrayList<RecomAppItem>();
	/**
	 * Used only to find image views by tag when a download completes.
	 */
	RecomAppView app_grid;
	LayoutInflater inflator = null;

	public RecomAppAdapter(Context con, RecomAppView app_grid) {

		inflator = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.app_grid = app_grid;
	}

	public void setList(List<RecomAppItem> data) {

		// Keeps the caller's list itself rather than a copy.
		appList = data;
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.app_grid_item, null);
			holder.img_app = (ImageView) convertView
					.findViewById(R.id.image_item);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.textview_appname);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RecomAppItem item = appList.get(position);
		if (item != null) {
			holder.tv_title.setText(item.title);
		}

		// A null result means the image is not cached yet, so the icon is shown as a placeholder.
		Bitmap temp = ImageManager.getInstance().getBitmap(item.big_img_url,
				new ImageManager.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) app_grid
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});

		if (temp != null) {
			holder.img_app.setImageBitmap(temp);
		} else {
			holder.img_app.setImageResource(R.drawable.icon);
		}

		// This tag must equal the requested URL for the callback's findViewWithTag to match this
		// cell.
		holder.img_app.setTag(item.big_img_url);
		return convertView;
	}

	private class ViewHolder {
		private ImageView img_app;
		private TextView tv_title;

	}
}
