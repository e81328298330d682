/*
 * Stores and reads a user's purchased-book list in the table_product table of the shared
 * LogicFace.db database. Before touching the database, every method except isExist creates
 * LogicFace.db from LogicFace.currentActivity if it is null. Each method then does its work inside
 * a lock on a static object private to this class. Calls within this class therefore run one at a
 * time, but calls from other helper classes are not held back. addInfo and updateProductToDB close
 * the shared database when they finish.
 */
package com.milelio.ebook.logic.product;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ProductDBHelper {

	/**
	 * Static, so one lock is shared by every ProductDBHelper instance.
	 */
	private static Object synObj = new Object();

	/**
	 * Column names used in queries and ContentValues; the other columns are written as literals
	 * inline.
	 */
	private String USER_ID = "user_id";
	private String BOOK_ID = "book_id";
	private String SYNC_DATE = "sync_date";
	private String BUY_DATE = "buy_date";

	/**
	 * Closes the shared LogicFace.db without setting it to null, so the next call here reuses the
	 * same DBHelper object instead of building a new one.
	 */
	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	/**
	 * Returns one item per row matched on user_id, newest buy_date first, and returns an empty
	 * list rather than null when the query gives no cursor or no rows.
	 */
	public List<BuyedListItem> getAllItems(String user_id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized ( synObj ) {
		
			List<BuyedListItem> data = new ArrayList<BuyedListItem>();
			Cursor cursor = LogicFace.db.query(
					"table_product", 
					new String[] { USER_ID }, 
					new String[] { user_id }, 
					null,
					BUY_DATE + " desc"
			);
			
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						BuyedListItem info = new BuyedListItem();
						info.book_id = cursor.getString(cursor.getColumnIndex("book_id")); 
						info.name = cursor.getString(cursor.getColumnIndex("name"));
						info.author = cursor.getString(cursor.getColumnIndex("author"));
						info.cover = cursor.getString(cursor.getColumnIndex("cover"));
						info.buy_date = cursor.getString(cursor.getColumnIndex(BUY_DATE));
						info.category = cursor.getString(cursor.getColumnIndex("category"));
						info.display = cursor.getString(cursor.getColumnIndex("display"));
						info.syn_time = cursor.getString(cursor.getColumnIndex(SYNC_DATE));
						// The free column is read as text and parsed, so a null or non-numeric
						// value throws NumberFormatException.
						info.free = Integer.parseInt(cursor.getString(cursor.getColumnIndex("free")));
						data.add(info);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
			return data;
		}
	}

	/**
	 * Sorts the user's rows by sync_date descending and returns the first row's sync_date; returns
	 * null when the user has no rows.
	 */
	public String getLatestStamp(String user_id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized ( synObj ) {
		
			String def_time = null;
			Cursor cursor = LogicFace.db.query(
					"table_product", 
					new String[] { USER_ID }, 
					new String[] { user_id }, 
					null,
					SYNC_DATE + " desc"
			);
			
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					def_time = cursor.getString(cursor.getColumnIndex(SYNC_DATE));
				}
				cursor.close();
			}
			return def_time;
		}
	}
	
	public void addInfo(Vector<BuyedListItem> items) {
		// Skips all work when the current user id equals this fixed value or there is nothing to
		// insert; each row's user_id comes from FusionCode.use_id, not from the item.
		if(FusionCode.use_id.equals("00000000") || items.size() == 0) {
			return;
		}
		
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		// All rows are built first and then written in a single insertByBatch call while the lock
		// is held.
		Vector<ContentValues> values = new Vector<ContentValues>();
		synchronized ( synObj ) {
		for (BuyedListItem item : items) {
			ContentValues value = new ContentValues();
			value.put(USER_ID, FusionCode.use_id);
			value.put(BOOK_ID, item.book_id);
			value.put("name", item.name);
			value.put("author", item.author);
			value.put("cover", item.cover);
			value.put(BUY_DATE, item.buy_date);
			value.put("category", item.category);
			value.put("display", item.display);
			value.put(SYNC_DATE, item.syn_time);
			value.put("free", item.free);
			values.add(value);
		}
		LogicFace.db.insertByBatch("table_product", values);
		}
		
		closeDB();
	}
	
	/**
	 * Matches on both the current FusionCode.use_id and the given book_id; it uses LogicFace.db
	 * without first creating it, so the database must already be set when this is called.
	 */
	public boolean isExist(String book_id) {
		boolean isExist = false;
		synchronized ( synObj ) {
			Cursor cursor = LogicFace.db.query("table_product", 
					new String[] { USER_ID, BOOK_ID }, 
					new String[] { FusionCode.use_id, book_id }, 
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isExist = true;
				}
				cursor.close();
			}
		
			return isExist;
	}
	}
	
	public void updateProductToDB(Vector<BuyedListItem> items) {
		if(FusionCode.use_id.equals("00000000") || items.size() == 0) {
			return;
		}
		
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		Vector<ContentValues> values = new Vector<ContentValues>();
		// values and ids are parallel: entry i of ids holds the user_id and book_id that select
		// the row receiving entry i of values. Only display, sync_date and buy_date are changed.
		Vector<String[]> ids = new Vector<String[]>();
		synchronized ( synObj ) {
		for (BuyedListItem item : items) { 
			ContentValues value = new ContentValues();
			value.put("display", item.display);
			value.put(SYNC_DATE, item.syn_time);
			value.put(BUY_DATE, item.buy_date);
			values.add(value);
			
			String[] arr = new String[]{FusionCode.use_id, item.book_id};
			ids.add(arr);
		}

		LogicFace.db.updateByBatch("table_product", values, new String[] { USER_ID, BOOK_ID }, ids);
	}

		closeDB();
	}
}
