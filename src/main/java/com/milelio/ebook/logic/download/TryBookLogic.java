/*
 * Keeps an in-memory list of tried book IDs, loaded from TryBookDBHelper when the singleton is
 * built. Adds and removals are made to the list and the database together. Deleting also removes
 * the trial install and zip files, and the records keyed by the book ID plus "_try". Every access
 * to the list is synchronized on the list object itself.
 */
package com.milelio.ebook.logic.download;

import android.os.Handler;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.util.Util;

import java.util.List;

public class TryBookLogic {
	private static TryBookLogic instance = null;
	// 从数据库读取的试读信息
	public List<String> triedBookList = null;

	private TryBookDBHelper downloadDBHelper = new TryBookDBHelper();

	public Handler handler;


	public TryBookLogic() {
		// 读取数据库所需已试读信息
		if (triedBookList == null) {
			// The field is still null when the constructor runs, so the list is always loaded from
			// the database.
			triedBookList = downloadDBHelper.getAllTriedBooks();
		}
	}

	public static TryBookLogic getInstance() {
		if (instance == null) {
			instance = new TryBookLogic();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isBookTired(String bookId) {
		boolean ret = false;
		// Scans from the end of the list. bookId must not be null, because equals is called on it.
		synchronized (triedBookList) {
			for (int i = triedBookList.size() - 1; i >= 0; i--) {
				String temp = triedBookList.get(i);
				if (bookId.equals(temp)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public void addTriedData(String bookId) {
		synchronized (triedBookList) {
			triedBookList.add(bookId);
		}
		downloadDBHelper.addTiedBookToDB(bookId);
	}


	// 删除一本试读
	public void delTriedBook(String bookId) {
		synchronized (triedBookList) {
			// remove(Object) drops only the first matching entry, so a duplicated ID stays in the
			// list once more.
			triedBookList.remove(bookId);
		}

		Util.deleteAllByLinux(LogicFace.getInstance().getTryInstallPathById2(bookId));
		Util.deleteAllByLinux(LogicFace.getInstance().getTryZipPathById(bookId));
		downloadDBHelper.removeTriedTaskFromDB(bookId);

		BookChapterDBHelper.getInstance().deleteChapterById(bookId + "_try");
		BookSelectDBHelper.getInstance().deleteBookseletById(bookId + "_try");
	}

	// 删除全部试读
	public void delAllTriedBooks() {
		synchronized (triedBookList) {
			// Only chapter records are removed for each book here. The whole trial download and
			// install folders are deleted below, after the list and the table are cleared.
			for (int i = 0; i < triedBookList.size(); i++) {
				String bookID = triedBookList.get(i);
				BookChapterDBHelper.getInstance().deleteChapterById(bookID + "_try");
			}

			triedBookList.clear();
		}
		downloadDBHelper.removeAllTriedBooksFromDB();
		Util.deleteAllByLinux(FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH_TRY);
		Util.deleteAllByLinux(FusionCode.SD_PATH + FusionCode.INSTALL_PATH_TRY);
	}

}
