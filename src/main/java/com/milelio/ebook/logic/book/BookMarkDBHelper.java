/*
 * Singleton for table_bookmark, where each row holds a book id, a start offset into the book's
 * text, a name and a creation time in milliseconds. getBookmarksById turns rows into Bookmark
 * objects with a formatted time and a position percentage; the add methods insert rows and the
 * delete methods remove them, then notify the registered Handler. It shares LogicFace.db and locks
 * on the static synObj like the other helpers.
 */
package com.milelio.ebook.logic.book;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.Bookmark;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.service.database.DBHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class BookMarkDBHelper {
	private static BookMarkDBHelper instance;
	private static Object synObj = new Object();
	public final static String BOOK_ID = "bookId";
	public final static String START_POINT = "startPoint";
	public final static String BOOKMARK_NAME = "bookmarkName";
	public final static String TIME = "time";
	/**
	 * Optional; the delete methods send messages only when it is set.
	 */
	private Handler handler;	
	
	public static BookMarkDBHelper getInstance() {
		if (null == instance)
			instance = new BookMarkDBHelper();
		return instance;
	}

	private BookMarkDBHelper() {

	}

	public void registerHandler(Handler handler){
		this.handler=handler;
	}
	
	public void initBookBookmarkDBHelper() {
		if (LogicFace.db == null){
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
	}
	
	public void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	public List<Bookmark> getBookmarksById(String bookId, int totalCharLength) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){
			List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
			Cursor c = LogicFace.db.query("table_bookmark",
				new String[] { BOOK_ID }, new String[] { bookId }, null, null);
			
			// The formatter, Calendar and DecimalFormat are built once per call and reused for
			// every row.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Calendar cc = Calendar.getInstance();
			DecimalFormat df = new DecimalFormat("#00.00");
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						Bookmark bookmark = new Bookmark();
						bookmark.startPoint = c.getInt(c.getColumnIndex(START_POINT));
						bookmark.bookMarkName = c.getString(c.getColumnIndex(BOOKMARK_NAME));
						
						// TIME must be a decimal millisecond string, or Long.parseLong throws
						// NumberFormatException.
						cc.setTimeInMillis(Long.parseLong(c.getString(c.getColumnIndex(TIME))));
						
						bookmark.time = formatter.format(cc.getTime());
						bookmark.bookId = c.getString(c.getColumnIndex(BOOK_ID));
						// e.g. startPoint 2500 of totalCharLength 10000 gives 25.0, shown as
						// "25.00%"; "#00.00" pads 5.5 to "05.50%". A zero length gives Infinity or
						// NaN, not an exception.
						float percent = (float) (bookmark.startPoint*1.0/totalCharLength);
						float data = (float) (percent*100);
						bookmark.percent = df.format(data)+"%";
						bookmarkList.add(bookmark);
					} while (c.moveToNext());
				}
				c.close();
				// The database is closed only when the query returned a cursor.
				closeDB();
			}
			return  bookmarkList;
		}
	}
	
	public void addBookmarkToDB(Vector<PageFactoryNode> text, int startPoint, String bookId) {
		String bookMarkName = "";
		// Keeps the raw content of the first node that is not blank once trimmed and stripped of
		// ideographic and ASCII spaces; if every node is blank the last node's content is kept,
		// and an empty vector gives "".
		for (int i = 0; i < text.size(); i++){
			bookMarkName = text.get(i).content;
			//过滤空名
			String bookmark = bookMarkName.trim().replaceAll("　", "").replaceAll(" ","");
			if (!"".equals(bookmark)){
				break;
			}
		}
		
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){
			long timeOfNow = System.currentTimeMillis();			
			ContentValues values = new ContentValues();
			values.put(BOOK_ID, bookId);
			values.put(START_POINT, startPoint);
			values.put(BOOKMARK_NAME,  bookMarkName);
			values.put(TIME, timeOfNow + "");
			LogicFace.db.insert("table_bookmark", values);
		}
	}
	
	public void addBookmarkToDBfromCloud(String bookMarkName, int startPoint, String bookId) {
		long timeOfNow = System.currentTimeMillis();			
		// Unlike addBookmarkToDB, this does not create LogicFace.db, so a helper must already
		// exist.
		synchronized(synObj){
			ContentValues values = new ContentValues();
			values.put(BOOK_ID, bookId);
			values.put(START_POINT, startPoint);
			values.put(BOOKMARK_NAME,  bookMarkName);
			values.put(TIME, timeOfNow + 1 + "");
			LogicFace.db.insert("table_bookmark", values);
		}
	}
	
	public boolean isBookmarkExist(int startPoint, String bookId) {
		// Runs without synObj and without creating LogicFace.db; startPoint is matched as its
		// string form.
		Cursor c = LogicFace.db.query("table_bookmark",
				new String[] { BOOK_ID,START_POINT }, new String[] { bookId ,startPoint+"" }, null, null);
			if (c == null) {					
				return false;
			} 
			else if(c.getCount() > 0){
				c.close();
				return true;
			}
			else{
				c.close();
				return false;
			}
	}
	
	public void deleteBookmarkById(String bookId) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){
			 LogicFace.db.delete("table_bookmark", new String[]{BOOK_ID}, new String[]{bookId});
		}
		// 200 is sent whether or not any row was removed.
		if(handler!=null)
			handler.sendEmptyMessage(200);
	}
	
	public void deleteBookmarkByName(Bookmark bookmark) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){		
			LogicFace.db.delete("table_bookmark", new String[]{BOOK_ID, START_POINT}, new String[]{bookmark.bookId, bookmark.startPoint+""});
		}
		if(handler!=null)
			handler.sendMessage(handler.obtainMessage(201,bookmark.bookId));
	}
}
