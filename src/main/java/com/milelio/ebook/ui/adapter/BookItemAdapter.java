/*
 * Shows books in an IpListView, each row with cover, title, price, author, star rating and comment
 * count. getView fills a ViewHolder kept as the row's tag, and covers come from ImageManager. A
 * bitmap the manager already holds is shown at once; otherwise the default cover is shown, and the
 * callback later finds the right ImageView by searching the list for a view tagged with the cover
 * URL. setImgStatus(false) turns image loading off, so every row shows the default cover.
 */
package com.milelio.ebook.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.ui.myview.IpListView;

import java.util.ArrayList;
import java.util.List;

public class BookItemAdapter extends BaseAdapter
{

	private boolean needImg = true;
	/**
	 * Used only to find the ImageView whose tag equals a loaded image's URL.
	 */
	private IpListView listView;
	
	private List<BookListItem> bookList = new ArrayList<BookListItem>();

	public BookItemAdapter(IpListView listView)
	{
		this.listView = listView;
	}
	
	/**
	 * Holds the caller's list directly, so add and clear change that list too.
	 */
	public void setList(List<BookListItem> list)
	{
		bookList = list;
	}

	public void setImgStatus(boolean status)
	{
		needImg = status;
	}

	public void add(List<BookListItem> list)
	{
		bookList.addAll(list);
	}

	public void clear()
	{
		bookList.clear();
	}

	public int getCount()
	{
		return bookList.size();
	}

	public Object getItem(int position)
	{
		return bookList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{

		final BookListItem tempNode = bookList.get(position);
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater flate = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = flate.inflate(R.layout.book_list_item, null);
			holder.img_BookCover = (ImageView) convertView
					.findViewById(R.id.cover);
			holder.tv_bookTitle = (TextView) convertView.findViewById(R.id.name);
			holder.tv_price = (TextView) convertView.findViewById(R.id.money);
			holder.tv_author = (TextView) convertView.findViewById(R.id.author);
			holder.rateing = (RatingBar) convertView.findViewById(R.id.rating);
			holder.tv_pingfen = (TextView) convertView.findViewById(R.id.pinlun);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null)
		{
			holder.tv_bookTitle.setText(tempNode.name);
			// A price of exactly "0" shows the free label; any other string, such as "5", becomes
			// "5" followed by the money unit.
			if (tempNode.ecoin.equals("0"))
				holder.tv_price.setText(FusionCode.FREE);
			else
				holder.tv_price.setText(tempNode.ecoin + FusionCode.MONEY_UNIT);
			holder.tv_author.setText(tempNode.author);
			// star must parse as a float, so "3.5" gives three and a half stars, while a
			// non-numeric value throws NumberFormatException.
			holder.rateing.setRating(Float.parseFloat(tempNode.star));
			holder.tv_pingfen.setText("("+ tempNode.comment_count +
					LogicFace.currentActivity.getResources().getString(R.string.detail_pl) + ")");
		}
		if (needImg)
		{
			Bitmap temp = ImageManager.getInstance().getBitmap(
					tempNode.cover,
					new ImageManager.ImageCallback()
					{
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl)
						{
							// A row that scrolled off and was reused for another book carries a
							// different cover tag, so a late bitmap finds no match and is not
							// shown in the wrong row.
							ImageView iv = (ImageView) listView.findViewWithTag(imageUrl);
							if (iv != null)
								iv.setImageBitmap(bitmap);
						}
					});
			if (null != temp)
				holder.img_BookCover.setImageBitmap(temp);
			else
				holder.img_BookCover.setImageResource(R.drawable.cover_default);
		}
		else
			holder.img_BookCover.setImageResource(R.drawable.cover_default);
		
		// Set on every call so the tag always names the cover of the book the row shows now, which
		// is what the image callback matches against.
		holder.img_BookCover.setTag(tempNode.cover);
			
		return convertView;
	}

	private class ViewHolder
	{
		private ImageView img_BookCover;
		private TextView tv_bookTitle;
		private TextView tv_price;
		private TextView tv_author;
		private TextView tv_pingfen;
		private RatingBar rateing;
	}

}
