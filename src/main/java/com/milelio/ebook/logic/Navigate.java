/*
 * Collects a book's chapter list in parallel lists, then simpleLoad rebuilds that book's chapter
 * rows in BookChapterDBHelper and appends the text HtmlParse returns for each chapter to one
 * temporary file. Each row stores the byte offset where its chapter's text begins, so the rows
 * index into that file. It also caches parsed CSS lists by path and draws a page of the current
 * HTML node onto a Canvas.
 */
package com.milelio.ebook.logic;

import android.graphics.Canvas;

import com.milelio.ebook.logic.book.BookChapterDBHelper;
import com.milelio.ebook.logic.model.css.CSSStyle;
import com.milelio.ebook.logic.model.epub.EpubHtmlNode;
import com.milelio.ebook.logic.model.epub.EpubPage;
import com.milelio.ebook.render.SuperContainer;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.util.DES;
import com.milelio.ebook.util.HtmlParse;
import com.milelio.ebook.util.MyEncode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class Navigate{
	/**
	 * urls, chapters, freeFlags, types and chapterIds are parallel lists indexed by chapter; each
	 * init method must be called once per chapter in the same order, or simpleLoad's get(i) throws
	 * IndexOutOfBoundsException.
	 */
	private List<String> urls = new ArrayList<String>();
	private List<String> chapters = new ArrayList<String>();
	private List<Integer> freeFlags = new ArrayList<Integer>();
	private List<Integer> types = new ArrayList<Integer>();
	private List<Integer> chapterIds = new ArrayList<Integer>();
	private List<EpubHtmlNode> htmls = new ArrayList<EpubHtmlNode>();
	
	private HashMap<String, List> cssList = new HashMap<String, List>();
	private int current;
	private int total;
	public int page_index;
	
	public void initUrl(String url){
		urls.add(url);
	}
	
	public void initChapter(String chapter){
		chapters.add(chapter);
	}
	
	public void initFreeFlags(int freeFlag){
		freeFlags.add(freeFlag);
	}
	
	public void initTypes(int type){
		types.add(type);
	}
	
	public void initChapterIds(int id){
		chapterIds.add(id);
	}

	
	public int getCurrent(){return current;}
	public int getPageIndex(){return page_index;}
	
	public void setCurrent(int idx){current = idx;}
	
	public EpubHtmlNode getCurrentHtml(){return htmls.get(current);}
		
	public void addCss(String css_path,List<CSSStyle> css){

		// The first list stored for a path is kept and later ones for that path are ignored, so
		// needParse returns false for it from then on.
		if(!cssList.containsKey(css_path))
		cssList.put(css_path, css);
	}
	
	public boolean needParse(String path){
		return !cssList.containsKey(path);
	}

	public List<CSSStyle> getCss(String path){
		return cssList.get(path);
	}
	
	public int getNum(){return total;}
	
	public void simpleLoad(String bookId, int type,String filePath, boolean isLocal) throws Exception, Error{
		// Byte offset where the next chapter's text starts in the temp file; chapters yielding
		// 1200 and then 800 bytes get rows at 0 and 1200, and a third chapter starts at 2000.
		int startPoint = 0;
		if (type == 0){
			BookChapterDBHelper.getInstance().deleteChapterById(bookId);
		} else {
			BookChapterDBHelper.getInstance().deleteChapterById(bookId + "_try");
		}
		
		RandomAccessFile file = createFile(filePath + FusionCode.TEMP_PNG);
		try {
		
		HtmlCleaner cleaner = new HtmlCleaner();
		
		// Type 1 inserts under the "_try" key, the same key deleted above for type 1, so the rows
		// removed are the ones rebuilt here.
		if (type == 1){
			bookId = bookId + "_try";
		}
		
		for(int i = 0; i < urls.size(); i++){
			String url = urls.get(i);
			// The row is inserted before the skip and empty-content checks, so a chapter that
			// writes nothing still gets a row, at the same offset as the next chapter that does.
			BookChapterDBHelper.getInstance().addChapterToDB(i, chapters.get(i), startPoint, bookId, freeFlags.get(i), types.get(i), chapterIds.get(i));

			TagNode html = null;
			if(isLocal){
				html = cleaner.clean(FileHelper.readFile(url));
			}else{
				//标记为1的章节不进行下载
				if (freeFlags.get(i) == 1) {
					continue;
				}
				html = cleaner.clean(DES.decryptDES(FileHelper.readFile(url), MyEncode.a2() ));
			}
			// Chapters of type 1, or whose cleaning gave null, write nothing and leave startPoint
			// unchanged.
			if (types.get(i) == 1 || html==null){
			}else{
				StringBuffer s = HtmlParse.simpleLoadPageFromElement(isLocal, html, url, isLocal?i:chapterIds.get(i));
				if(s!=null){
					byte[] tempByte = s.toString().getBytes();
					if(isLocal){
						FileHelper.writeFile(file, tempByte);
					}else{
						FileHelper.writeFile(file, MyEncode.a7(tempByte));
					}
					// startPoint advances by the length of tempByte, which getBytes builds with
					// the platform default charset.
					startPoint += tempByte.length;
					
				}
			}
		}
		} finally {
			// Closing here runs even when reading, decryption, parsing or a database call throws.
			file.close();
		}
	}
	
	private RandomAccessFile createFile(String filePath) {
		RandomAccessFile file = null;

		File tempfile = FileHelper.createDownloadFile(filePath);
		
		try {
			file = new RandomAccessFile(tempfile, "rw");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}
	
	public void layout(SuperContainer container, EpubHtmlNode node){
		container.obtainCSSSize();
		container.obtainSize(node);
	}
	
	public void draw(Canvas c, int type){
		EpubHtmlNode node = getCurrentHtml();
		// getCurrentHtml and htmls.get(current) return the same node; transNum's result selects
		// the page that is drawn.
		EpubPage page = htmls.get(current).getPage(node.transNum(type));
		page.draw(c);
	}
}
