/*
 * Stores the current user's favourite books in table_fav through the shared LogicFace.db. The
 * database is created from the current activity when it is null and closed after each operation.
 * Rows are keyed by user_id (FusionCode.use_id) and book_id, and addInfo replaces an existing row
 * rather than adding a second one. Queries and writes run under a static lock that is shared only
 * by this class.
 */
package com.milelio.ebook.logic.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.FavoriteManager;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class FavDBHelper {

	private static Object synObj = new Object();
	
	private  String USER_ID = "user_id";
	private  String BOOK_ID = "book_id";
	private  String NAME = "name";
	private  String AUTHOR = "author";
	private  String COVER = "cover";
	private  String PRICE = "price";
	private  String MEMO = "memo";
	private  String COLLECT_DATE = "collect_date";
	
	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}

	/**
	 * Returns an empty list when the query gives no cursor or no rows. Each row becomes a FavInfo
	 * with its columns read as strings. The database is closed only when a cursor was returned.
	 */
	public List<FavInfo> getInfo() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			ArrayList<FavInfo> datas = new ArrayList<FavInfo>();
			Cursor cursor = LogicFace.db.query("table_fav",
					new String[] { USER_ID },
					new String[] { FusionCode.use_id }, null, COLLECT_DATE);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					FavInfo info = null;
					do {
						info = new FavInfo();
						info.book_id = cursor.getString(cursor
								.getColumnIndex(BOOK_ID));
						info.name = cursor.getString(cursor
								.getColumnIndex(NAME));
						info.author = cursor.getString(cursor
								.getColumnIndex(AUTHOR));
						info.cover = cursor.getString(cursor
								.getColumnIndex(COVER));
						info.price = cursor.getString(cursor
								.getColumnIndex(PRICE));
						info.collect_date = cursor.getString(cursor
								.getColumnIndex(COLLECT_DATE));
						info.memo = cursor.getString(cursor
								.getColumnIndex(MEMO));

						datas.add(info);
					} while (cursor.moveToNext());
				}
				cursor.close();
				closeDB();
			}
			return datas;
		}
	}
	
	/**
	 * Deletes only the current user's row for book_id.
	 */
	public void remove(String book_id) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete(
					"table_fav",
					new String[] { USER_ID, BOOK_ID},
					new String[] { FusionCode.use_id, book_id });
		}
		closeDB();
	}

	/**
	 * A null info is ignored. If the book is already stored, its row is deleted and the method
	 * calls itself, which then inserts, so the new values replace the old row.
	 */
	public void addInfo(FavInfo info) {
		if (info != null) {
			if (LogicFace.db == null) {
				LogicFace.db = new DBHelper(LogicFace.currentActivity);
			}
			if (!isExist(info)) {
				synchronized (synObj) {
					ContentValues contentValues = new ContentValues();
					// 将要添加的内容
					contentValues.put(USER_ID, FusionCode.use_id);
					contentValues.put(NAME, info.name);
					contentValues.put(BOOK_ID, info.book_id);
					contentValues.put(AUTHOR, info.author);
					contentValues.put(COVER, info.cover);
					contentValues.put(PRICE, info.price);
					contentValues.put(MEMO, info.memo);
					contentValues.put(COLLECT_DATE, info.collect_date);
					LogicFace.db.insert("table_fav", contentValues);
				}
			} else {
				remove(info.book_id);
				addInfo(info);
			}
			closeDB();
		}
	}
	
	/**
	 * Expects LogicFace.db to be non-null, because unlike the other methods it does not create it.
	 * Returns true when the current user has any row for info.book_id.
	 */
	public boolean isExist(FavInfo info) {
		synchronized (synObj) {
			boolean exist = false;
			Cursor cursor = LogicFace.db.query("table_fav",
					new String[] { USER_ID, BOOK_ID },
					new String[] { FusionCode.use_id, info.book_id }, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					exist = true;
				}
				cursor.close();
			}
			closeDB();
			return exist;
		}
	}
}
