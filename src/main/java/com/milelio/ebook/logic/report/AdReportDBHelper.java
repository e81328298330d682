/*
 * Keeps pending ad report records in table_adreport of the shared LogicFace.db database, split
 * into two groups by the type column: "1" for recommended-app reports and "0" for the others. Each
 * method creates LogicFace.db if it is null and runs its query, insert or delete under a static
 * lock private to this class. It then closes the shared database, which getAllItems does only when
 * its query returned a cursor.
 */
package com.milelio.ebook.logic.report;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class AdReportDBHelper {

	private static Object synObj = new Object();

	private String USER_ID = "user_id";
	private String ADS_ID = "ads_id";
	private String IP = "ip";
	private String TS = "ts";
	private String TYPE = "type";

	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	/**
	 * type is matched against the type column, so "1" returns recommended-app rows and "0" the
	 * rest; no order is requested.
	 */
	public List<AdReportItem> getAllItems(String type) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}

		synchronized ( synObj ) {
		
			List<AdReportItem> data = new ArrayList<AdReportItem>();
			Cursor cursor = LogicFace.db.query(
					"table_adreport", 
					new String[] { TYPE }, 
					new String[] { type }, 
					null,
					null
			);
			
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						AdReportItem info = new AdReportItem();
						info.user_id = cursor.getString(cursor.getColumnIndex(USER_ID));	
						info.ads_id = cursor.getString(cursor.getColumnIndex(ADS_ID)); 
						info.ip = cursor.getString(cursor.getColumnIndex(IP));
						info.ts = cursor.getString(cursor.getColumnIndex(TS));
						// Rebuilds the flag from the stored text: a row whose type reads "1" gives
						// true and anything else gives false, while a null type throws
						// NullPointerException.
						info.isRecomApp = cursor.getString(cursor.getColumnIndex(TYPE)).equals("1");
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
	 * Deletes a whole group at once, type "1" when isRecomApp is true and "0" otherwise.
	 */
	public void remove(boolean isRecomApp) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		
		synchronized ( synObj ) {
			if(isRecomApp) {
				LogicFace.db.delete("table_adreport", new String[] { TYPE }, new String[] { "1" });
			} else {
				LogicFace.db.delete("table_adreport", new String[] { TYPE }, new String[] { "0" });
			}
		}
		
		closeDB();
	}

	public void addInfo(AdReportItem info) {
		// A null item is ignored without opening or closing the database.
		if(info == null) {
			return;
		}
		
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized ( synObj ) {
		ContentValues value = new ContentValues();
		value.put(USER_ID, info.user_id);
		value.put(ADS_ID, info.ads_id);
		value.put(IP, info.ip);
		value.put(TS, info.ts);
		// Stores the boolean flag in the type column, which getAllItems reads back and compares
		// with "1".
		value.put(TYPE, info.isRecomApp);
	
		LogicFace.db.insert("table_adreport", value);
		}
		
		closeDB();
	}
}
