/*
 * Feeds a list view with category rows, each showing a name and an icon loaded through
 * ImageManager. If the icon is not available at once, the row shows the default cover. The
 * asynchronous callback later finds the row's ImageView by its tag, which holds the cover address,
 * so a recycled row that now shows another category is not updated. setImgStatus(false) skips the
 * image request entirely.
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
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.model.store.BookListItem;

import java.util.ArrayList;

/**
 * 分类列表。每行是一个分类：name 为分类名，cover 为分类图标地址，book_id 为分类 id（不显示）。
 * 图标的回调按 ImageView 的 tag（图标地址）找回对应行。
 */
public class SortItemAdapter extends BaseAdapter {

	/**
	 * 为 false 时不请求图标，显示默认封面
	 */
	private boolean needImg = true;
	/**
	 * Used by the image callback to find the ImageView whose tag equals the loaded address;
	 * getView sets that tag on each bind.
	 */
	private ListView listView;

	private ArrayList<BookListItem> sortList = new ArrayList<BookListItem>();

	public SortItemAdapter(ListView listView) {
		this.listView = listView;
	}

	/**
	 * 保存调用者的列表本身
	 */
	public void setList(ArrayList<BookListItem> list) {
		sortList = list;
	}

	public void setImgStatus(boolean status) {
		needImg = status;
	}

	public int getCount() {
		return sortList.size();
	}

	public Object getItem(int position) {
		return sortList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BookListItem tempNode = sortList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater flate = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = flate.inflate(R.layout.sort_list_item, null);
			holder.img_icon = (ImageView) convertView.findViewById(R.id.sort_item_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.sort_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_name.setText(tempNode.name);
		// A non-null result is shown at once; otherwise the default cover stays until the callback
		// sets the bitmap.
		if (needImg) {
			Bitmap temp = ImageManager.getInstance().getBitmap(tempNode.cover,
					new ImageManager.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							// Finds whichever visible row now carries this address; if the row was
							// recycled or scrolled away, nothing matches and the bitmap is not
							// applied.
							ImageView iv = (ImageView) listView.findViewWithTag(imageUrl);
							if (iv != null)
								iv.setImageBitmap(bitmap);
						}
					});
			if (temp != null)
				holder.img_icon.setImageBitmap(temp);
			else
				holder.img_icon.setImageResource(R.drawable.cover_default);
		} else {
			holder.img_icon.setImageResource(R.drawable.cover_default);
		}
		// The tag is set on every bind, even with images off, so the callback's lookup matches the
		// row's current category; if two visible rows share one address, findViewWithTag returns
		// only the first.
		holder.img_icon.setTag(tempNode.cover);

		return convertView;
	}

	private class ViewHolder {
		private ImageView img_icon;
		private TextView tv_name;
	}
}
