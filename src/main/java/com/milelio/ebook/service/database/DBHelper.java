/*
 * Gives every caller access to one shared SQLite file through static state. The first DBHelper
 * built creates the single OpenHelper, and later instances reuse it. Every operation takes the
 * static lock and then asks the helper for a writable database, which is opened on first use or
 * again after closeDatabase(). Filters are built by where() from column names, and the values are
 * bound as arguments, so whereVals must line up one-to-one with whereCols. OpenHelper.onCreate
 * builds the schema and one default settings row when the file is first created.
 */
package com.milelio.ebook.service.database;

import java.util.Vector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作：所有表共用一个数据库，各 *DBHelper 通过 LogicFace.db 调用；
 * 条件列以 "列=? AND 列=?" 拼接，取值一律作为参数传入。
 * 所有实例共用同一个连接与同一把锁，closeDatabase() 之后下次调用会自动重新打开。
 */
public class DBHelper {
	private static final String DB_NAME = "ebook.db";
	/**
	 * onCreate runs only when the file does not exist yet. Raising this value sends existing
	 * databases through onUpgrade instead, so tables added to onCreate reach only new installs.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * The lock is static, like openHelper, so calls from different DBHelper instances are
	 * serialized against each other and not only within one instance.
	 */
	private static final Object lock = new Object();
	private static OpenHelper openHelper;

	public DBHelper(Context context) {
		synchronized (lock) {
			if (openHelper == null) {
				// The application context is kept instead of the caller's context, so the static
				// helper does not hold on to an Activity. Contexts passed to later constructors
				// are ignored.
				openHelper = new OpenHelper(context.getApplicationContext());
			}
		}
	}

	/**
	 * 查询；whereCols 为 null 时返回全部行
	 */
	public Cursor query(String table, String[] whereCols, String[] whereVals, String groupBy, String orderBy) {
		synchronized (lock) {
			// A null column list selects all columns. A null where from where() selects the whole
			// table, and whereVals are bound in the same order as whereCols.
			Cursor c = openHelper.getWritableDatabase().query(table, null, where(whereCols), whereVals,
					groupBy, null, orderBy);
			// 先把结果读入窗口，数据库随后被关闭时游标仍可读
			c.getCount();
			return c;
		}
	}

	public void insert(String table, ContentValues values) {
		synchronized (lock) {
			openHelper.getWritableDatabase().insert(table, null, values);
		}
	}

	/**
	 * 批量插入（一个事务）
	 */
	public void insertByBatch(String table, Vector<ContentValues> values) {
		synchronized (lock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			// If any element throws, setTransactionSuccessful is skipped, and endTransaction in
			// the finally block rolls back every row in the batch.
			db.beginTransaction();
			try {
				for (ContentValues value : values) {
					db.insert(table, null, value);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void update(String table, ContentValues values, String[] whereCols, String[] whereVals) {
		synchronized (lock) {
			openHelper.getWritableDatabase().update(table, values, where(whereCols), whereVals);
		}
	}

	/**
	 * 批量更新（一个事务）：values.get(i) 更新 whereVals.get(i) 所指的行
	 */
	public void updateByBatch(String table, Vector<ContentValues> values, String[] whereCols, Vector<String[]> whereVals) {
		synchronized (lock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			// The clause is built once and reused for every row. whereVals must have at least
			// values.size() entries, each as long as whereCols. For example, whereCols {"bookId"}
			// with three value sets needs three one-element arrays; a shorter vector throws
			// partway through, and the whole batch is rolled back.
			String where = where(whereCols);
			db.beginTransaction();
			try {
				for (int i = 0; i < values.size(); i++) {
					db.update(table, values.get(i), where, whereVals.get(i));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 删除；whereCols 为 null 时删除全部行
	 */
	public void delete(String table, String[] whereCols, String[] whereVals) {
		synchronized (lock) {
			// With whereCols null or empty, where() returns null and every row of the table is
			// deleted.
			openHelper.getWritableDatabase().delete(table, where(whereCols), whereVals);
		}
	}

	/**
	 * 关闭数据库，下次操作时重新打开
	 */
	public void closeDatabase() {
		synchronized (lock) {
			// Any getWritableDatabase call after this reopens the file. Cursors returned earlier
			// can still be read only for rows already loaded by getCount() in query.
			openHelper.close();
		}
	}

	/**
	 * Builds a clause of placeholders only. For example, {"user_id", "book_id"} becomes "user_id=?
	 * AND book_id=?". Column names go into the SQL text as given, so they must be real column
	 * names, while the values always travel as bound arguments.
	 */
	private static String where(String[] whereCols) {
		if (whereCols == null || whereCols.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < whereCols.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(whereCols[i]).append("=?");
		}
		return sb.toString();
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE table_imgstamp (start_time TEXT)");
			db.execSQL("CREATE TABLE table_adreport (user_id TEXT, ads_id TEXT, ip TEXT, ts TEXT, type INTEGER)");
			db.execSQL("CREATE TABLE table_readreport (user_id TEXT, book_id TEXT, start TEXT, end TEXT, secs TEXT, ip TEXT)");
			db.execSQL("CREATE TABLE table_announce (id TEXT, title TEXT, msg TEXT, effective_date TEXT, expire_date TEXT, sync_date TEXT)");
			// Because of ON CONFLICT REPLACE, inserting a row with an existing (user_id, book_id)
			// pair replaces the old row, so insert acts as an upsert for this table.
			db.execSQL("CREATE TABLE table_product (user_id TEXT, book_id TEXT, name TEXT, author TEXT, cover TEXT,"
					+ " buy_date TEXT, category TEXT, display TEXT, sync_date TEXT, free INTEGER,"
					+ " UNIQUE (user_id, book_id) ON CONFLICT REPLACE)");
			db.execSQL("CREATE TABLE table_setting (key TEXT, typeface INTEGER, fontsize INTEGER, fontChangeSize INTEGER,"
					+ " showMode INTEGER, showType INTEGER, orderType INTEGER, mode INTEGER, bg INTEGER, textcolor INTEGER,"
					+ " readMode INTEGER, firstBookId INTEGER, currentPageStart INTEGER, brightness INTEGER,"
					+ " brightnessOfLight INTEGER, brightnessOfNight INTEGER)");
			db.execSQL("CREATE TABLE table_shopsetting (needjump INTEGER, readtip INTEGER)");
			db.execSQL("CREATE TABLE table_chapter (bookId TEXT, chapterNum INTEGER, startPoint INTEGER, chapterName TEXT,"
					+ " time TEXT, freeFlag INTEGER, type INTEGER, chapterId INTEGER)");
			db.execSQL("CREATE TABLE table_bookmark (bookId TEXT, startPoint INTEGER, bookmarkName TEXT, time TEXT)");
			db.execSQL("CREATE TABLE table_bookmark_cloud (bookId TEXT, type INTEGER, html TEXT, p TEXT, size INTEGER,"
					+ " startPoint INTEGER, bookmarkName TEXT, time TEXT)");
			db.execSQL("CREATE TABLE table_bookselect (bookId TEXT, startP TEXT, endP TEXT, startSize TEXT, endSize TEXT,"
					+ " startPosition TEXT, endPosition TEXT, type INTEGER, comment TEXT, content TEXT, time TEXT)");
			db.execSQL("CREATE TABLE table_triedbook (bookId TEXT, downloadUrl TEXT, bookName TEXT, bookSize INTEGER,"
					+ " savePath TEXT, installPath TEXT, coverPath TEXT, pageLen INTEGER, getBookSize INTEGER,"
					+ " currentPageStart INTEGER, status INTEGER, catId TEXT)");
			// type is NOT NULL DEFAULT 0, so rows inserted without a type get 0.
			db.execSQL("CREATE TABLE table_upload (user_id TEXT, bookId TEXT, free INTEGER, catId TEXT, bookName TEXT,"
					+ " authorName TEXT, coverPath TEXT, installPath TEXT, currentPageStart INTEGER, pageLen INTEGER,"
					+ " isNewBook INTEGER, encodeType TEXT, downloadUrl TEXT, bookSize INTEGER, savePath TEXT,"
					+ " getBookSize INTEGER, status INTEGER, timeStatus INTEGER, file_name TEXT, transaction_id TEXT,"
					+ " upload_status INTEGER, update_time INTEGER, md5 TEXT, type INTEGER NOT NULL DEFAULT 0,"
					+ " fragment_count INTEGER, fragments TEXT)");
			db.execSQL("CREATE TABLE table_fav (user_id TEXT, book_id TEXT, name TEXT, author TEXT, cover TEXT,"
					+ " price TEXT, memo TEXT, collect_date TEXT)");
			db.execSQL("CREATE TABLE table_date (user_id TEXT, collect_date TEXT)");
			// The columns are from_where plus the union of every key that
			// ThirdPartyInfo.getJsonObject can write, so a profile's JSON keys map directly onto
			// column names.
			db.execSQL("CREATE TABLE table_thiparty (from_where INTEGER, user_id TEXT, screen_name TEXT, location TEXT,"
					+ " gender TEXT, nick TEXT, birth_year TEXT, birth_month TEXT, birth_day TEXT, country_code TEXT,"
					+ " province_code TEXT, city_code TEXT, sex TEXT, name TEXT, birthday TEXT, country TEXT,"
					+ " province TEXT, city TEXT, hometown TEXT)");
			// 书架（云书架）表，供 BookShelfDBHelper 使用；列名沿用 table_upload 的写法
			db.execSQL("CREATE TABLE table_bookshelf (bookId TEXT, user_id TEXT, downloadUrl TEXT, bookName TEXT,"
					+ " authorName TEXT, bookSize INTEGER, savePath TEXT, installPath TEXT, coverPath TEXT,"
					+ " book_cover TEXT, pageLen INTEGER, getBookSize INTEGER, currentPageStart INTEGER,"
					+ " status INTEGER, catId TEXT, encodeType TEXT, isNewBook INTEGER, readComplete INTEGER,"
					+ " free INTEGER, type INTEGER, timeStatus INTEGER, file_name TEXT, isDefaultBook INTEGER)");

			// 阅读设置只按 key='ebook' 更新，建表时插入该行
			ContentValues setting = new ContentValues();
			setting.put("key", "ebook");
			setting.put("typeface", 0);
			setting.put("fontsize", 24);
			setting.put("fontChangeSize", 0);
			setting.put("showMode", 0);
			setting.put("showType", 0);
			setting.put("orderType", 0);
			setting.put("mode", 0);
			setting.put("bg", 1);
			setting.put("textcolor", 0);
			setting.put("readMode", 0);
			setting.put("firstBookId", 0);
			setting.put("currentPageStart", 0);
			setting.put("brightness", 150);
			setting.put("brightnessOfLight", 150);
			setting.put("brightnessOfNight", 60);
			// This insert runs only when the file is created, so changing these defaults has no
			// effect on databases that already exist.
			db.insert("table_setting", null, setting);
		}

		/**
		 * Never called while DB_VERSION stays 1, because every database has been created at
		 * version 1.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
