/*
 * Reads and writes bookshelf rows in table_bookshelf through the shared LogicFace.db, which is
 * created from currentActivity on first use. Every operation locks one static object, so calls
 * from different threads into this helper run one at a time. getAllBooks turns rows into
 * MyBookNode objects, maps interrupted states to stopped ones and recomputes download progress
 * from the file on disk. addToDB, updateToDB and removeBookFromDB identify rows by bookId, and
 * values() is the shared column mapping for insert and update.
 */
package com.milelio.ebook.logic.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.service.database.DBHelper;
import com.milelio.ebook.service.database.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架（云书架）书籍表 table_bookshelf。列名沿用 UploadDBHelper 的写法。
 */
public class BookShelfDBHelper {
	public static final String TABLE = "table_bookshelf";

	public static final String BOOK_ID = "bookId";
	public static final String FREE = "free";
	public static final String CAT_ID = "catId";
	public static final String BOOK_NAME = "bookName";
	public static final String AUTHOR_NAME = "authorName";
	public static final String BOOK_COVER = "book_cover";
	public static final String COVERPATH = "coverPath";
	public static final String INSTALLPATH = "installPath";
	public static final String CURRENTPAGESTART = "currentPageStart";
	public static final String PAGELEN = "pageLen";
	public static final String ISNEWBOOK = "isNewBook";
	public static final String READCOMPLETE = "readComplete";
	public static final String ENCODETYPE = "encodeType";
	public static final String DOWNLOAD_URL = "downloadUrl";
	public static final String BOOK_SIZE = "bookSize";
	public static final String SAVE_PATH = "savePath";
	public static final String GETBOOK_SIZE = "getBookSize";
	public static final String STATUS = "status";
	public static final String TIME_STATUS = "timeStatus";
	public static final String FILE_NAME = "file_name";
	public static final String TYPE = "type";

	/**
	 * Static, so every instance of this helper shares one lock.
	 */
	private static Object synObj = new Object();

	/**
	 * When the database has not been opened yet, LogicFace.currentActivity must already be set,
	 * because it becomes the database context.
	 */
	public void initBookShelfDBHelper() {
		if (LogicFace.db == null)
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
	}

	/**
	 * 书架上所有书，最新的在前。未完成的状态换成对应的停止状态，已下载大小取自文件。
	 */
	public List<MyBookNode> getAllBooks() {
		initBookShelfDBHelper();
		List<MyBookNode> books = new ArrayList<MyBookNode>();
		synchronized (synObj) {
			Cursor cr = LogicFace.db.query(TABLE, null, null, null, TIME_STATUS + " desc");
			// A null cursor yields an empty list.
			if (cr == null)
				return books;
			// The do-while reads a row before its first check, so it may only run after
			// moveToFirst on a non-empty cursor.
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				do {
					MyBookNode mb = new MyBookNode();
					mb.bookId = cr.getString(cr.getColumnIndex(BOOK_ID));
					mb.free = cr.getInt(cr.getColumnIndex(FREE));
					mb.catid = text(cr, CAT_ID);
					mb.bookName = text(cr, BOOK_NAME);
					mb.authorName = text(cr, AUTHOR_NAME);
					mb.book_cover = cr.getString(cr.getColumnIndex(BOOK_COVER));
					mb.coverPath = text(cr, COVERPATH);
					mb.installPath = text(cr, INSTALLPATH);
					mb.currentPageStart = cr.getInt(cr.getColumnIndex(CURRENTPAGESTART));
					mb.pageLen = cr.getInt(cr.getColumnIndex(PAGELEN));
					mb.isNewBook = cr.getInt(cr.getColumnIndex(ISNEWBOOK));
					mb.readComplete = cr.getInt(cr.getColumnIndex(READCOMPLETE));
					mb.encodeType = cr.getString(cr.getColumnIndex(ENCODETYPE));
					mb.url = cr.getString(cr.getColumnIndex(DOWNLOAD_URL));
					mb.fileSize = cr.getLong(cr.getColumnIndex(BOOK_SIZE));
					mb.savePath = text(cr, SAVE_PATH);
					mb.status = cr.getInt(cr.getColumnIndex(STATUS));
					mb.timeStatus = cr.getLong(cr.getColumnIndex(TIME_STATUS));
					mb.fileName = text(cr, FILE_NAME);
					mb.type = cr.getInt(cr.getColumnIndex(TYPE));
					// Rows without a stored encoding are read as UTF-8.
					if (mb.encodeType == null)
						mb.encodeType = "UTF-8";

					// 上次退出时未完成的任务：下载中断的可继续（暂停），其余按失败处理
					switch (mb.status) {
					// The state is changed only in memory; the row keeps its stored status until
					// the node is written back with updateToDB.
					case MyBookNode.STATUS_DOWNLOAD_WAITING:
					case MyBookNode.STATUS_DOWNLOADING:
					case MyBookNode.STATUS_PAUSEING:
						mb.status = MyBookNode.STATUS_PAUSE;
						break;
					case MyBookNode.STATUS_DOWNLOAD_FINISH:
					case MyBookNode.STATUS_UNKNOWN:
						mb.status = MyBookNode.STATUS_DOWNLOAD_FAILED;
						break;
					case MyBookNode.STATUS_INSTALLING:
					case MyBookNode.STATUS_INSTALL_SUCCESS:
						mb.status = MyBookNode.STATUS_INSTALL_FAIL;
						break;
					case MyBookNode.STATUS_PARSING:
						mb.status = MyBookNode.STATUS_PARSE_FAILED;
						break;
					default:
						break;
					}

					// Downloaded size is measured from the file at savePath instead of being read
					// from the GETBOOK_SIZE column.
					long fileLength = FileHelper.getLocalFileSize(mb.savePath);
					mb.getfileSize = fileLength;
					// 100 percent only when the file is non-empty and exactly the expected size.
					if (fileLength != 0 && fileLength == mb.fileSize) {
						mb.downloadPercent = 100;
					} else {
						// The +1 keeps the divisor non-zero when fileSize is 0. With 500 of 1000
						// bytes: 500*100/1001 = 49, so a partial file never rounds up to 100.
						mb.downloadPercent = (int) (fileLength * 100 / (mb.fileSize + 1));
					}
					books.add(mb);
				} while (cr.moveToNext());
			}
			cr.close();
		}
		return books;
	}

	public void addToDB(MyBookNode node) {
		initBookShelfDBHelper();
		synchronized (synObj) {
			ContentValues values = values(node);
			// bookId is added only on insert; values() leaves it out, so an update never changes a
			// row's key.
			values.put(BOOK_ID, node.bookId);
			LogicFace.db.insert(TABLE, values);
		}
	}

	public void updateToDB(MyBookNode node) {
		initBookShelfDBHelper();
		synchronized (synObj) {
			// Updates every row whose bookId equals node.bookId.
			LogicFace.db.update(TABLE, values(node), new String[] { BOOK_ID },
					new String[] { node.bookId });
		}
	}

	public void removeBookFromDB(String bookId) {
		initBookShelfDBHelper();
		synchronized (synObj) {
			LogicFace.db.delete(TABLE, new String[] { BOOK_ID }, new String[] { bookId });
		}
	}

	/**
	 * Single mapping from node fields to columns, shared by insert and update; it covers every
	 * column except BOOK_ID.
	 */
	private ContentValues values(MyBookNode node) {
		ContentValues values = new ContentValues();
		values.put(FREE, node.free);
		values.put(CAT_ID, node.catid);
		values.put(BOOK_NAME, node.bookName);
		values.put(AUTHOR_NAME, node.authorName);
		values.put(BOOK_COVER, node.book_cover);
		values.put(COVERPATH, node.coverPath);
		values.put(INSTALLPATH, node.installPath);
		values.put(CURRENTPAGESTART, node.currentPageStart);
		values.put(PAGELEN, node.pageLen);
		values.put(ISNEWBOOK, node.isNewBook);
		values.put(READCOMPLETE, node.readComplete);
		values.put(ENCODETYPE, node.encodeType);
		values.put(DOWNLOAD_URL, node.url);
		values.put(BOOK_SIZE, node.fileSize);
		values.put(SAVE_PATH, node.savePath);
		values.put(GETBOOK_SIZE, node.getfileSize);
		values.put(STATUS, node.status);
		values.put(TIME_STATUS, node.timeStatus);
		values.put(FILE_NAME, node.fileName);
		values.put(TYPE, node.type);
		return values;
	}

	/**
	 * 文本列，NULL 读作 ""（书名、作者等会被直接比较）
	 */
	private String text(Cursor cr, String column) {
		// Used for the text fields that can be NULL in a row.
		String s = cr.getString(cr.getColumnIndex(column));
		return s == null ? "" : s;
	}
}
