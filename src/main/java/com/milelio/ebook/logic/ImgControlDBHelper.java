/*
 * Stores the image cache start time as a string in table_imgstamp of the shared LogicFace.db,
 * creating the DBHelper from the current activity when none exists. Reads, deletes and inserts
 * each hold one static lock shared by every instance, and reading and clearing close the database
 * afterwards.
 */
package com.milelio.ebook.logic;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.service.database.DBHelper;

public class ImgControlDBHelper {

	private static Object synObj = new Object();

	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}

	public String getStart_time() {
		String start_time = null;

		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized (ImgControlDBHelper.synObj) {

			Cursor cursor = LogicFace.db.query("table_imgstamp", null, null, null, null);

			if (cursor != null) {

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Only the first row is read; the method returns null when the table is empty.
					start_time = cursor.getString(cursor.getColumnIndex("start_time"));
				}

				cursor.close();
				closeDB();
			}
		}
		return start_time;
	}

	public void clear() {

		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized (ImgControlDBHelper.synObj) {
			LogicFace.db.delete("table_imgstamp", null, null);
		}
		closeDB();
	}

	public void addTimeStamp(String start_time) {

		// A null time is ignored, and no database is opened for it.
		if (start_time != null) {
			if (LogicFace.db == null) {
				LogicFace.db = new DBHelper(LogicFace.currentActivity);
			}

			synchronized (ImgControlDBHelper.synObj) {
				ContentValues cValues = new ContentValues();
				cValues.put("start_time", start_time);
				LogicFace.db.insert("table_imgstamp", cValues);
			}
		}

	}

}
