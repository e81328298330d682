/*
 * Supplies rows for a file list: an icon chosen by the entry's type, then its name and size. The
 * adapter reads the list it was given directly, and setData swaps in another list without
 * notifying the view. Rows are inflated once and reused through a holder stored in the view tag.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.model.ListBean;

import java.util.List;

/**
 * 导入浏览器的文件列表：按 ListBean.type 显示图标（0 文件夹, 1 epub, 2 txt, 3 html），文件名和大小。
 */
public class ReAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Must be non-null while the list is shown, since getCount reads its size.
	 */
	private List<ListBean> data;

	public ReAdapter(Context context, List<ListBean> data) {
		this.context = context;
		this.data = data;
	}

	public void setData(List<ListBean> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListBean bean = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent ignores the row layout's own root layout parameters.
			convertView = LayoutInflater.from(context).inflate(R.layout.re_list_item, null);
			holder.img_icon = (ImageView) convertView.findViewById(R.id.re_item_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.re_item_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.re_item_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Types 1, 2 and 3 get their own icons; 0 and any other value fall to the default branch,
		// so an unknown type is drawn as a folder.
		switch (bean.type) {
		case 1:
			holder.img_icon.setImageResource(R.drawable.defaultimgepnb);
			break;
		case 2:
			holder.img_icon.setImageResource(R.drawable.defaultimgtext);
			break;
		case 3:
			holder.img_icon.setImageResource(R.drawable.defaultimghtml);
			break;
		default:
			holder.img_icon.setImageResource(R.drawable.re_folder);
			break;
		}
		holder.tv_name.setText(bean.name);
		holder.tv_size.setText(bean.size);
		return convertView;
	}

	private class ViewHolder {
		private ImageView img_icon;
		private TextView tv_name;
		private TextView tv_size;
	}
}
