/*
 * Singleton relay that posts message codes to two Handlers registered from outside.
 * registerParentHandler and registerBookHandler must run before the matching methods, or they
 * throw NullPointerException.
 */
package com.milelio.ebook.logic.book;

import android.os.Handler;

public class BookChapterLogic {
	private static BookChapterLogic instance = null;
	private Handler parentHandler;
	private Handler bookHandler;

	public static BookChapterLogic getInstance() {
		if (instance == null) {
			instance = new BookChapterLogic();
		}

		return instance;
	}

	private BookChapterLogic() {
	}

	public void registerParentHandler(Handler parent) {
		parentHandler = parent;
	}

	public void registerBookHandler(Handler book) {
		bookHandler = book;
	}

	public void finishParent() {
		parentHandler.sendEmptyMessage(0);
	}

	public void jumpChapter(int startPoint) {
		// Both messages carry startPoint as obj; 342 arrives after 300 ms and 341 after 800 ms, so
		// the receiver always handles them in that order.
		bookHandler.sendMessageDelayed(bookHandler.obtainMessage(342, startPoint), 300);
		bookHandler.sendMessageDelayed(bookHandler.obtainMessage(341, startPoint), 800);
	}

	public void hideOuterMenu() {
		bookHandler.sendMessageDelayed(bookHandler.obtainMessage(342), 300);
	}
	
	public void showTryDialog() {
		bookHandler.sendMessageDelayed(bookHandler.obtainMessage(346), 1000);
	}
	
	public void showTryDialogNoDelay() {
		bookHandler.sendMessage(bookHandler.obtainMessage(347));
	}
}
