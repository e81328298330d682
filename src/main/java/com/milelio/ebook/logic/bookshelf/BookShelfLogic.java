/*
 * Coordinates the book shelf. It keeps the UI handlers that receive numbered messages, builds the
 * single page factory in LogicFace to open a book, deletes books from disk, image cache, database
 * helpers and the shelf list, and creates download nodes that it hands to BookShelfManager.
 * Callers register the handlers first, because loading, deletion and refresh post their results to
 * them instead of returning values. Deletion runs on new threads and locks BookShelfManager's
 * myBookNodes list; updateBookNode, refreshBookNode and isBookExist take the same lock. Only one
 * progress dialog is held at a time, and each init method closes the previous one before creating
 * another.
 */
package com.milelio.ebook.logic.bookshelf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.ImageManager;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.logic.download.TryBookLogic;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.upload.UploadManager;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.book.DoDownloadRequest;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.bookview.BookPageFactory;
import com.milelio.ebook.ui.bookview.LocalBookPageFactory;
import com.milelio.ebook.ui.bookview.LocalBookPageFactoryForTXT;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BookShelfLogic {

	private static BookShelfLogic instance = null;
	/**
	 * The one progress dialog in use. It is null when none exists, because closeProgressDialog
	 * clears it after closing.
	 */
	private ProgressDialogUtil pd;
	/**
	 * handler receives the shelf messages from refreshView and the deletion tasks, and checkError
	 * passes it to failed nodes; delCloundHandler is set through registerNewHandler.
	 */
	private Handler handler,delCloundHandler;
	/**
	 * Captured once when the singleton is built; some methods call BookShelfManager.getInstance()
	 * directly instead.
	 */
	private BookShelfManager bookShelfManager = BookShelfManager.getInstance();
	/**
	 * registerRefreshHandler must have run before refreshShelf posts to this.
	 */
	private Handler refreshHandler;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static BookShelfLogic getInstance() {
		if (instance == null) {
			instance = new BookShelfLogic();
		}
		return instance;
	}
	
	/**
	 * 注册界面操作Handler
	 * @param handler
	 */
	public void registerHandler(Handler handler) {
		this.handler=handler;
	}

	/**
	 * 注册云端资源Handler
	 * @param newHandler
	 */
	public void registerNewHandler(Handler newHandler) {
		this.delCloundHandler=newHandler;
	}
	/**
	 * 注册书架刷新handler
	 * @param refreshCloundHandler 
	 */
	public void registerRefreshHandler(Handler refreshCloundHandler) {
		this.refreshHandler=refreshCloundHandler;
		
	}
	/**
	 * Returns the handler set by registerHandler, or null if none has been registered yet.
	 */
	public Handler getBookShelfHandler() {
		return handler;
	}

	/**
	 * 刷新互联网书籍(书架)
	 */
	public void refreshShelf(){
		
		// Posts empty message 310 to the handler given to registerRefreshHandler.
		refreshHandler.sendEmptyMessage(310);
	}
	/**
	 * 初始化对话框(可取消)
	 */
	public void initProgressDialog() {// 滚动条
		// Clears all observers on HttpObservable before the new dialog is built;
		// initProgressDialogNoCancel does not do this.
		HttpObservable.getInstance().deleteObservers();
		// Any dialog still open is closed first, so pd never holds two at once.
		if (pd != null) {
			pd.closeProgress();
		}
		pd = null;
		// Built on the current activity with the processing text; cancelling this dialog runs
		// cancle_listener.
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getText(R.string.processing)
						.toString(), true, false, cancle_listener);

	}
	
	/**
	 * 初始化对话框(不可取消)
	 */
	public void initProgressDialogNoCancel() {// 滚动条

		if (pd != null) {
			pd.closeProgress();
		}
		pd = null;
		// Same build as initProgressDialog, but with false and no cancel listener.
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getText(R.string.processing)
						.toString(), false, false, null);

	}

	// 取消对话框
		DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				
				// Sends code 4 to HttpObservable when the user cancels the dialog.
				HttpObservable.getInstance().noyifyHttp(4);
				
			}
		};

	/**
	 * 关闭对话框
	 */	
	public void closeProgressDialog() {
		// Does nothing when no dialog exists. After a close pd is null, so showProgressDialog does
		// nothing until an init method runs again.
		if (pd != null) {
			pd.closeProgress();
			pd = null;
		}
	}

	/**
	 * Shows only a dialog created by one of the init methods; with pd null nothing happens.
	 */
	public void showProgressDialog() {
		if (pd != null) {
			pd.showProgress();
		}
	}


	/**
	 * 刷新书架、
	 */
	public void refreshView() {

		// Closes any progress dialog before posting message 308 to the handler from
		// registerHandler.
		BookShelfLogic.getInstance().closeProgressDialog();
		handler.sendMessage(handler.obtainMessage(308));

	}

	
	/**
	 * 全屏模式加载书
	 * @param myBookNode
	 */

	public void loadBook(MyBookNode myBookNode, Handler handler) {

		// HTML books skip the page factory: message 345 carries the install path and the method
		// returns at once.
		if (myBookNode!=null&&myBookNode.installPath.endsWith(FusionCode.FILE_HTML)) {
			handler.sendMessage(handler.obtainMessage(345,myBookNode.installPath));
			return;
		}
		
		if (myBookNode!=null ) {
			String path=myBookNode.installPath;
			
			 boolean islocal=false;
			// A negative bookId selects a local factory. For example "-3" parses to -3 and goes
			// local, while "125" gets a BookPageFactory. An id that is not numeric throws
			// NumberFormatException.
			if((Long.parseLong(myBookNode.bookId)<0))islocal=true;
				// LogicFace holds only one factory, so the old one is cleared and dropped before a
				// new one is built.
				if (LogicFace.bookPageFactory != null){
					LogicFace.bookPageFactory.clear();
					LogicFace.bookPageFactory=null;
				}
			if(islocal){
				if (myBookNode.installPath.endsWith(FusionCode.FILE_TXT))
				{
				// The width leaves out the right margin; for example a screen width of 480 with a
				// margin of 20 gives 460.
				LogicFace.bookPageFactory = new LocalBookPageFactoryForTXT(
					LogicFace.screenWidth- LogicFace.margin_right,
					LogicFace.screenHeight);
				}
				else
				{
					LogicFace.bookPageFactory = new LocalBookPageFactory(
							LogicFace.screenWidth- LogicFace.margin_right,
							LogicFace.screenHeight);
			}
			}
			else{
				LogicFace.bookPageFactory = new BookPageFactory(
				LogicFace.screenWidth- LogicFace.margin_right,
				LogicFace.screenHeight);
			}
			// The node's encoding is copied to the factory before any open call.
			LogicFace.bookPageFactory.m_strCharsetName = myBookNode.encodeType;
			if(islocal){
				if (!myBookNode.installPath.endsWith(FusionCode.FILE_TXT))
				{
				// Local books that are not TXT open the install path with TEMP_PNG appended, not
				// the install path itself.
				path=path+FusionCode.TEMP_PNG;
				}
				try {
					if (LogicFace.bookPageFactory.openLocalbook(path)) 
					{
						// Both outcomes report after a 1000 ms delay. Message 314 carries the
						// bookId and message 343 carries the whole node. If an IOException is
						// thrown, message 343 is sent.
						handler.sendMessageDelayed(handler.obtainMessage(314,
								myBookNode.bookId), 1000);
					}
					else 
					{
						handler.sendMessageDelayed(handler.obtainMessage(343,
								myBookNode), 1000);
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendMessageDelayed(handler.obtainMessage(343,
							myBookNode), 1000);
				}
				
				
			}
			else{
				try {
					// Network books open by path and bookId; an IOException here is only printed.
					if (LogicFace.bookPageFactory.openbook(path,myBookNode.bookId)) 
					{
						handler.sendMessageDelayed(handler.obtainMessage(314,
								myBookNode.bookId), 1000);
					}
					else 
					{
						handler.sendMessageDelayed(handler.obtainMessage(343,
								myBookNode), 1000);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * 全屏模式加载帮助
	 * 
	 */
	public void loadHelpBook() {

		// A dialog that cannot be cancelled stays up while the help book opens.
		getInstance().initProgressDialogNoCancel();
		getInstance().showProgressDialog();
		// The old factory is cleared before a new BookPageFactory with utf-8 replaces it.
		if (LogicFace.bookPageFactory != null) {
			LogicFace.bookPageFactory.clear();
		}

		LogicFace.bookPageFactory = new BookPageFactory(LogicFace.screenWidth
				- LogicFace.margin_right, LogicFace.screenHeight);
		LogicFace.bookPageFactory.m_strCharsetName = "utf-8";
		// The help book uses id "0" and opens from the install path LogicFace gives for that id.
		String helpbookid = "0";
		try {
			if (LogicFace.bookPageFactory.openbook(
					LogicFace.getInstance().getInstallPathById(helpbookid),
					helpbookid)) {

				// On success BookActivity starts with extras from 0 and bookid "0", and then the
				// dialog closes.
				Intent intent = new Intent(LogicFace.currentActivity,
						BookActivity.class);
				intent.putExtra("from", 0);
				intent.putExtra("bookid", "0");

				LogicFace.currentActivity.startActivity(intent);

				getInstance().closeProgressDialog();
			} else {
				getInstance().closeProgressDialog();

				// On failure the dialog closes and a message is shown that joins LogicFace.leftc,
				// FusionCode.BOOK4[1], LogicFace.rightc and the book_init_error text.
				DialogUtil.confirmDialogDismissString(
						LogicFace.currentActivity,
						new StringBuffer()
								.append(LogicFace.leftc)
								.append(FusionCode.BOOK4[1])
								.append(LogicFace.rightc)
								.append(LogicFace.currentActivity
										.getText(R.string.book_init_error))
								.toString());

			}

		} catch (IOException e) {
			e.printStackTrace();
			// An IOException only closes the dialog; no message is shown.
			getInstance().closeProgressDialog();
		}

	}

	/**
	 * 加载试读图书
	 * 
	 * @param book_id
	 */
	public boolean loadTriedBook(Handler handler, final String book_id) {
		// Stays false if openbook throws, so the caller sees a failure although no message is
		// posted.
		boolean result = false;
		String bookid = book_id;
		// Trial books open from the trial install path, not the full install path.
		String strFilename = LogicFace.getInstance().getTryInstallPathById(
				book_id);
		if (LogicFace.bookPageFactory != null) {
			LogicFace.bookPageFactory.clear();
		}

		LogicFace.bookPageFactory = new BookPageFactory(LogicFace.screenWidth
				- LogicFace.margin_right, LogicFace.screenHeight);
		LogicFace.bookPageFactory.m_strCharsetName = "utf-8";
		try {
			if (LogicFace.bookPageFactory.openbook(strFilename, bookid)) {
				// Messages 314 and 343 carry no object here, unlike in loadBook.
				handler.sendMessageDelayed(handler.obtainMessage(314),
						1000);
				result = true;
			} else {
				handler.sendMessageDelayed(handler.obtainMessage(343),
						1000);
				result = false;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 删除一本书
	 * 
	 * @param bookNode
	 * @param needHandle
	 *            是否发送消息刷新书架
	 */
	public void delLocalOneBook(final MyBookNode bookNode,
			final boolean needHandle) {
		// 1.删除数组里面的对象
		// 2.删除数据库里面的对象
		// 3.删除本地数据

		new Thread(delLocalOneBookTask(bookNode, needHandle)).start();
	}// end delOne

	/**
	 * Builds the deletion work for one book; the caller decides which thread runs it.
	 */
	private Runnable delLocalOneBookTask(final MyBookNode bookNode,
			final boolean needHandle) {
		// The Runnable is returned unstarted: delLocalOneBook runs it on a new thread, and
		// delAllSearchedBooks calls it inline on its own thread.
		return new Runnable() {

			public void run() {
				// Holds the myBookNodes lock until the files, the
				// database rows and the shelf entry are all gone.
				synchronized (BookShelfManager.getInstance().myBookNodes) {
					String id = bookNode.bookId;
					// The node's task is cancelled before any of its files are removed.
					bookNode.cancelTask();

					// The extension of the save path, dot included, picks the cloud zip to delete;
					// for example "/sd/b/12.epub" gives ".epub". A save path with no dot makes
					// lastIndexOf return -1, and substring then throws.
					String suffix = bookNode.savePath.substring(bookNode.savePath.lastIndexOf("."));
					Util.deleteAllByLinux(bookNode.coverPath);
					{
						// delete cache
						ImageManager.getInstance().removeImageCache(id);
					}
					// Removes the installed book and the cloud zip found by id and suffix, then
					// drops the node from the shelf.
					Util.deleteAllByLinux(LogicFace.getInstance().getInstallPathById2(id));
					Util.deleteAllByLinux(LogicFace.getInstance().getCloudZipPathById(id, suffix));
					bookShelfManager.delBookNode(id);

					// Chapter, bookmark and selection rows for this id are deleted as well.
					BookChapterDBHelper.getInstance().deleteChapterById(id);
					BookMarkDBHelper.getInstance().deleteBookmarkById(id);
					BookSelectDBHelper.getInstance().deleteBookseletById(id);
				
					// The id is removed from the trial list only when it is present there.
					if (TryBookLogic.getInstance().triedBookList.indexOf(id)!=-1) {
						TryBookLogic.getInstance().delTriedBook(id);
					}
					if(Integer.parseInt(id)<0){//删除导入的备份图片
						FileHelper.delAllFile(bookNode.coverPath);
					}

					// The shared database is closed once every helper has finished.
					if (LogicFace.db != null) {
						LogicFace.db.closeDatabase();
					}
					// Message 315 carries the node and is posted 200 ms later, while the lock is
					// still held.
					if (needHandle) {
						handler.sendMessageDelayed(handler.obtainMessage(315,
								bookNode),200);
					}
				}// end sync
			}// end run
		};
	}// end delLocalOneBookTask

	/**
	 * 删除全部图书
	 * 
	 * @param showType
	 */
	public void delAllBooks(final int showType) {

		// All deletions run on one background thread that holds the myBookNodes lock.
		new Thread(new Runnable() {
			public void run() {
				synchronized (BookShelfManager.getInstance().myBookNodes) {
					MyBookNode tempBookNode;
					int size = BookShelfManager.getInstance().myBookNodes.size();
					ArrayList<String> al = new ArrayList<String>();
					// Visits indices from last to first; for example with 3 books it visits 2, 1,
					// 0, so removing the current entry leaves the lower indices unchanged.
					for (int i = size - 1; i >= 0; i--) {
						tempBookNode = BookShelfManager.getInstance().myBookNodes.get(i);
						String id = tempBookNode.bookId;
						tempBookNode.cancelTask();

						String suffix = tempBookNode.savePath.substring(tempBookNode.savePath.lastIndexOf("."));
						Util.deleteAllByLinux(tempBookNode.coverPath);
						{
						// delete cache
						ImageManager.getInstance().removeImageCache(id);
						}
						Util.deleteAllByLinux(LogicFace.getInstance().getInstallPathById2(id));
						Util.deleteAllByLinux(LogicFace.getInstance().getCloudZipPathById(id, suffix));
						if(Integer.parseInt(id)<0){//删除导入的备份图片
							FileHelper.delAllFile(tempBookNode.coverPath);
						}
						
						// Only with showType 1 are transaction_ids collected; with any other type
						// message 336 carries an empty list.
						if(showType==1){
							al.add(tempBookNode.transaction_id);
						}
						bookShelfManager.delBookNode(id);
						BookChapterDBHelper.getInstance().deleteChapterById(id);
						BookMarkDBHelper.getInstance().deleteBookmarkById(id);
						BookSelectDBHelper.getInstance().deleteBookseletById(id);
						// Trial list entries are removed only when showType is 0.
						if(showType==0&&(TryBookLogic.getInstance().triedBookList.indexOf(id)!=-1)){
							TryBookLogic.getInstance().delTriedBook(id);
						}
					}
					if (LogicFace.db!=null) {
						LogicFace.db.closeDatabase();
					}
					
					// One message 336 follows after 1000 ms, even when the shelf was already
					// empty.
					handler
							.sendMessageDelayed(handler.obtainMessage(336, al), 1000);
				}
			}
		}).start();

	}

	/**
	 * 删除查询的结果
	 * 
	 * @param booklist
	 */
	public void delAllSearchedBooks(final List<MyBookNode> booklist) {
		// Each book is deleted on this thread before message 336 is sent. Null entries are
		// skipped and add nothing to the list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Collects the transaction_ids of the deleted books in visit order, last to first.
				ArrayList<String> newArrayList = new ArrayList<String>();
				for (int i = booklist.size() - 1; i >= 0; i--) {
					MyBookNode bookNode = booklist.get(i);
					if (bookNode != null) {
						// run() is called directly, so each deletion takes the myBookNodes lock in
						// turn on this thread, and needHandle false means no 315 message is sent.
						delLocalOneBookTask(bookNode, false).run();
						newArrayList.add(bookNode.transaction_id);
					}

				}
				// Posted immediately, without the 1000 ms delay that delAllBooks uses.
				handler.sendMessage(handler.obtainMessage(336,
						newArrayList));
			}
		}).start();
	}

	/**
	 * 开始下载图书
	 */
	public void startDownloadTask(Handler handler, String bookId,
			String bookName, String catid, String author, int type,
			int free, String book_cover) {
		MyBookNode myBookNode;

		// Type 0 is a full download: a download request for bookId is sent with a new Handler and
		// the node goes to createTask. Any other type is a trial, with free forced to 0 and type
		// set to 1.
		if (type == 0) {
			DoDownloadRequest req = new DoDownloadRequest();
			req.setHandler(new Handler());
			req.getJSONResponse(bookId);
			myBookNode = createDownloadItem(handler, bookId, bookName, catid,
					author, book_cover);
			myBookNode.type = 0;
			myBookNode.free = free;
			bookShelfManager.createTask(myBookNode);
		} else {
			myBookNode = createTryDownloadItem(handler, bookId, bookName,
					catid, author);
			myBookNode.free = 0;
			myBookNode.type = 1;
			bookShelfManager.createTryTask(myBookNode);
		}

	}

	/**
	 * create bookNode, included necessary information.
	 * 
	 * @param bookId
	 */
	public MyBookNode createDownloadItem(Handler handler, String bookId,
			String bookName, String catid, String author, String book_cover) {
		MyBookNode downloadItem = new MyBookNode();
		downloadItem.bookId = bookId;
		downloadItem.msgHandler = handler;
		String url = "http://dl.reader-cdn.example/";
		// The URL joins the base address with two Util.getPath parts, the second built from bookId
		// plus _android_full, and ends in .epub.
		url += Util.getPath(bookId, 0)
				+ Util.getPath(bookId + "_android_full", 1) + ".epub";
		downloadItem.url = url;
		downloadItem.bookName = bookName;
		downloadItem.catid = catid;
		// The save, install and cover paths all come from LogicFace by bookId, and timeStatus
		// records the creation time.
		downloadItem.savePath = LogicFace.getInstance().getZipPathById(bookId);
		downloadItem.installPath = LogicFace.getInstance().getInstallPathById(
				bookId);
		downloadItem.coverPath = LogicFace.getInstance()
				.getCoverPathById(bookId);
		downloadItem.timeStatus = System.currentTimeMillis();
		downloadItem.authorName = author;
		downloadItem.book_cover = book_cover;
		return downloadItem;
	}

	/**
	 * create try bookNode, included necessary information.
	 * 
	 * @param bookId
	 */
	public MyBookNode createTryDownloadItem(Handler handler, String bookId,
			String bookName, String catid, String author) {
		MyBookNode downloadItem = new MyBookNode();
		downloadItem.bookId = bookId;
		downloadItem.msgHandler = handler;
		String url = "http://dl.reader-cdn.example/";
		url += Util.getPath(bookId, 0)
				+ Util.getPath(bookId + "_android_part", 1) + ".epub";
		downloadItem.url = url;
		downloadItem.bookName = bookName;
		downloadItem.catid = catid;
		downloadItem.savePath = LogicFace.getInstance()
				.getTryZipPathById(bookId);
		downloadItem.installPath = LogicFace.getInstance()
				.getTryInstallPathById(bookId);
		downloadItem.timeStatus = System.currentTimeMillis();
		downloadItem.authorName = author;

		return downloadItem;
	}

	/**
	 * 移动书到首部
	 * 
	 * @param myBookNode
	 * @param type
	 *            购买或上传的书
	 */
	public void addBookToTop(MyBookNode myBookNode, int type) {
		// Type 0 puts the node at the head of ybBookNodes and its id at the head of myBookId, then
		// stores it with bookShelfDBHelper. Other types go to the head of localBookNodes.
		if (type == 0) {
			bookShelfManager.ybBookNodes.add(0, myBookNode);
			bookShelfManager.myBookId.add(0, myBookNode.bookId);
			bookShelfManager.bookShelfDBHelper.addToDB(myBookNode);
			
		} else {
			// taskType 0 first initialises upload fragments and passes false to
			// uploadDBHelper.addToDB; any other taskType passes true.
			if (myBookNode.taskType == 0) {
				UploadManager.getInstance().initFragment(myBookNode);
				bookShelfManager.localBookNodes.add(0, myBookNode);
				bookShelfManager.uploadDBHelper.addToDB(myBookNode, false);
			} else {
				bookShelfManager.localBookNodes.add(0, myBookNode);
				bookShelfManager.uploadDBHelper.addToDB(myBookNode, true);
			}
		}
	}

	/**
	 * 上传后，重新下载
	 * 
	 * @param bookid
	 */
	public void changeUploadToDownload(String bookid) {
		// Every node whose id matches is updated, not just the first; each one has its fragments
		// cleared, is saved, and the database is then closed.
		for (MyBookNode node : bookShelfManager.localBookNodes) {
			if (node.bookId.equals(bookid)) {
				node.user_id = FusionCode.use_id;

				node.fragments.clear();
				node.fragments_str = null;
				BookShelfManager.getInstance().updateToDB(node);
				if (LogicFace.db != null) {
					LogicFace.db.closeDatabase();
				}
			}
		}
	}

	/**
	 * Selects nodes whose user_id is "00000000" and whose saved file is at most 20 MB; a file of
	 * exactly 20*1024*1024 = 20971520 bytes is still included.
	 */
	public Vector<MyBookNode> getUploadBook() {
		Vector<MyBookNode> temp = new Vector<MyBookNode>();
		for (MyBookNode node : bookShelfManager.localBookNodes) {
			if (node.user_id.equals("00000000")) {
				if (FileHelper.getLocalFileSize(node.savePath) <= 20 * 1024 * 1024)
					temp.add(node);
			}
		}
		return temp;
	}

	/**
	 * 更新本地对象。存数据库
	 * 
	 */
	public void updateBookNode(MyBookNode myBookNode) {

		// A null node is ignored. The database is updated before the lock is taken, and the list
		// entry is replaced only if indexOf finds an equal node.
		if (myBookNode != null) {

			bookShelfManager.updateToDB(myBookNode);
			synchronized (bookShelfManager.myBookNodes) {
				int position = bookShelfManager.myBookNodes.indexOf(myBookNode);
				if (position != -1) {
					bookShelfManager.myBookNodes.set(position, myBookNode);
				}
			}
		}
	}

	public void refreshBookNode(MyBookNode myBookNode) {
		if (myBookNode != null) {
			synchronized (bookShelfManager.myBookNodes) {
				List<MyBookNode> books = bookShelfManager.myBookNodes;
				for (int i = 0; i < books.size(); i++) {
					MyBookNode tmp = books.get(i);
					// Matches by md5 and copies the given transaction_id onto each matching shelf
					// node, then saves it; when several nodes share that md5, all of them are
					// updated.
					if (tmp.md5.equals(myBookNode.md5)) {
						int position = bookShelfManager.myBookNodes.indexOf(tmp);
						tmp.transaction_id = myBookNode.transaction_id;
						bookShelfManager.myBookNodes.set(position, tmp);
						bookShelfManager.updateToDB(tmp);
					}
				}

			}
		}
	}

	/**
	 * Returns true only if a node owned by FusionCode.use_id has the given md5; nodes of other
	 * users are ignored, and an empty shelf gives false.
	 */
	public boolean isBookExist(String md5_value) {
		boolean isExist = false;
		synchronized (bookShelfManager.myBookNodes) {
		if (bookShelfManager.myBookNodes.size() != 0) {
			Iterator<MyBookNode> iterator = bookShelfManager.myBookNodes.iterator();
			while (iterator.hasNext()) {
				MyBookNode node = (MyBookNode) iterator.next();
				if (node.user_id.equals(FusionCode.use_id)) {
					if (node.md5.equals(md5_value)) {
						isExist = true;
						break;
					}
				}
			}
		}
		}
		return isExist;
	}



	/**
	 * 初始化
	 */
	public void initDownload(Handler handler) {

		MyBookNode bookNode;
		// Each node, walked from last to first, receives the handler, and paused nodes are resumed
		// through onContinueTask with false.
		int j = BookShelfManager.getInstance().myBookNodes.size();
		if (j > 0) {
			for (int i = j - 1; i >= 0; i--) {
				bookNode = BookShelfManager.getInstance().myBookNodes.get(i);
				bookNode.msgHandler = handler;
				if (bookNode.isPaused())// 暂停
				{
					BookShelfManager.getInstance().onContinueTask(bookNode, false);
				}
			}
		}
	}

	/**
	 * Returns true for the three failure statuses and false otherwise. A download failure always
	 * offers a re-download dialog. Install and parse failures show a toast for local books with
	 * negative ids and the dialog for other books, and the node receives the registered handler
	 * before the dialog appears.
	 */
	public boolean checkError(MyBookNode tempBookNode) {
		boolean isError = true;
		boolean islocal=false;
		if((Long.parseLong(tempBookNode.bookId)<0))islocal=true;
		if (tempBookNode.status == MyBookNode.STATUS_DOWNLOAD_FAILED) {

			tempBookNode.msgHandler = handler;
			DialogUtil.confirmDialogReDownload(LogicFace.currentActivity,
					new StringBuffer().append(LogicFace.leftc)
							.append(tempBookNode.bookName)
							.append(LogicFace.rightc)
							.append(LogicFace.currentActivity
									.getText(R.string.tip_download_failed))
							.append(LogicFace.currentActivity
									.getText(R.string.tip_redownload))
							.toString(), tempBookNode);

		} else if (tempBookNode.status == MyBookNode.STATUS_INSTALL_FAIL) {
			
			if (islocal) {
				LogicFace.myToast.setText(R.string.zip_error);
				LogicFace.myToast.show();
			}else{
				tempBookNode.msgHandler = handler;
				DialogUtil.confirmDialogReDownload(LogicFace.currentActivity,
						new StringBuffer().append(LogicFace.leftc)
						.append(tempBookNode.bookName)
						.append(LogicFace.rightc)
						.append(LogicFace.currentActivity
								.getText(R.string.zip_error))
								.append(LogicFace.currentActivity
										.getText(R.string.tip_redownload))
										.toString(), tempBookNode);

			}

		} else if (tempBookNode.status == MyBookNode.STATUS_PARSE_FAILED) {

			if (islocal) {
				LogicFace.myToast.setText(R.string.tip_parse_failed);
				LogicFace.myToast
						.show();
			}else{
				tempBookNode.msgHandler = handler;
				DialogUtil.confirmDialogReDownload(LogicFace.currentActivity,
						new StringBuffer().append(LogicFace.leftc)
						.append(tempBookNode.bookName)
						.append(LogicFace.rightc)
						.append(LogicFace.currentActivity
								.getText(R.string.tip_parse_failed))
								.append(LogicFace.currentActivity
										.getText(R.string.tip_redownload))
										.toString(), tempBookNode);

			}

		} else {
			isError = false;
		}

		return isError;
	}

}
