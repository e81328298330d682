/*
 * Shows search results as single-line rows and colours the first occurrence of the current keyword
 * in each. setKeyWords must be called before rows are drawn, since highlight searches each
 * result's text for that keyword. setList and addData both append to the adapter's own list, so
 * earlier results stay until that list is changed through the public data field.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

public class BookSearchAdapter extends BaseAdapter {

	public List<SearchResultItem> data = new ArrayList<SearchResultItem>();

	private LayoutInflater mInflater;

	public BookSearchAdapter(Context mContext) {
		mInflater = LayoutInflater.from(mContext);
		data.clear();
	}

	/**
	 * Appends rather than replaces, despite the name.
	 */
	public void setList(List<SearchResultItem> list) {
		data.addAll(list);
	}

	public void addData(SearchResultItem value) {
		data.add(value);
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

		SearchResultItem tempdata = data.get(position);
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.book_search_item, null);
			holder.textView_name = (TextView) convertView.findViewById(R.id.textview_result);
		}

		if (holder == null)
			holder = (ViewHolder) convertView.getTag();

		holder.textView_name.setText(tempdata.content);

		// Overwrites the plain text set just above with a styled copy of the same content.
		highlight(holder.textView_name, tempdata.content, keyWords);

		convertView.setTag(holder);

		return convertView;
	}

	private void highlight(TextView textView, String text, String keyWords) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		ForegroundColorSpan red = new ForegroundColorSpan(FusionCode.HIGHTLIGHT_COLOR_2);
		int index = -1;
		// skip the leading "..." so a keyword containing dots doesn't match the ellipsis
		if (text.startsWith("...") && keyWords.indexOf(".") != -1){
			// For text "...x..y" and keyword "..", the match at 0 is skipped; the search in "x..y"
			// finds 1, which is shifted by 3 to give 4.
			int found = text.substring(3).indexOf(keyWords);
			index = found != -1 ? found + 3 : -1;
		}else{
			index = text.indexOf(keyWords);
		}
		// Only the first match is coloured; the span runs from index to index plus the keyword
		// length, and being exclusive at both ends it does not grow over text inserted at its
		// edges.
		if (index != -1) {
			builder.setSpan(red, index, (index + keyWords.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(builder);
	}

	private class ViewHolder {
		TextView textView_name;
	}
	
	private String keyWords;
	
	public void setKeyWords(String keyWords){
		this.keyWords = keyWords;
	}

}
