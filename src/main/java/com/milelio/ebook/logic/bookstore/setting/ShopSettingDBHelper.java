/*
 * Keeps one row of shop settings in the shared LogicFace database table "table_shopsetting". Each
 * method creates the shared DBHelper if it is missing, does its query, delete or insert under a
 * lock shared by all instances, and then calls closeDB. addInfo empties the table before
 * inserting, so getInfo reads a single row with moveToFirst.
 */
package com.milelio.ebook.logic.bookstore.setting;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.database.DBHelper;

public class ShopSettingDBHelper {

	private String DOWNLOADSET = "needjump";

	private String READ_TIP = "readtip";

	private static Object synObj = new Object();

	public static void closeDB() {
		if (LogicFace.db != null)
			LogicFace.db.closeDatabase();
	}

	public ShopSetInfo getInfo() {
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		synchronized (synObj) {
			ShopSetInfo info = new ShopSetInfo();

			Cursor c = LogicFace.db.query("table_shopsetting",
					null, null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Only a stored 1 becomes true, and any other value becomes false. With no
					// row, the ShopSetInfo defaults are returned: need_jump true and read_tip 0.
					int need = c.getInt(c.getColumnIndex(DOWNLOADSET));
					info.need_jump = (need == 1) ? true : false;
					info.read_tip = c.getInt(c.getColumnIndex(READ_TIP));
				}
				c.close();
				closeDB();
			}
			return info;
		}
	}

	public void clear() {
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		synchronized (synObj) {
			LogicFace.db.delete("table_shopsetting", null, null);
		}
		closeDB();
	}

	public void addInfo(ShopSetInfo info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		// clear() takes the lock and closes the database on its own, so it runs before this method
		// takes the lock. Deleting first keeps the table at one row.
		clear();
		synchronized (synObj) {
			ContentValues cv = new ContentValues();
			cv.put(DOWNLOADSET, info.need_jump);
			cv.put(READ_TIP, info.read_tip);
			LogicFace.db.insert("table_shopsetting", cv);
		}
		closeDB();
	}

}
