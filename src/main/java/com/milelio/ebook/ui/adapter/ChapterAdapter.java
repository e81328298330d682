/*
 * Lists a book's chapters. The row at the position equal to the chapter number given at
 * construction gets the highlight colour and a visible icon, and rows of type 2 are indented. The
 * constructor and setList copy the chapters into the adapter's own list rather than keeping the
 * caller's list.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 章节适配器
 */
public class ChapterAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Chapter> data = new ArrayList<Chapter>();
	/**
	 * Compared with the zero-based row position; a value outside 0 to count-1 highlights no row.
	 */
	private int chapterNum = -1;// 当前章节

	public ChapterAdapter(Context mContext, List<Chapter> value, int chapterNum) {
		this.chapterNum = chapterNum;
		mInflater = LayoutInflater.from(mContext);
		// Copies the items, so later changes to the caller's list do not reach the adapter until
		// setList is called.
		data.clear();
		data.addAll(value);
	}

	public void setList(List<Chapter> list) {

		data.clear();
		data.addAll(list);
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		final Chapter tempdata = data.get(position);

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chapterlistitem, null);

			holder.textView_name = (TextView) convertView
					.findViewById(R.id.textview_chaptertitle);
			holder.imageView_chapter_icon = (ImageView) convertView
					.findViewById(R.id.imageview_chaptericon);
		}

		// holder is still null only on the recycled path; its holder comes from the tag, which is
		// written at the end of every getView.
		if (holder == null) {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set the colour and icon visibility, so a recycled row does not keep an old
		// highlight.
		if (position == chapterNum) {
			holder.textView_name.setTextColor(FusionCode.HIGHTLIGHT_COLOR_1);
			holder.imageView_chapter_icon.setVisibility(View.VISIBLE);
		} else {
			holder.textView_name.setTextColor(Color.BLACK);
			holder.imageView_chapter_icon.setVisibility(View.INVISIBLE);
		}

		holder.textView_name.setText(tempdata.chapterName);

		// Type 2 rows are indented by 25 dp; other rows get no indent, also when recycled from a
		// type 2 row. For example, a density of 2.0 gives a left margin of 50 px.
		if (tempdata.type == 2) {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.textView_name
					.getLayoutParams();
			params.leftMargin = (int) (25 * LogicFace.density);
			holder.textView_name.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.textView_name
					.getLayoutParams();
			params.leftMargin = 0;
			holder.textView_name.setLayoutParams(params);
		}

		// The tag is written on every call, both for new and recycled views.
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		TextView textView_name;
		ImageView imageView_chapter_icon;
	}
}
