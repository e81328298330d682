/*
 * Reads and writes announcement rows in "table_announce" through the shared LogicFace.db, creating
 * it from LogicFace.currentActivity when it is null. Every database step runs while holding the
 * static synObj lock, and each method calls closeDB once its cursor or write is finished.
 */
package com.milelio.ebook.logic.announce;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.announce.AnnounceItem;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class AnnounceDBHelper {
	/**
	 * Static, so one lock is shared by every AnnounceDBHelper instance.
	 */
	private static Object synObj = new Object();
	private String ID = "id";
	private String TITLE = "title";
	private String MSG = "msg";
	private String EFF_DATE = "effective_date";
	private String EX_DATE = "expire_date";
	private String SYN_DATE = "sync_date";

	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}

	public List<AnnounceItem> getAllItems() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			List<AnnounceItem> data = new ArrayList<AnnounceItem>();
			// No selection is passed, so every row is returned.
			Cursor c = LogicFace.db.query("table_announce", null, null,
					null, null);
			if (c != null) {
				// An empty table yields an empty list, never null.
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						AnnounceItem ai = new AnnounceItem();
						ai.id = c.getString(c.getColumnIndex(ID));
						ai.title = c.getString(c.getColumnIndex(TITLE));
						ai.msg = c.getString(c.getColumnIndex(MSG));
						ai.effective_date = c.getString(c
								.getColumnIndex(EFF_DATE));
						ai.expire_date = c.getString(c.getColumnIndex(EX_DATE));
						ai.sync_date = c.getString(c.getColumnIndex(SYN_DATE));
						data.add(ai);
					} while (c.moveToNext());
				}
				c.close();
				// closeDB is reached only when the query returned a cursor.
				closeDB();
			}
			return data;
		}
	}

	public String getSyn_date() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			// "0" is returned when the table is empty or the query gives no cursor.
			String syn_date = "0";
			Cursor c = LogicFace.db.query("table_announce", null, null,
					null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Takes sync_date from the last row in cursor order, not the largest stored
					// value.
					c.moveToLast();
					syn_date = c.getString(c.getColumnIndex(SYN_DATE));
				}
				c.close();
				closeDB();
			}
			return syn_date;
		}
	}

	public void remove() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			// A null where clause removes every announcement row.
			LogicFace.db.delete("table_announce", null, null);
		}
		closeDB();
	}

	public void addInfo(List<AnnounceItem> list) {
		// A null list returns at once, without creating or closing the database.
		if (list != null) {
			if (LogicFace.db == null) {
				LogicFace.db = new DBHelper(LogicFace.currentActivity);
			}
			synchronized (synObj) {
				for (AnnounceItem ai : list) {
					ContentValues values = new ContentValues();
					values.put(ID, ai.id);
					values.put(TITLE, ai.title);
					values.put(MSG, ai.msg);
					values.put(EFF_DATE, ai.effective_date);
					values.put(EX_DATE, ai.expire_date);
					values.put(SYN_DATE, ai.sync_date);
					// Nothing checks for an existing id, so inserting the same items again adds
					// more rows.
					LogicFace.db.insert("table_announce", values);
				}
			}
			closeDB();
		}
	}
}
