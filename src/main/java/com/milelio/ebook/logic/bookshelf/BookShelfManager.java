/*
 * Keeps the bookshelf's in-memory book lists in step with two databases and puts install, parse
 * and download work onto task queues. Books with negative ids live in the upload table and
 * localBookNodes; other ids live in the shelf table, ybBookNodes and the id list myBookId.
 * initApplicationMgr must run first: it creates the install and parse queues and loads both lists,
 * which most other methods read without a null check. Each download task is built from a node's
 * url and savePath, stored back on the node, and queued on the normal, local or try queue.
 */
package com.milelio.ebook.logic.bookshelf;

import android.os.Handler;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.download.TryBookLogic;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.upload.UploadDBHelper;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.http.ConnectionTask;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.threadpool.TaskQueue;

import java.util.ArrayList;
import java.util.List;

public class BookShelfManager {
	private static BookShelfManager instance;
	// book shelf data DB handle
	public BookShelfDBHelper bookShelfDBHelper;
	public UploadDBHelper uploadDBHelper;
	// bookshelf book node list
	public List<MyBookNode> myBookNodes = new ArrayList<MyBookNode>();
	/**
	 * Shelf books from the shelf table; null until initApplicationMgr loads them.
	 */
	public List<MyBookNode> ybBookNodes = null;
	/**
	 * Upload-table books, searched when an id is negative.
	 */
	public List<MyBookNode> localBookNodes = null;
	/**
	 * Ids of ybBookNodes in reverse list order.
	 */
	public List<String> myBookId;
	private TaskQueue installQueue;
	private TaskQueue installQueueTry;
	private TaskQueue parseQueue;
	private TaskQueue parseQueueTry;
	private TaskQueue downloadQueue = new TaskQueue(1);
	private TaskQueue downloadLocalQueue = new TaskQueue(1);
	private TaskQueue downloadQueueTry = new TaskQueue(1);

	private BookShelfManager() {

	}

	public static BookShelfManager getInstance() {
		if (instance == null) {
			instance = new BookShelfManager();
		}
		return instance;
	}

	/**
	 * Must run before install, parse or any lookup, since the four install and parse queues are
	 * created only here. The lists are loaded only while still null, so a second call keeps them
	 * but builds new queues.
	 */
	public void initApplicationMgr() {
		installQueue = new TaskQueue(1);
		parseQueue = new TaskQueue(1);
		installQueueTry = new TaskQueue(1);
		parseQueueTry = new TaskQueue(1);
		if (bookShelfDBHelper == null) {
			bookShelfDBHelper = new BookShelfDBHelper();
		}
		if (uploadDBHelper == null) {
			uploadDBHelper = new UploadDBHelper();
		}
		bookShelfDBHelper.initBookShelfDBHelper();
		if (ybBookNodes == null) {
			ybBookNodes = bookShelfDBHelper.getAllBooks();
		}
		if (localBookNodes == null) {
			localBookNodes = uploadDBHelper.getAllTaskByUserId();
		}
		if (myBookId != null) {
			myBookId.clear();
			// Built in reverse, so shelf ids [a, b, c] give [c, b, a].
			for (int i = ybBookNodes.size() - 1; i >= 0; i--) {
				myBookId.add(ybBookNodes.get(i).bookId);
			}
		} else {
			myBookId = new ArrayList<String>();
			for (int i = ybBookNodes.size() - 1; i >= 0; i--) {
				myBookId.add(ybBookNodes.get(i).bookId);
			}
		}
	}

	/**
	 * Drops every shelf book whose id is zero or below from the shelf table and myBookId, deletes
	 * all tried books, closes LogicFace.db, then reloads ybBookNodes. A non-numeric id makes
	 * Integer.parseInt throw partway through.
	 */
	public void copyLocalBooksToUploadtable() {
		if (myBookNodes.size() == 0) {
			myBookNodes = bookShelfDBHelper.getAllBooks();
		}

		for (int i = myBookNodes.size() - 1; i >= 0; i--) {
			MyBookNode myBookNode = myBookNodes.get(i);
			if (Integer.parseInt(myBookNode.bookId) < 0) {
				bookShelfDBHelper.removeBookFromDB(myBookNode.bookId);
				myBookNode.msgHandler = null;
				myBookId.remove(myBookNode.bookId);
			} else if (Integer.parseInt(myBookNode.bookId) == 0) {
				bookShelfDBHelper.removeBookFromDB(myBookNode.bookId);
				myBookNode.msgHandler = null;
				myBookId.remove(myBookNode.bookId);
			}
		}
		TryBookLogic.getInstance().delAllTriedBooks();
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}

		// Cleared and refilled in place rather than reassigned, so code holding this list
		// reference sees the reloaded books.
		ybBookNodes.clear();
		ybBookNodes.addAll(bookShelfDBHelper.getAllBooks());
	}

	/**
	 * install
	 */
	public void install(MyBookNode myBookNode, Handler msgHandler) {
		InstallTask installTask = new InstallTask(myBookNode, msgHandler);
		installQueue.addTask(installTask);
	}

	/**
	 * Same as install but on the separate try queue.
	 */
	public void installTry(MyBookNode myBookNode, Handler msgHandler) {
		InstallTask installTask = new InstallTask(myBookNode, msgHandler);
		installQueueTry.addTask(installTask);
	}

	public void parseBook(MyBookNode myBookNode, Handler msgHandler) {
		ParseTask parseTask = new ParseTask(myBookNode, msgHandler);
		parseQueue.addTask(parseTask);
	}

	public void parseBookTry(MyBookNode myBookNode, Handler msgHandler) {
		ParseTask parseTask = new ParseTask(myBookNode, msgHandler);
		parseQueueTry.addTask(parseTask);
	}

	/**
	 * Negative ids search localBookNodes and the rest search ybBookNodes, from the end of a copy,
	 * so the last node with a matching id wins; null when none matches.
	 */
	public MyBookNode getMyBookNode(String bookId) {
		MyBookNode myBookNode = null;
		ArrayList<MyBookNode> tempList = new ArrayList<MyBookNode>();

		if (Integer.parseInt(bookId) < 0) {
			tempList.addAll(localBookNodes);
		} else {
			tempList.addAll(ybBookNodes);
		}

		for (int i = tempList.size() - 1; i >= 0; i--) {
			MyBookNode tempNode = tempList.get(i);
			if (null != tempNode) {
				if (bookId.equals(tempNode.bookId)) {
					myBookNode = tempNode;
					break;
				}
			}
		}
		return myBookNode;
	}

	/**
	 * Walks from the end without breaking, so each match overwrites position and the lowest index
	 * wins: for [x, y, x] and id x the result is 0, and -1 if x is absent.
	 */
	public int getAddBookPositon(String bookId) {
		int position = -1;
		for (int i = myBookId.size() - 1; i >= 0; i--) {
			if (bookId.equals(myBookId.get(i))) {
				position = i;
			}
		}
		return position;
	}

	// del books from myBookNodes and dababase
	public void delBookNode(String bookId) {
		if (bookShelfDBHelper == null) {
			bookShelfDBHelper = new BookShelfDBHelper();
		}
		if (uploadDBHelper == null) {
			uploadDBHelper = new UploadDBHelper();
		}
		// Negative ids leave the upload table and localBookNodes; others leave the shelf table,
		// ybBookNodes and myBookId. myBookNodes is cleaned in both cases, and an id that
		// getMyBookNode cannot find changes nothing.
		MyBookNode myBookNode = getMyBookNode(bookId);
		if (null != myBookNode) {
			if (Integer.parseInt(bookId) < 0) {
				uploadDBHelper.removeTaskFromDB(myBookNode);
				myBookNode.msgHandler = null;
				if (localBookNodes.indexOf(myBookNode) != -1) {
					localBookNodes.remove(myBookNode);
				}
			} else {
				bookShelfDBHelper.removeBookFromDB(bookId);
				myBookNode.msgHandler = null;
				if (ybBookNodes.indexOf(myBookNode) != -1) {
					ybBookNodes.remove(myBookNode);
					myBookId.remove(myBookNode.bookId);
				}
			}

			if (myBookNodes.indexOf(myBookNode) != -1) {
				myBookNodes.remove(myBookNode);
			}
		}
	}

	/**
	 * update book record in database
	 * 
	 * @param book
	 */
	public void updateToDB(MyBookNode book) {
		if (book != null) {
			if (bookShelfDBHelper == null) {
				bookShelfDBHelper = new BookShelfDBHelper();
			}
			if (uploadDBHelper == null) {
				uploadDBHelper = new UploadDBHelper();
			}
			// Same sign rule as getMyBookNode: negative ids go to the upload table, zero and
			// positive to the shelf table.
			if (Integer.parseInt(book.bookId) < 0) {
				uploadDBHelper.updateTaskToDB(book);
			} else {
				bookShelfDBHelper.updateToDB(book);
			}
		}
	}

	public void updateFragment(String fragments, String book_id) {
		uploadDBHelper.updateFragmentToDB(fragments, book_id);
	}

	public void closeDB() {

	}

	public void destroy() {

	}

	/**
	 * Puts the book at the top of the shelf through BookShelfLogic, then starts a fresh download
	 * on the normal queue. Unlike copyLocalBooksToUploadtable, an empty ybBookNodes is replaced
	 * with a new list here.
	 */
	public void createTask(MyBookNode myBookNode) {
		if (bookShelfDBHelper == null) {
			bookShelfDBHelper = new BookShelfDBHelper();
		}

		if (ybBookNodes.size() == 0) {
			ybBookNodes = bookShelfDBHelper.getAllBooks();
		}
		if (null != myBookNode) {
			BookShelfLogic.getInstance().addBookToTop(myBookNode, 0);
			downloadTask(myBookNode, false, false);
		}
	}

	public void createTryTask(MyBookNode myBookNode) {
		if (null != myBookNode) {
			downloadTryTask(myBookNode, false, false);
		}
	}

	/**
	 * isContinue resumes from the bytes already in savePath, and isLocal picks the local queue.
	 * The node is marked waiting and given the task before it is queued.
	 */
	public void downloadTask(MyBookNode myBookNode, boolean isContinue, boolean isLocal) {
		if (null != myBookNode) {
			ConnectionTask downloadTask = new ConnectionTask(myBookNode, myBookNode.url, false);
			downloadTask.setTimer(LogicFace.timer);
			if (isContinue) {
				// The breakpoint is the size of the partial file on disk, e.g. 1024 for a
				// 1024-byte file.
				long breakpoint = FileHelper.getLocalFileSize(myBookNode.savePath);
				downloadTask.setBreakPoint(breakpoint);
				downloadTask.setBreakPointHeader();
			}

			myBookNode.setStatus(MyBookNode.STATUS_DOWNLOAD_WAITING);
			myBookNode.sendMsgToUI(308);
			myBookNode.connectionTask = downloadTask;
			if (isLocal) {
				downloadLocalQueue.addTask(downloadTask);
			} else {
				downloadQueue.addTask(downloadTask);
			}
		}
	}

	/**
	 * Like downloadTask but always on the try queue, whatever isLocal is, and the task is also
	 * registered with HttpObservable.
	 */
	public void downloadTryTask(MyBookNode myBookNode, boolean isContinue, boolean isLocal) {
		if (null != myBookNode) {
			ConnectionTask downloadTask = new ConnectionTask(myBookNode, myBookNode.url, false);
			downloadTask.setTimer(LogicFace.timer);
			if (isContinue) {
				long breakpoint = FileHelper.getLocalFileSize(myBookNode.savePath);
				downloadTask.setBreakPoint(breakpoint);
				downloadTask.setBreakPointHeader();
			}

			myBookNode.setStatus(MyBookNode.STATUS_DOWNLOAD_WAITING);
			myBookNode.sendMsgToUI(308);
			myBookNode.connectionTask = downloadTask;

				downloadQueueTry.addTask(downloadTask);
				HttpObservable.getInstance().addObserver(downloadTask);
			
		}
	}

	public void onPauseTask(MyBookNode item, boolean isLocal) {
		if (null != item) {
			item.pausedTask();
		}
	}

	public void onFailedTask(MyBookNode item) {
		if (null != item) {
			item.failedTask();
		}
	}

	public void onContinueTask(MyBookNode item, boolean isLocal) {
		if (null != item) {
			item.isTimeoutMsgSend = false;
			// Resumes from the partial file by passing isContinue as true.
			downloadTask(item, true, isLocal);
		}
	}

	public void reDownlaodTask(MyBookNode item) {
		if (null != item) {
			// The partial file is deleted and progress reset before restarting from zero; negative
			// ids use the local queue. An imported book has no url: its savePath is the user's
			// own file, which is kept.
			if (item.url != null) {
				FileHelper.deleteDownloadFile(item.savePath);
			}
			item.downloadPercent = 0;
			item.getfileSize = 0;
			item.isTimeoutMsgSend = false;
			int id = Integer.parseInt(item.bookId);
			downloadTask(item, false, id < 0);
		}
	}

	/**
	 * get books by key
	 * 
	 * @param key
	 * @return
	 */
	public List<MyBookNode> getBookNodesByKey(String key, int type) {
		List<MyBookNode> myBookNodes = new ArrayList<MyBookNode>();
		List<MyBookNode> tempList = new ArrayList<MyBookNode>();
		MyBookNode tempbBookNode;
		// Type 0 searches the shelf books; any other value searches the upload-table books.
		if (type == 0) {
			tempList.addAll(ybBookNodes);
		} else {
			tempList.addAll(localBookNodes);
		}

		for (int i = 0; i < tempList.size(); ++i) {
			tempbBookNode = tempList.get(i);
			// Case-sensitive substring match on title or author; an empty key matches every book
			// because indexOf("") is 0.
			if (tempbBookNode.bookName.indexOf(key) != -1 || tempbBookNode.authorName.indexOf(key) != -1) {
				myBookNodes.add(tempbBookNode);
			}
		}
		return myBookNodes;
	}

	/**
	 * Returns one below the smallest upload-table id, with min starting at 0. Ids -2 and 7 give
	 * "-3", and no negative ids give "-1".
	 */
	public String getMinBookId() {
		List<MyBookNode> tempList = new ArrayList<MyBookNode>();
		tempList.addAll(uploadDBHelper.getAllTask());
		long min = 0;
		String bookid;
		for (int i = tempList.size() - 1; i >= 0; --i) {
			bookid = tempList.get(i).bookId;
			if (Long.parseLong(bookid) < min) {
				min = Long.parseLong(bookid);
			}
		}
		tempList.clear();

		return min - 1 + "";
	}

	/**
	 * Groups node.status into 0, 1 or 2, and any status not listed gives -1; status 6, for
	 * example, gives 2.
	 */
	public int getDownloadStatus(MyBookNode node) {
		int result = -1;
		switch (node.status) {
		case 0:
		case 1:
		result = 0;
			break;
		case 2:
		case 6:
		case 17:
		result = 2;
			break;
		case 8:
		case 9:
		result = 1;
			break;
		default:
			break;
		}
		return result;
	}
}
