/*
 * Shows a list of Bookmark records as rows with the quoted name, a "[percent] time" line and a
 * delete button. getView inflates a row only when none is recycled, caches its child views in a
 * holder kept as the row tag, and rebinds text and the button's listener each time. Deleting goes
 * through DialogUtil with the bookmark bound to that row.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.Bookmark;
import com.milelio.ebook.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Bookmark> data = new ArrayList<Bookmark>();

	/**
	 * The given list is used by reference; a null list would fail in getCount.
	 */
	public BookmarkAdapter(Context mContext, List<Bookmark> value) {
		this.mInflater = LayoutInflater.from(mContext);
		data = value;
	}

	/**
	 * Replaces the list by reference; the caller must notify the adapter for the rows to redraw.
	 */
	public void setList(List<Bookmark> list) {
		data = list;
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

	private class ViewHolder {
		TextView textView_name;
		TextView textView_time;
		
		Button btn_del;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Read before any inflation, so an out-of-range position throws before a row is built.
		final Bookmark tempdata = data.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bookmark_listitem, null);
			holder.textView_name = (TextView) convertView.findViewById(R.id.textview_bookmarkname);
			holder.textView_time = (TextView) convertView.findViewById(R.id.textview_time);
			holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
		}
		// A recycled row already holds its holder as the tag written at the end of an earlier
		// call.
		if (holder == null) {
			holder = (ViewHolder) convertView.getTag();
		}
		// For example, the name Chapter 1 is shown as "Chapter 1" with the quotes included.
		holder.textView_name.setText("\"" + tempdata.bookMarkName + "\"");
		holder.textView_time.setText("[" + tempdata.percent + "] " + tempdata.time);
		// A new listener is set on every bind, so a recycled row's button always deletes the
		// bookmark now shown in it rather than an earlier one.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.deleteOneDialogBookmark(LogicFace.currentActivity, tempdata);
			}
		});
		// Stored on every call, so a freshly inflated row has its holder ready the next time it is
		// recycled.
		convertView.setTag(holder);
		return convertView;
	}
}
