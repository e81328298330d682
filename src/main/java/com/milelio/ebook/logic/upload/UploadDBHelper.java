/*
 * Stores book tasks as rows of table_upload and maps them to and from MyBookNode, using the shared
 * LogicFace.db handle that each method creates on demand. Reads copy cursor columns into new
 * nodes; getAllTaskByUserId also rebuilds the fragment list from its "start,end;" text, turns
 * in-progress statuses into stopped or failed ones and recomputes download progress from the file
 * on disk. Writes build ContentValues from a node's fields and insert, update or delete rows
 * matched by bookId, with the full update also matching taskType. All database calls run under one
 * static lock; the two reads close the handle when they got a cursor, removeAllFromDB closes it
 * too, and the other writes leave it open.
 */
package com.milelio.ebook.logic.upload;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.UploadFragment;
import com.milelio.ebook.service.database.DBHelper;
import com.milelio.ebook.service.database.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadDBHelper {
    /**
     * Column names of table_upload; INSTALLPATH and INSTALL_PATH name the same column, as do
     * COVERPATH and BOOKCOVER_PATH, and CAT_ID and CATID.
     */
    public static final String BOOK_ID = "bookId";
    public static final String USER_ID = "user_id";
    public static final String FREE = "free";
    public static final String CAT_ID = "catId";
    public static final String BOOK_NAME = "bookName";
    public static final String AUTHOR_NAME = "authorName";
    public static final String COVERPATH = "coverPath";
    public static final String INSTALLPATH = "installPath";
    public static final String INSTALL_PATH = "installPath";
    public static final String CURRENTPAGESTART = "currentPageStart";
    public static final String PAGELEN = "pageLen";
    public static final String ISNEWBOOK = "isNewBook";
    public static final String ENCODETYPE = "encodeType";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String BOOK_SIZE = "bookSize";
    public static final String SAVE_PATH = "savePath";
    public static final String GETBOOK_SIZE = "getBookSize";
    public static final String STATUS = "status";
    public static final String TIME_STATUS = "timeStatus";
    public static final String FILE_NAME = "file_name";
    public static final String TRANSACTION_ID = "transaction_id";
    public static final String UPLOAD_STATUS = "upload_status";
    public static final String UP_TIME = "update_time";
    public static final String MD5 = "md5";
    public static final String TYPE = "type";
    public static final String FRAG_COUNT = "fragment_count";
    public static final String FRAGMENTS = "fragments";
    public static final String BOOKCOVER_PATH = "coverPath";
    public static final String CATID = "catId";
    /**
     * Static lock shared by every UploadDBHelper, so reads and writes of table_upload from
     * different instances do not interleave.
     */
    private static Object synObj = new Object();

    /**
     * Returns one node per row, newest timeStatus first as the "timeStatus desc" ordering asks,
     * with only bookId filled in; the list is empty, never null, when there are no rows.
     */
    public List<MyBookNode> getAllTask() {
        if (LogicFace.db == null) {
            LogicFace.db = new DBHelper(LogicFace.currentActivity);
        }
        synchronized (synObj) {
            List<MyBookNode> localItemList = new ArrayList<MyBookNode>();
            Cursor cr = LogicFace.db.query("table_upload", null, null, null, "timeStatus desc");//获取游标
            if (cr != null) {

                if (cr.getCount() > 0) {

                    cr.moveToFirst();
                    MyBookNode mb;
                    // do/while after moveToFirst reads the first row before moveToNext is tried;
                    // the count check above keeps this loop from running on an empty cursor.
                    do {
                        mb = new MyBookNode();
                        mb.bookId = cr.getString(cr.getColumnIndex(BOOK_ID));
                        localItemList.add(mb);
                    } while (cr.moveToNext());
                }
                cr.close();
                if (LogicFace.db != null) {
                    LogicFace.db.closeDatabase();
                }
            }
            return localItemList;
        }
    }

    /**
     * Reads every row without filtering on user_id, copies all columns into full nodes, then
     * normalizes status, fragments and progress for each one.
     */
    public List<MyBookNode> getAllTaskByUserId() {
        if (LogicFace.db == null) {
            LogicFace.db = new DBHelper(LogicFace.currentActivity);
        }
        synchronized (synObj) {
            List<MyBookNode> localItemList = new ArrayList<MyBookNode>();
            Cursor cr = LogicFace.db.query("table_upload", null, null, null, "timeStatus desc");//获取游标
            if (cr != null) {

                if (cr.getCount() > 0) {

                    cr.moveToFirst();
                    MyBookNode mb;
                    do {
                        mb = new MyBookNode();
                        mb.bookId = cr.getString(cr.getColumnIndex(BOOK_ID));
                        mb.user_id = cr.getString(cr.getColumnIndex(USER_ID));
                        mb.free = cr.getInt(cr.getColumnIndex(FREE));
                        mb.catid = cr.getString(cr.getColumnIndex(CAT_ID));
                        mb.bookName = cr.getString(cr.getColumnIndex(BOOK_NAME));
                        mb.authorName = cr.getString(cr.getColumnIndex(AUTHOR_NAME));
                        mb.coverPath = cr.getString(cr.getColumnIndex(COVERPATH));
                        mb.installPath = cr.getString(cr.getColumnIndex(INSTALLPATH));
                        mb.currentPageStart = cr.getInt(cr.getColumnIndex(CURRENTPAGESTART));
                        mb.pageLen = cr.getInt(cr.getColumnIndex(PAGELEN));
                        mb.isNewBook = cr.getInt(cr.getColumnIndex(ISNEWBOOK));
                        mb.encodeType = cr.getString(cr.getColumnIndex(ENCODETYPE));
                        mb.url = cr.getString(cr.getColumnIndex(DOWNLOAD_URL));
                        mb.fileSize = cr.getLong(cr.getColumnIndex(BOOK_SIZE));
                        mb.savePath = cr.getString(cr.getColumnIndex(SAVE_PATH));
                        mb.getfileSize = cr.getLong(cr.getColumnIndex(GETBOOK_SIZE));
                        mb.status = cr.getInt(cr.getColumnIndex(STATUS));
                        mb.timeStatus = cr.getLong(cr.getColumnIndex(TIME_STATUS));
                        mb.fileName = cr.getString(cr.getColumnIndex(FILE_NAME));
                        mb.transaction_id = cr.getString(cr.getColumnIndex(TRANSACTION_ID));
                        // needInitUpload is true exactly when the stored transaction_id is null.
                        mb.needInitUpload = (mb.transaction_id == null);
                        mb.update_time = cr.getLong(cr.getColumnIndex(UP_TIME));
                        mb.upload_status = cr.getInt(cr.getColumnIndex(UPLOAD_STATUS));
                        mb.md5 = cr.getString(cr.getColumnIndex(MD5));
                        // TYPE is read as text and parsed, so a null or non-numeric value throws
                        // NumberFormatException and ends the whole read.
                        mb.taskType = Integer.parseInt(cr.getString(cr.getColumnIndex(TYPE)));
                        mb.fragments_str = cr.getString(cr.getColumnIndex(FRAGMENTS));
                        String[] data;
                        // Fragments are stored as "start,end" pairs joined by ";", e.g.
                        // "0,100;100,250" gives two fragments with leng "100" and "150"; a null or
                        // empty string leaves the node's fragment list untouched.
                        if (mb.fragments_str != null && !mb.fragments_str.equals("")) {
                            data = mb.fragments_str.split(";");
                            int len = data.length;
                            // Cleared first so the list holds only the pairs parsed from this row.
                            mb.fragments.clear();
                            for (int i = 0; i < len; i++) {
                                UploadFragment uf = new UploadFragment();
                                // Each pair must contain a comma and numeric ends, otherwise
                                // substring or parseInt throws.
                                uf.start = data[i].substring(0, data[i].indexOf(","));
                                uf.end = data[i].substring(data[i].indexOf(",") + 1, data[i].length());
                                int leng = Integer.parseInt(uf.end) - Integer.parseInt(uf.start);
                                uf.leng = "" + leng;
                                mb.fragments.add(uf);
                            }
                        }
                        //将未完成的任务状态重置为对应的停止状态
                        if (mb.status != MyBookNode.STATUS_PAUSE) {
                            if (mb.status <= 3) {
                                mb.status = MyBookNode.STATUS_DOWNLOAD_FAILED;
                            } else if (mb.status > 3 && mb.status <= 7) {
                                mb.status = MyBookNode.STATUS_INSTALL_FAIL;
                            } else if (mb.status == MyBookNode.STATUS_PAUSEING) {
                                mb.status = MyBookNode.STATUS_PAUSE;
                            } else if (mb.status > 8 && mb.status < 18) {
                                mb.status = MyBookNode.STATUS_PARSE_FAILED;
                            }
                        }

                        // getfileSize is replaced by the size actually found at savePath, not the
                        // stored column value.
                        long fileLength = FileHelper.getLocalFileSize(mb.savePath);
                        mb.getfileSize = fileLength;
                        // Counts as complete only when the file is non-empty, exactly the expected
                        // size, and the status is not download failed.
                        if (fileLength != 0 && fileLength == mb.fileSize && mb.status != MyBookNode.STATUS_DOWNLOAD_FAILED) {
                            mb.downloadPercent = 100;
                        } else {
                            // The +1 keeps a zero fileSize from dividing by zero and keeps the
                            // result under 100; e.g. 500 of 1000 bytes gives 50000 / 1001 = 49,
                            // and a full 1000-byte file of a failed download gives 99.
                            mb.downloadPercent = (int) (fileLength * 100 / (mb.fileSize + 1));
                        }
                        localItemList.add(mb);

                    } while (cr.moveToNext());


                }
                cr.close();
                if (LogicFace.db != null) {
                    LogicFace.db.closeDatabase();
                }
            }


            return localItemList;
        }
    }

    /**
     * Deletes every row with this bookId, whatever its type, and leaves the handle open;
     * checkLocalFile closes it after its loop.
     */
    public void removeTaskFromDB(MyBookNode uitem) {
        if (LogicFace.db == null) {
            LogicFace.db = new DBHelper(LogicFace.currentActivity);
        }
        synchronized (synObj) {
            LogicFace.db.delete("table_upload", new String[]{BOOK_ID}, new String[]{uitem.bookId});
        }
    }

    /**
     * Empties table_upload, then closes the shared handle after the lock is released.
     */
    public void removeAllFromDB() {
        if (LogicFace.db == null) {
            LogicFace.db = new DBHelper(LogicFace.currentActivity);
        }
        synchronized (synObj) {
            LogicFace.db.delete("table_upload", null, null);
        }
        if (LogicFace.db != null) {
            LogicFace.db.closeDatabase();
        }
    }

    /**
     * A null item is ignored. When can is false the row gets the fixed user id "00000000" instead
     * of FusionCode.use_id.
     */
    public void addToDB(MyBookNode item, boolean can) {
        if (item != null) {
            if (LogicFace.db == null) {
                LogicFace.db = new DBHelper(LogicFace.currentActivity);
            }
            synchronized (synObj) {
                ContentValues values = new ContentValues();


                if (can) {
                    values.put(USER_ID, FusionCode.use_id);
                } else {
                    values.put(USER_ID, "00000000");
                }
                values.put(BOOK_ID, item.bookId);
                values.put(FREE, item.free);
                values.put(CAT_ID, item.catid);
                values.put(BOOK_NAME, item.bookName);
                values.put(AUTHOR_NAME, item.authorName);
                values.put(COVERPATH, item.coverPath);
                values.put(INSTALLPATH, item.installPath);
                values.put(CURRENTPAGESTART, item.currentPageStart);
                values.put(PAGELEN, item.pageLen);
                values.put(ISNEWBOOK, item.isNewBook);
                values.put(ENCODETYPE, item.encodeType);
                values.put(DOWNLOAD_URL, item.url);
                values.put(BOOK_SIZE, item.fileSize);
                values.put(SAVE_PATH, item.savePath);
                values.put(GETBOOK_SIZE, item.getfileSize);
                values.put(STATUS, item.status);
                values.put(TIME_STATUS, item.timeStatus);
                values.put(FILE_NAME, item.fileName);
                values.put(TRANSACTION_ID, item.transaction_id);
                values.put(UPLOAD_STATUS, item.upload_status);
                values.put(UP_TIME, item.update_time);
                values.put(MD5, item.md5);
                values.put(TYPE, item.taskType);
                // The count comes from the fragments list while the stored text is fragments_str;
                // each is written as the node holds it.
                values.put(FRAG_COUNT, item.fragments.size());
                values.put(FRAGMENTS, item.fragments_str);
                LogicFace.db.insert("table_upload", values);
            }
        }
    }

    /**
     * Rewrites every column except bookId on rows matching both bookId and taskType, so a row for
     * the same book with another type is untouched; it writes the node's own user_id, unlike
     * addToDB, and leaves the handle open.
     */
    public void updateTaskToDB(MyBookNode item) {

        if (item != null) {
            if (LogicFace.db == null) {
                LogicFace.db = new DBHelper(LogicFace.currentActivity);
            }
            synchronized (synObj) {
                ContentValues values = new ContentValues();
                values.put(USER_ID, item.user_id);
                values.put(FREE, item.free);
                values.put(CAT_ID, item.catid);
                values.put(BOOK_NAME, item.bookName);
                values.put(AUTHOR_NAME, item.authorName);
                values.put(COVERPATH, item.coverPath);
                values.put(INSTALLPATH, item.installPath);
                values.put(CURRENTPAGESTART, item.currentPageStart);
                values.put(PAGELEN, item.pageLen);
                values.put(ISNEWBOOK, item.isNewBook);
                values.put(ENCODETYPE, item.encodeType);
                values.put(DOWNLOAD_URL, item.url);
                values.put(BOOK_SIZE, item.fileSize);
                values.put(SAVE_PATH, item.savePath);
                values.put(GETBOOK_SIZE, item.getfileSize);
                values.put(STATUS, item.status);
                values.put(TIME_STATUS, item.timeStatus);
                values.put(FILE_NAME, item.fileName);
                values.put(TRANSACTION_ID, item.transaction_id);
                values.put(UPLOAD_STATUS, item.upload_status);
                values.put(UP_TIME, item.update_time);
                values.put(MD5, item.md5);
                values.put(TYPE, item.taskType);
                values.put(FRAG_COUNT, item.fragments.size());
                values.put(FRAGMENTS, item.fragments_str);
                // taskType is turned into text with + "" so it can be passed among the string
                // match values for the TYPE column.
                LogicFace.db.update("table_upload", values, new String[]{BOOK_ID, TYPE}, new String[]{item.bookId, item.taskType + ""});
            }
        }
    }

    /**
     * Rewrites only the fragments text, on every row with this bookId regardless of type; a null
     * fragments string writes nothing.
     */
    public void updateFragmentToDB(String fragments, String book_id) {
        if (fragments != null) {
            if (LogicFace.db == null) {
                LogicFace.db = new DBHelper(LogicFace.currentActivity);
            }
            synchronized (synObj) {
                ContentValues values = new ContentValues();
                values.put(FRAGMENTS, fragments);
                LogicFace.db.update("table_upload", values, new String[]{BOOK_ID}, new String[]{book_id});
            }
        }
    }
}
