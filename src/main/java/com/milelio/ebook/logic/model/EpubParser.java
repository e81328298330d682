/*
 * Opens an installed EPUB and makes sure a small cover image exists. For local books it updates
 * the shelf entry's title, author and cover. It then fills a Navigate from the table of contents
 * and the optional CSS, and hands off to simpleLoad. The book and nav fields hold state only while
 * getEpubString runs, and logTableOfContents depends on them, so it works only when called from
 * inside that method.
 */
package com.milelio.ebook.logic.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.Navigate;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.model.css.MyCssConstants;
import com.milelio.ebook.logic.model.epub.EpubBook;
import com.milelio.ebook.logic.model.epub.TOCReference;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.util.DES;
import com.milelio.ebook.util.EpubUtil;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.Util;

import java.io.File;
import java.util.List;

public class EpubParser {
	// Epub的Book数据
	private EpubBook book;
	private Navigate nav;

	public void getEpubString(MyBookNode bookNode,String filePath) throws Exception, Error {
		String path = "";
		// Type 0 reads from the full install folder, and any other type reads from the trial
		// install folder. In both cases the book ID is the subfolder.
		if (bookNode.type == 0) {
			path = FusionCode.SD_PATH + FusionCode.INSTALL_PATH
					+ bookNode.bookId + "/";
		} else {
			path = FusionCode.SD_PATH + FusionCode.INSTALL_PATH_TRY
					+ bookNode.bookId + "/";
		}

		boolean isLocalBook = false;
		// A negative ID marks a local book. An ID that is not a number throws
		// NumberFormatException.
		if (Long.parseLong(bookNode.bookId) < 0)
			isLocalBook = true;

		book = EpubUtil.open(path, isLocalBook);

		String coverPath = LogicFace.getInstance().getCoverPathById(
				bookNode.bookId);
		// The cover is made only when no file exists at the cover path yet.
		if (!FileHelper.isFileExist(new File(coverPath))) {
			File coverFile = new File(book.getCoverPath());
			Bitmap bitmap = BitmapFactory.decodeFile(book.getCoverPath());
			if (bitmap != null) {
				// A cover over 20 KB is scaled to a height of 120 and then written. For example, a
				// 30720-byte file gives 30720/1024 = 30, which is over 20, so it is scaled. A
				// cover of exactly 20 KB gives 20 and is copied unchanged.
				if (coverFile.length() / 1024 > 20) {
					Bitmap tmpb = Util.scaleBitmapByH(bitmap,
							120.0F);
					byte[] tp = Util.bitmapToBytes(tmpb, false, false);
					FileHelper.writeFile(tp, coverPath);
					bitmap.recycle();
				} else
					FileHelper.CopyFile(book.getCoverPath(), coverPath);
			}
		}

		if (isLocalBook) {
			MyBookNode bn = BookShelfManager.getInstance().getMyBookNode(
					bookNode.bookId);
			// The EPUB's title and author replace the shelf values only when they are not null.
			bn.bookName = book.getTitle() == null ? bn.bookName : book
					.getTitle(); // 书名
			bn.authorName = book.getAuthor() == null ? bn.authorName : book
					.getAuthor(); // 作者
			bn.coverPath = coverPath;
			BookShelfLogic.getInstance().updateBookNode(bn);
		}

		// Code 308 tells the UI that the cover and details are ready, before the contents are
		// parsed.
		bookNode.sendMsgToUI(308);

		nav = new Navigate();
		this.logTableOfContents(book.getTocReferences(), 0);

		String cssPath = book.getCSSPath();
		if (cssPath != null) {
			MyCssConstants cssConstants = MyCssConstants.getInstance();
			String cssString = FileHelper.readFile(cssPath);
			// CSS of non-local books is decrypted with DES before parsing. Local CSS is parsed as
			// it was read.
			if (!isLocalBook)
				cssString = DES.decryptDES(cssString, MyEncode.a2());
			cssConstants.parseCssString(cssString);
		}

		nav.simpleLoad(bookNode.bookId, bookNode.type,filePath, isLocalBook);

		nav = null;
		book = null;
	}

	/**
	 * Helper method to write out the table of content.
	 * 
	 * @param tocReferences
	 * @param depth
	 */
	public void logTableOfContents(List<TOCReference> tocReferences, int depth) {
		if (tocReferences == null) {
			return;
		}
		for (TOCReference tocReference : tocReferences) {
			StringBuilder tocString = new StringBuilder();

			// 寻找页面
			if (!tocReference.getUrl().equals(book.guide_Path)) {
				// Each kept entry adds its root-prefixed URL, title, free flag, type and chapter
				// ID to nav, in depth-first order.
				tocString.append(book.getRoot() + tocReference.getUrl());

				nav.initUrl(tocString.toString());
				nav.initChapter(tocReference.getTitle());
				nav.initFreeFlags(tocReference.getFreeFlag());
				nav.initTypes(tocReference.getType());
				nav.initChapterIds(tocReference.getChapterid());

			}

			// 递归
			this.logTableOfContents(tocReference.getChildren(), depth + 1);
		}
	}

}
