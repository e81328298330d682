/*
 * Lists a book's selections, each showing its content text, an optional comment block, and a
 * delete button that hands the entry to a DialogUtil delete dialog. When Android passes a recycled
 * view, getView takes the row's ViewHolder from the view tag; otherwise it inflates the layout and
 * looks the child views up once. The list passed to the constructor or to setList is held
 * directly, not copied.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class BookCommentsAdapter extends BaseAdapter {

	private List<BookSelect> data = new ArrayList<BookSelect>();
	private LayoutInflater mInflater;

	public BookCommentsAdapter(Context mContext, List<BookSelect> value) {
		mInflater = LayoutInflater.from(mContext);
		data = value;
	}

	public void setList(List<BookSelect> list) {
		data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final BookSelect tempdata = data.get(position);
		ViewHolder holder = null;

		// A new row gets a fresh holder, while a recycled row leaves holder null so the tag lookup
		// below supplies it.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bookcomments_listitem,
					null);
			holder.textView_content = (TextView) convertView
					.findViewById(R.id.textview_content);
			holder.textView_comments = (TextView) convertView
					.findViewById(R.id.textview_comment);
			holder.relativeLayout_comments = (RelativeLayout) convertView
					.findViewById(R.id.relativeLayout_comments);
			holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
		}

		if (holder == null)
			holder = (ViewHolder) convertView.getTag();

		holder.textView_content.setText(tempdata.content);

		// Only an exactly empty comment hides the block; any other value, including whitespace,
		// shows it.
		if ("".equals(tempdata.comment)) {
			holder.relativeLayout_comments.setVisibility(View.GONE);
		} else {
			holder.relativeLayout_comments.setVisibility(View.VISIBLE);
			holder.textView_comments.setText(tempdata.comment);
		}

		// Replaced on each call so that a recycled row's button deletes the entry it now shows,
		// not the one it was built for.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.deleteOneDialogBookcomment(
						LogicFace.currentActivity, tempdata, tempdata.bookId);
			}
		});

		// Done on every call, so a new row has its tag before it can come back as a recycled view.
		convertView.setTag(holder);

		return convertView;
	}

	private class ViewHolder {
		TextView textView_content;
		RelativeLayout relativeLayout_comments;
		TextView textView_comments;
		Button btn_del;
	}

}
