/*
 * Queues reading-session records (user, book, start, end, seconds, ip) in table_readreport of the
 * shared LogicFace.db database until they are cleared. Reads, inserts and the clearing delete each
 * create LogicFace.db if needed and run under a static lock private to this class. Each then
 * closes the shared database, which getAllItems does only when its query returned a cursor.
 */
package com.milelio.ebook.logic.report;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.report.ReadReportItem;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadReportDBHelper {

	private static Object synObj = new Object();

	private String USER_ID = "user_id";
	private String BOOK_ID = "book_id";
	private String START = "start";
	private String END = "end";
	private String SECS = "secs";
	private String IP = "ip";

	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	/**
	 * Passes no filter and no order, so every stored record is returned in whatever order the
	 * database yields, or an empty list when there are none.
	 */
	public List<ReadReportItem> getAllItems() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized ( synObj ) {
		
			List<ReadReportItem> data = new ArrayList<ReadReportItem>();
			Cursor cursor = LogicFace.db.query(
					"table_readreport", 
					null, 
					null, 
					null,
					null
			);
			
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						ReadReportItem info = new ReadReportItem();
						info.user_id = cursor.getString(cursor.getColumnIndex(USER_ID));	
						info.book_id = cursor.getString(cursor.getColumnIndex(BOOK_ID)); 
						info.start = cursor.getString(cursor.getColumnIndex(START));
						info.end = cursor.getString(cursor.getColumnIndex(END));
						info.secs = cursor.getString(cursor.getColumnIndex(SECS));
						info.ip = cursor.getString(cursor.getColumnIndex(IP));
						data.add(info);
					} while(cursor.moveToNext());
				}
				cursor.close();
				
				closeDB();
			}
			return data;
		}
	}
	
	/**
	 * No match columns are given, so every queued read record is deleted, including any added
	 * since the caller last read the table.
	 */
	public void remove() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		
		synchronized ( synObj ) {
			LogicFace.db.delete("table_readreport", null, null);
		}
		
		closeDB();
	}

	/**
	 * A null item is ignored without touching the database; otherwise one row is inserted with all
	 * six fields taken as given.
	 */
	public void addInfo(ReadReportItem info) {
		if (info == null) {
			return;
		}

		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized ( synObj ) {
			ContentValues value = new ContentValues();
			value.put(USER_ID, info.user_id);
			value.put(BOOK_ID, info.book_id);
			value.put(START, info.start);
			value.put(END, info.end);
			value.put(SECS, info.secs);
			value.put(IP, info.ip);
			LogicFace.db.insert("table_readreport", value);
		}

		closeDB();
	}
}
