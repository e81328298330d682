/*
 * Keeps the reader's text selections for a book in the table table_bookselect, and mirrors them in
 * bookSelectList. getBookSelectById loads the rows of one book into the list. addBookselectToDB
 * merges the new range with every stored range it overlaps, deletes those entries and inserts one
 * combined entry. updateBookSelect rewrites the entry whose time string matches, and the delete
 * methods remove entries. Each change is made to both the list and the database, and the
 * registered handlers are told through messages 200 or 201 and message 0. All access goes through
 * the shared connection LogicFace.db.
 */
package com.milelio.ebook.logic.book;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.service.database.DBHelper;

import java.util.ArrayList;

public class BookSelectDBHelper {
	/**
	 * Static lock shared by all instances; it guards the query, the delete by book id, the insert
	 * and the update on the shared connection.
	 */
	private static Object synObj;
	/**
	 * 单例
	 */
	private static BookSelectDBHelper instance;
	static{
		synObj=new Object();
	}
	public static final String BOOK_ID="bookId";
	public static final String START_P="startP";
	public static final String END_P="endP";
	public static final String START_SIZE="startSize";
	public static final String END_SIZE="endSize";
	public static final String START_POSITION="startPosition";
	public static final String END_POSITION="endPosition";
	public static final String TYPE="type";
	public static final String COMMENT="comment";
	public static final String CONTENT="content";
	public static final String TIME="time";
	/**
	 * The entries of the book loaded most recently; the merge and delete code reads and edits this
	 * list, so it must be loaded before addBookselectToDB is called.
	 */
	public ArrayList<BookSelect> bookSelectList=new ArrayList<BookSelect>();
	private BookSelectDBHelper(){
		// Reuses the connection that other helpers opened, and creates one from the current
		// activity only when none exists yet.
		if(LogicFace.db==null)
		LogicFace.db=new DBHelper(LogicFace.currentActivity);
	}
    public static BookSelectDBHelper getInstance() {
        if(instance==null){
        	instance=new BookSelectDBHelper();
        }
        return instance;
    }
	private Handler handler=null;
	public void registerHandler(Handler handler){
		this.handler=handler;
	}
	private Handler refreshHandler=null;
	/**
	 * 注册刷新handler
	 */
	public void registerRefreshHandler(Handler mHandler){
		this.refreshHandler=mHandler;
	}
	/**
	 * 初始化数据库
	 */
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
     * 根据小说id查询内部书签
     */
    public void getBookSelectById(String bookId){
        synchronized (synObj) {
            // The list is emptied before the query, so it holds only the rows of this bookId, or
            // nothing when the cursor is empty.
            bookSelectList.clear();
            Cursor c = LogicFace.db.query("table_bookselect", new String[] { BOOK_ID },
                    new String[] { bookId }, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        String p1 = c.getString(c.getColumnIndex(START_P));
                        String p2 = c.getString(c.getColumnIndex(END_P));
                        int startSize = c.getInt(c.getColumnIndex(START_SIZE));
                        int endSize = c.getInt(c.getColumnIndex(END_SIZE));
                        int startPosition = c.getInt(c.getColumnIndex(START_POSITION));
                        int endPosition = c.getInt(c.getColumnIndex(END_POSITION));
                        int type = c.getInt(c.getColumnIndex(TYPE));
                        String comment = c.getString(c.getColumnIndex(COMMENT));
                        String content = c.getString(c.getColumnIndex(CONTENT));
                        String time = c.getString(c.getColumnIndex(TIME));
                        bookSelectList.add(new BookSelect(bookId, p1, p2, startSize, endSize, startPosition, endPosition, type,
                                comment, content, time));

                    } while (c.moveToNext());
                }
                c.close();
                // The cursor and the database are closed only when the query returned a cursor.
                closeDB();
            }
        }
	}
    /**
     * 删除指定书签
     */
    public void deleteBookselect(String bookId,BookSelect bookSelect){
    	// Walks the list backwards so that removing index i does not shift the entries still to be
    	// checked. Entries match on book id, type, both paragraph markers and both positions;
    	// content, comment and time are ignored.
    	for(int i=bookSelectList.size()-1;i>=0;i--){
    		BookSelect tempSelect=bookSelectList.get(i);
    		if(bookSelect.bookId.equals(tempSelect.bookId)&&bookSelect.type==tempSelect.type&&bookSelect.startP.equals(tempSelect.startP)&&bookSelect.endP.equals(tempSelect.endP)&&bookSelect.startPosition==tempSelect.startPosition&&bookSelect.endPosition==tempSelect.endPosition){
    			bookSelectList.remove(i);
    		}
    	}
		// Numbers are turned into strings to match the string arguments of the delete. All six
		// values must match, so a row whose positions differ is kept.
		LogicFace.db.delete("table_bookselect", new String[]{BOOK_ID,TYPE,START_P,END_P,START_POSITION,END_POSITION}, new String[]{bookId,bookSelect.type+"",bookSelect.startP,bookSelect.endP,bookSelect.startPosition+"",bookSelect.endPosition+""});
    	if(handler!=null){
    		handler.sendEmptyMessage(201);
    	}
    	if(refreshHandler!=null)
    	refreshHandler.sendEmptyMessage(0);
    }
    /**
     * 按bookid删除所有
     */
	public void deleteBookseletById(String bookId){
		// Clears the whole list before the delete, whichever book the list was loaded for.
		bookSelectList.clear();
		synchronized (synObj) {
			LogicFace.db.delete("table_bookselect", new String[]{BOOK_ID}, new String[]{bookId});
		}
    	if(handler!=null){
    		handler.sendEmptyMessage(200);
    	}
    	if(refreshHandler!=null)
    	refreshHandler.sendEmptyMessage(0);
	}
	/**
	 * 添加选择
	 * @param type
	 * @param startP
	 * @param endP
	 * @param comment
	 * @param content
	 * @param bookId
	 */
	public void addBookselectToDB(int type,String startP,String endP,int startSize,int endSize,String comment,String content,String bookId,int startPosition,int endPosition){
		long time=System.currentTimeMillis();
		// The loop works on a copy because deleteBookselect removes merged entries from
		// bookSelectList while the loop runs.
		ArrayList<BookSelect> tempList=new ArrayList<BookSelect>();
		tempList.addAll(bookSelectList);
		for(int i=tempList.size()-1;i>=0;i--){
			int m=0;
			int flag1=0;
			int flag2=0;
			int flag3=0;
			int flag4=0;
			int flag5=0;
			BookSelect tempBookSelect=tempList.get(i);
			// flag1 means the new start lies strictly inside the stored range. flag2 means the new
			// end does. flag3 and flag4 mean the stored start or end lies strictly inside the new
			// range, and flag5 means both ends are equal. Ranges that only touch, such as 10 to 20
			// and 20 to 30, set no flag and are not merged.
			if(startPosition>tempBookSelect.startPosition&&startPosition<tempBookSelect.endPosition){
				flag1=1;
			}
			if(endPosition>tempBookSelect.startPosition&&endPosition<tempBookSelect.endPosition){
				flag2=1;
			}
			if(tempBookSelect.startPosition>startPosition&&tempBookSelect.startPosition<endPosition){
				flag3=1;
			}
			if(tempBookSelect.endPosition>startPosition&&tempBookSelect.endPosition<endPosition){
				flag4=1;
			}
			if(tempBookSelect.endPosition==endPosition&&tempBookSelect.startPosition==startPosition){
				flag5=1;
			}
			if(flag1==1||flag2==1||flag3==1||flag4==1||flag5==1){
				// The stored text comes first here. The loop finds the longest suffix of it that
				// starts the new text, and only the rest of the new text is appended. For example,
				// with stored "abcde" and new "deXY", the loop tries "abcde", "bcde" and "cde",
				// then stops at "de", giving "abcdeXY".
				if((flag1==1&&flag2==0)||(flag4==1&&flag3==0)){
					String temp1="";
					for(int j=m;j<tempBookSelect.content.length();j++){
						temp1=tempBookSelect.content.substring(j);
						if(content.startsWith(temp1)){
							break;
						}
					}
					content=tempBookSelect.content+content.substring(temp1.length());
				}else if((flag2==1&&flag1==0)||(flag3==1&&flag4==0)){
					String temp1="";
					for(int j=m;j<content.length();j++){
						temp1=content.substring(j);
						if(tempBookSelect.content.startsWith(temp1)){
							break;
						}
					}
					content=content+tempBookSelect.content.substring(temp1.length());
				}else if((flag1==1&&flag2==1)||flag5==1){
					content=tempBookSelect.content;
				}
				// The condition holds whenever any flag is set, so the range always grows to the
				// smaller start and larger end. Each end takes its paragraph marker and size from
				// the range that supplies it. Because the range grows, entries checked later in
				// the loop are compared with the widened range.
				if((flag1==1&&flag2==0)||(flag2==1&&flag1==0)||(flag1==1&&flag2==1)||(flag3==1&&flag4==0)||(flag4==1&&flag3==0)||(flag3==1&&flag4==1)||flag5==1){
					if(startPosition>tempBookSelect.startPosition){
						startPosition=tempBookSelect.startPosition;
						startP=tempBookSelect.startP;
						startSize=tempBookSelect.startSize;
					}
					if(endPosition<tempBookSelect.endPosition){
						endPosition=tempBookSelect.endPosition;
						endP=tempBookSelect.endP;
						endSize=tempBookSelect.endSize;
					}
					// The result has type 1 if either side has it. If only the stored entry has
					// type 1, its comment is taken. If both do, the comments are joined with a
					// newline, new one first. If neither does, the comment is cleared.
					if(type==0&&tempBookSelect.type==1){
						type=1;
						comment=tempBookSelect.comment;
					}else if(type==1&&tempBookSelect.type==0){
						type=1;
					}else if(type==1&&tempBookSelect.type==1){
						type=1;
						comment=comment+"\n"+tempBookSelect.comment;
					}else{
						type=0;
						comment="";
					}
				}
				// Removes the stored entry from the list and the table, and sends message 201 and
				// refresh message 0 once for each merged entry.
				deleteBookselect(bookId, tempBookSelect);
			}
		}
		// The merged entry is stamped with the current milliseconds, and updateBookSelect later
		// uses this time string to find it.
		bookSelectList.add(new BookSelect(bookId, startP, endP,startSize,endSize,startPosition,endPosition, type, comment, content, time+""));
		if(LogicFace.db==null)
			LogicFace.db=new DBHelper(LogicFace.currentActivity);
		synchronized (synObj) {
			ContentValues values=new ContentValues();
			values.put(BOOK_ID, bookId);
			values.put(START_P, startP);
			values.put(END_P, endP);
			values.put(START_SIZE, startSize);
			values.put(END_SIZE, endSize);
			values.put(START_POSITION, startPosition);
			values.put(END_POSITION, endPosition);
			values.put(TYPE, type);
			values.put(COMMENT, comment);
			values.put(CONTENT, content);
			values.put(TIME, time);
			LogicFace.db.insert("table_bookselect", values);
		}
		closeDB();
	}
	public void updateBookSelect(int type,String startP,String endP, int startSize, int endSize, String comment,String content,String bookId,String time,int startPosition,int endPosition){
		for(int i=bookSelectList.size()-1;i>=0;i--){
			BookSelect tempBookSelect=bookSelectList.get(i);
			// The time string acts as the key: the first match from the end is replaced, and no
			// entry is added when none matches.
			if(time.equals(tempBookSelect.time)){
				int index=bookSelectList.indexOf(tempBookSelect);
				bookSelectList.set(index,new BookSelect(bookId, startP, endP, startSize, endSize, startPosition, endPosition, type, comment, content, time));
				break;
			}
		}

		if(LogicFace.db==null)
			LogicFace.db=new DBHelper(LogicFace.currentActivity);
		synchronized (synObj) {
			ContentValues values=new ContentValues();
			values.put(BOOK_ID, bookId);
			values.put(START_P, startP);
			values.put(END_P, endP);
			values.put(START_SIZE, startSize);
			values.put(END_SIZE, endSize);
			values.put(START_POSITION, startPosition);
			values.put(END_POSITION, endPosition);
			values.put(TYPE, type);
			values.put(COMMENT, comment);
			values.put(CONTENT, content);
			values.put(TIME, time);
			// Updates every row whose time column equals the given time.
			LogicFace.db.update("table_bookselect", values, new String[]{TIME}, new String[]{time});
		}
		closeDB();
	}
}
