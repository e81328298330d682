/*
 * Feeds a list view with book review rows, each showing a display name, a star rating parsed from
 * text, title, content and send time. The adapter holds one list that setList replaces with the
 * caller's list and that add and clear change in place. Nothing here notifies the list view, so
 * the caller must do that after changing data. Rows reuse recycled views through a holder kept in
 * the view tag.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.model.store.CommentItem;

import java.util.ArrayList;

/**
 * 书评列表：昵称（没有昵称时用用户名）、星级、标题、内容和时间（已格式化）。
 */
public class CommentItemAdapter extends BaseAdapter {

	private ArrayList<CommentItem> commentList = new ArrayList<CommentItem>();

	public CommentItemAdapter() {
	}

	public void setList(ArrayList<CommentItem> list) {
		// Keeps the caller's list itself, so later add or clear calls change the caller's list as
		// well.
		commentList = list;
	}

	public void add(ArrayList<CommentItem> list) {
		commentList.addAll(list);
	}

	public void clear() {
		commentList.clear();
	}

	public int getCount() {
		return commentList.size();
	}

	public Object getItem(int position) {
		return commentList.get(position);
	}

	/**
	 * The id is the row position, not an identity of the review.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CommentItem item = commentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater flate = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = flate.inflate(R.layout.comment_list_item, null);
			holder.tv_user = (TextView) convertView.findViewById(R.id.comment_item_user);
			holder.rating = (RatingBar) convertView.findViewById(R.id.comment_item_rating);
			holder.tv_title = (TextView) convertView.findViewById(R.id.comment_item_title);
			holder.tv_content = (TextView) convertView.findViewById(R.id.comment_item_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.comment_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null or empty nickname falls back to the user name, e.g. nickname "" with user name
		// "reader1" shows "reader1".
		if (item.nickname != null && !item.nickname.equals(""))
			holder.tv_user.setText(item.nickname);
		else
			holder.tv_user.setText(item.user_name);
		// star must parse as a float, e.g. "4" gives four stars; null or non-numeric text makes
		// parseFloat throw.
		holder.rating.setRating(Float.parseFloat(item.star));
		holder.tv_title.setText(item.title);
		holder.tv_content.setText(item.content);
		holder.tv_time.setText(item.sendtime);
		return convertView;
	}

	private class ViewHolder {
		private TextView tv_user;
		private RatingBar rating;
		private TextView tv_title;
		private TextView tv_content;
		private TextView tv_time;
	}
}
