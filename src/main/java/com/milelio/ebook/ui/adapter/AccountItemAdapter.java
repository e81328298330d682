/*
 * Shows account records as list rows, each with a time, an amount placed in one of two columns by
 * its type, and a button that opens a detail dialog with the record's balance and memo. Row views
 * are built once per recycled view, and their references are kept in a ViewHolder stored as the
 * view's tag. The button's listener is attached at that point and finds its record through a
 * position tag that every getView call refreshes. A single flag on the adapter stops a second
 * detail dialog from opening while one is shown.
 */
package com.milelio.ebook.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.AccountListItem;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AccountItemAdapter extends BaseAdapter {

	private List<AccountListItem> resumeList = new ArrayList<AccountListItem>();

	LayoutInflater inflator = null;

	/**
	 * The inflater comes from LogicFace.currentActivity, so that activity must be set before the
	 * adapter is built.
	 */
	public AccountItemAdapter() {
		inflator = (LayoutInflater) LogicFace.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later addList calls append into that
	 * same list.
	 */
	public void setList(List<AccountListItem> list) {
		resumeList = list;
	}

	public void addList(List<AccountListItem> list) {
		resumeList.addAll(list);
	}

	public int getCount() {
		return resumeList.size();
	}

	public Object getItem(int position) {
		return resumeList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final AccountListItem tempNode = resumeList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflator.inflate(R.layout.account_list_item, null);
			holder.tv_time = (TextView) convertView.findViewById(R.id.one);
			holder.tv_amount_cun = (TextView) convertView.findViewById(R.id.two);
			holder.tv_amount_qu = (TextView) convertView.findViewById(R.id.three);
			holder.button_look = (ImageButton) convertView.findViewById(R.id.four);
			// Attached only when the row view is first made; because the item is looked up from
			// the button's tag at click time, a recycled row opens the record it currently shows.
			holder.button_look.setOnClickListener(new View.OnClickListener() {  				
				@Override
				public void onClick(View v) {
					Integer position = (Integer) v.getTag();
					AccountListItem item = (AccountListItem)getItem(position);
					// hasClick is shared by all rows, so further taps on any row are ignored until
					// the open dialog is dismissed.
					if(item != null && !hasClick){
						hasClick = true;
						View detail = inflator.inflate(R.layout.account_detail_pop, null);
						TextView memo = (TextView)detail.findViewById(R.id.memo);
						TextView balance = (TextView)detail.findViewById(R.id.balance);  				   				
						balance.setText(item.balance + FusionCode.MONEY_UNIT);
						memo.setText(item.memo);
						AlertDialog dialog = new AlertDialog.Builder(LogicFace.currentActivity).setView(detail).create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface dialog) {
								hasClick = false;
							}
						});
						dialog.show();
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			holder.tv_time.setText(Util.getDetailTime(tempNode.consume_date));
			// Type "1" fills the second column and clears the third; type "2" does the reverse, so
			// a reused row shows the amount in one column only.
			if(tempNode.consume_type.equals("1")){
				holder.tv_amount_cun.setText(tempNode.amount + FusionCode.MONEY_UNIT);    
            	holder.tv_amount_qu.setText("");
			}
			if(tempNode.consume_type.equals("2")){
				holder.tv_amount_cun.setText("");            
	        	holder.tv_amount_qu.setText(tempNode.amount + FusionCode.MONEY_UNIT);   
			}
		}
		
		// Updated on every call, including for recycled views, since the click listener reads the
		// position from here.
		holder.button_look.setTag(position);
		return convertView;
	}

	private class ViewHolder {
		private TextView tv_time;
		private TextView tv_amount_cun;
		private TextView tv_amount_qu;
		private ImageButton button_look;
	}
	
	private boolean hasClick;
}
