/*
 * Singleton for table_chapter, where each row holds one chapter of a book: id, index, name, start
 * offset into the book's text file, free flag, type, chapter id and insert time.
 * Navigate.simpleLoad deletes a book's rows and adds one per chapter, and getChaptersById reads
 * them back into chapterList. Calls share LogicFace.db, created lazily, and lock on the static
 * synObj; unlike the bookmark and announcement helpers, no method here closes the database except
 * an explicit closeDB.
 */
package com.milelio.ebook.logic.book;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.Chapter;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class BookChapterDBHelper {
	private static BookChapterDBHelper instance;
	private static Object synObj = new Object();
	public final static String BOOK_ID = "bookId";
	public final static String CHAPTER_NUM = "chapterNum";
	public final static String START_POINT = "startPoint";
	public final static String CHAPTER_NAME = "chapterName";
	public final static String TIME = "time";
	
	public final static String FREE_FLAG ="freeFlag";
	public final static String TYPE ="type";
	public final static String CHAPTERID ="chapterId";
	
	/**
	 * Replaced, not cleared, by each getChaptersById call, so a list returned earlier keeps its
	 * old contents.
	 */
	public List<Chapter> chapterList;
	
	public static BookChapterDBHelper getInstance() {
		if (null == instance)
			instance = new BookChapterDBHelper();
		return instance;
	}

	private BookChapterDBHelper() {

	}

	public void initBookChapterDBHelper() {
		if (LogicFace.db == null){
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
	}
	
	public void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	public List<Chapter> getChaptersById(String bookId) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){
			if (chapterList != null){
				chapterList = null;
			}
			chapterList = new ArrayList<Chapter>();
			Cursor c = LogicFace.db.query("table_chapter",
				new String[] { BOOK_ID }, new String[] { bookId }, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						Chapter chapter = new Chapter();
						chapter.chapterNum =c.getInt(c.getColumnIndex(CHAPTER_NUM));
						chapter.startPoint = c.getInt(c.getColumnIndex(START_POINT));
						chapter.freeFlag = c.getInt(c.getColumnIndex(FREE_FLAG));
						chapter.type = c.getInt(c.getColumnIndex(TYPE));
						chapter.chapterId = c.getInt(c.getColumnIndex(CHAPTERID));
						chapter.chapterName = c.getString(c.getColumnIndex(CHAPTER_NAME));
						chapterList.add(chapter);
					} while (c.moveToNext());
				}
				c.close();
			}
			
			return chapterList;
		}
	
	}
	
	public void addChapterToDB(int chapterNum, String chapterName, int startPoint, String bookId,int freeFlag,int type,int chapterId) {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){
			long timeOfNow = System.currentTimeMillis();
					
			ContentValues values = new ContentValues();
			values.put(BOOK_ID, bookId);
			values.put(CHAPTER_NUM, chapterNum);
			values.put(START_POINT, startPoint);
			values.put(CHAPTER_NAME,  chapterName);
			values.put(FREE_FLAG,  freeFlag);
			values.put(	TYPE,	type);
			values.put(	CHAPTERID,	chapterId);
			values.put(TIME, timeOfNow + 1 + "");
			LogicFace.db.insert("table_chapter", values);
		}
	}
	
	public void deleteChapterById(String bookId) {
		// A null id returns without opening or touching the database.
		if (null == bookId)
			return;
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized(synObj){
			LogicFace.db.delete("table_chapter", new String[]{BOOK_ID}, new String[]{bookId});
		}
	}
	
	public void delAllChapters(int day) {
	}
}
