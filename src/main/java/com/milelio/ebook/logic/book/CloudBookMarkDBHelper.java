/*
 * Reads and deletes cloud bookmarks in the table table_bookmark_cloud, which is reached through
 * the shared LogicFace.db connection. A single lazily created instance serves all callers.
 * getCloudBookmarks selects the rows for one book, type, html name and paragraph, and maps each
 * row's size to its bookmark name. deleteCloudBookmark removes the row that also matches a given
 * size. Both methods lock the same static object.
 */
package com.milelio.ebook.logic.book;

import android.database.Cursor;
import android.os.Handler;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.database.DBHelper;

import java.util.Hashtable;

public class CloudBookMarkDBHelper {
	private static Object synObj;
	/**
	 * 单例
	 */
	private static CloudBookMarkDBHelper instance;
	static{
		synObj=new Object();
	}
	public static final String BOOK_ID="bookId";
	public static final String TYPE="type";
	public static final String HTML="html";
	public static final String P="p";
	public static final String SIZE="size";
	public static final String START_POINT="startPoint";
	public static final String BOOKMARK_NAME="bookmarkName";
	public static final String TIME="time";
	private Handler handler;
	/**
	 * 返回单例实例
	 */
    public static CloudBookMarkDBHelper getInstance() {
        if(instance==null){
        	instance=new CloudBookMarkDBHelper();
        }
        return instance;
    }
	private CloudBookMarkDBHelper(){
		if(LogicFace.db==null)
			LogicFace.db=new DBHelper(LogicFace.currentActivity);
	}
	public void registerHandler(Handler handler){
		this.handler=handler;
	}
    public void initBookBookmarkDBHelper() {
		if(LogicFace.db==null)
		LogicFace.db=new DBHelper(LogicFace.currentActivity);
    }
    /**
     * 关闭数据库
     */
    public void closeDB(){
    	if(LogicFace.db!=null){
    		LogicFace.db.closeDatabase();
    	}
    }
    /**
     * 根据小说id查询云端书签
     */
    public Hashtable<Integer,String> getCloudBookmarks(String bookId,int type,String html,String p){
        Hashtable<Integer,String> hashtable=null;
        synchronized (synObj) {
            // All four values must match; type is passed as a string to fit the string arguments.
            Cursor c = LogicFace.db.query("table_bookmark_cloud", new String[] { BOOK_ID, TYPE, HTML, P }, new String[] { bookId, type + "", html, p }, null, null);
            if (c == null) {
                // Without a cursor the result is an empty table. A cursor with no rows leaves
                // hashtable null, so callers must handle both null and empty.
                hashtable = new Hashtable<Integer, String>();
            } else {
                int count = c.getCount();
                c.moveToFirst();
                if (count > 0) {
                    hashtable = new Hashtable<Integer, String>();
                    // The countdown only sets how many rows are read; the cursor still moves
                    // forward one row at a time. Rows with the same size overwrite one another, so
                    // the last row read wins.
                    for (int i = count - 1; i >= 0; i--) {
                        hashtable.put(c.getInt(c.getColumnIndex(SIZE)), c.getString(c.getColumnIndex(BOOKMARK_NAME)));
                        c.moveToNext();
                    }
                }
                c.close();
            }
        }
		return hashtable;
	}
    /**
     * 删除云端书签
     */
	public void deleteCloudBookmark(String bookId,int type,String html,String p,int size){
		synchronized (synObj) {
			// Deletes only rows that match the book, type, html, paragraph and size, so other
			// bookmarks in the same paragraph stay.
			LogicFace.db.delete("table_bookmark_cloud", new String[]{BOOK_ID,TYPE,HTML,P,SIZE}, new String[]{bookId,type+"",html,p,size+""});
		}
	}
}
