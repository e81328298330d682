/*
 * Stores the IDs of tried books in "table_triedbook" of the shared LogicFace database. Each method
 * creates the shared DBHelper if it is missing, then runs its query, insert or delete under a
 * static lock shared by every instance. Only the BOOK_ID column is read or written by these
 * methods.
 */
package com.milelio.ebook.logic.download;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class TryBookDBHelper {

	public static final String BOOK_ID = "bookId";
	public static final String DOWNLOAD_URL = "downloadUrl";
	public static final String BOOK_NAME = "bookName";
	public static final String BOOK_SIZE = "bookSize";
	public static final String SAVE_PATH = "savePath";
	public static final String INSTALLPATH = "installPath";
	public static final String COVERPATH = "coverPath";
	public static final String PAGELEN = "pageLen";
	public static final String GETBOOK_SIZE = "getBookSize";
	public static final String CURRENTPAGESTART = "currentPageStart";
	public static final String STATUS = "status";
	public static final String CATID = "catId";

	private static Object synObj = new Object();

	public void initDownloadDBHelper() {
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
	}

	public void closeDB() {
		if (LogicFace.db != null) {
		}
	}


	// 查询所有试读书籍
	public List<String> getAllTriedBooks() {
		// The result is never null. It is empty when the query gives no cursor or no rows.
		List<String> books = new ArrayList<String>();
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		String table = "table_triedbook";
		synchronized (synObj) {
			Cursor c = LogicFace.db.query(table, null, null, null,
					null);
			// A null cursor returns the empty list right away and skips closeDB.
			if (c == null)
				return books;
			if (c.getCount() > 0) {
				c.moveToFirst();
				// The do/while runs after moveToFirst, so it reads every row, the first one
				// included. Duplicate IDs are kept as separate entries.
				do {
					String bookId = c.getString(c.getColumnIndex(BOOK_ID));
					books.add(bookId);

				} while (c.moveToNext());
			}
			c.close();
		}
		closeDB();
		return books;
	}

	// 保存试读记录到数据库
	public void addTiedBookToDB(String bookId) {
		// A null ID is ignored. Nothing stops the same ID from being inserted again as another
		// row.
		if (bookId == null)
			return;
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		String table = "table_triedbook";

		synchronized (synObj) {
			ContentValues cv = new ContentValues();
			cv.put(BOOK_ID, bookId);
			LogicFace.db.insert(table, cv);
		}
		closeDB();
	}

	// 删除试读记录
	public void removeTriedTaskFromDB(String bookId) {
		if (bookId == null)
			return;
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		String table = "table_triedbook";
		synchronized (synObj) {
			// Passes BOOK_ID and the given ID to the helper's delete as matching column and value
			// arrays.
			LogicFace.db
					.delete(table, new String[] { BOOK_ID }, new String[] { bookId });
		}
	}

	// 删除全部试读记录
	public void removeAllTriedBooksFromDB() {
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		String table = "table_triedbook";
		synchronized (synObj) {
			// This is the same null-filter delete that ShopSettingDBHelper.clear uses to empty its
			// table.
			LogicFace.db.delete(table, null, null);
		}
	}
}
