/*
 * Keeps a collect_date value per user in table_date through the shared LogicFace.db. The database
 * is created from the current activity when it is null and closed after each call. getDate looks
 * up the user id it is given, while isExist, addDate and updateToDB all use FusionCode.use_id.
 */
package com.milelio.ebook.logic.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.database.DBHelper;

public class FavTimeDBHelper {

	private static Object synObj = new Object();
	
	private String USER_ID = "user_id";
	private String COLLECT_DATE = "collect_date";
	
	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}

	/**
	 * Returns the collect_date of the first matching row. Returns null when there is no such row
	 * or the query gives no cursor.
	 */
	public String getDate(String userId) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			String date = null;
			Cursor cursor = LogicFace.db.query("table_date",
					new String[] { USER_ID },
					new String[] { userId }, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					date = cursor.getString(cursor
							.getColumnIndex(COLLECT_DATE));
				}
				cursor.close();
				closeDB();
			}
			return date;
		}
	}

	/**
	 * A null date is ignored. The row is inserted without checking isExist.
	 */
	public void addDate(String date) {
		if (date != null) {
			if (LogicFace.db == null) {
				LogicFace.db = new DBHelper(LogicFace.currentActivity);
			}
			synchronized (synObj) {
				ContentValues contentValues = new ContentValues();
				// 将要添加的内容
				contentValues.put(USER_ID, FusionCode.use_id);
				contentValues.put(COLLECT_DATE, date);
				LogicFace.db.insert("table_date", contentValues);
			}
			closeDB();
		}
	}

	/**
	 * Needs LogicFace.db to be set already, since it does not create it. Returns true when the
	 * current user has any row.
	 */
	public boolean isExist() {
		synchronized (synObj) {
			boolean exist = false;
			Cursor cursor = LogicFace.db.query("table_date",
					new String[] { USER_ID},
					new String[] { FusionCode.use_id }, null,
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
	
	/**
	 * A null date is ignored. Rewrites collect_date on the current user's existing row instead of
	 * inserting a new one.
	 */
	public void updateToDB(String date) {

		if (date != null) {
			if (LogicFace.db == null) {
				LogicFace.db = new DBHelper(LogicFace.currentActivity);
			}
			synchronized (synObj) {
				ContentValues contentValues = new ContentValues();
				// 将要添加的内容
				contentValues.put(USER_ID, FusionCode.use_id);
				contentValues.put(COLLECT_DATE, date);
				LogicFace.db
						.update("table_date",
								contentValues,
								new String[]{USER_ID},
								new String[]{FusionCode.use_id});
			}
			closeDB();
		}
	}
}
