/*
 * Paginates an EPUB HTML node's render tree. Text is split over as many pages as its lines need.
 * An image is scaled to page width and, if it does not fit, tried again on a new page. Any other
 * container is attached to the current page whole. Each page keeps a running current height:
 * placement compares against getDisableHeight and then advances that height. TextComponent stores
 * per-page split offsets through addSpit, so drawing can later find its slice, and its line height
 * comes from its render().
 */
package com.milelio.ebook.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.epub.EpubHtmlNode;
import com.milelio.ebook.logic.model.epub.EpubPage;
import com.milelio.ebook.render.component.TextComponent;
import com.milelio.ebook.render.container.ImgContainer;
import com.milelio.ebook.util.HtmlParse;

import java.util.List;

/**
 * Places text and image containers onto the pages of an EpubHtmlNode, always filling the last page
 * in the list. The first page is screen-sized; each new page takes the size of the one before.
 */
public class LayoutEntry {
	
	/**
	 * Creates the first, screen-sized page when none exists; a container added here never opens a
	 * new page.
	 */
	public static void layout(EpubHtmlNode root,SuperContainer c){
		List<EpubPage> pages = root.getPages();
		EpubPage page = null;
		if(pages.size() == 0){
			page = new EpubPage(root.getUrl(), LogicFace.screenWidth, LogicFace.screenHeight);
			pages.add(page);
		}else{
			page = pages.get(pages.size()-1);
		}		
		page.add(c);
		
	}
	
	public static void layoutText(EpubHtmlNode root,TextComponent txt){
		List<EpubPage> pages = root.getPages();
		EpubPage page = null;
		if(pages.size() == 0){
			page = new EpubPage(root.getUrl(), LogicFace.screenWidth, LogicFace.screenHeight);
			pages.add(page);
		}else{
			page = pages.get(pages.size()-1);
		}
		// Each time wrapTxt reports leftover text, a same-sized page numbered by its index in the
		// list is appended, and the remainder is wrapped onto it.
		while(wrapTxt(page,txt)){
			page = new EpubPage(page.getUrl(), page.getW(), page.getH());
			page.setNum(pages.size());
			pages.add(page);
		}
	}
	
	
	
	/**
	 * Returns true when text remains after this page. For example, 100 units of available height
	 * with a line height of 20 allows 5 lines, and breakText takes up to one page width of
	 * characters per line until 5 lines are used or the text runs out.
	 */
	private static boolean wrapTxt(EpubPage page,TextComponent txt){
		
		float disableHeight = page.getDisableHeight();
		Paint p = txt.parent.p;
		float lineH = txt.getLineH();
		
		//计算该页面能够容纳文本的行数
		int canDrawLine = (int)(disableHeight / lineH);
		
		// Not even one line fits, so the caller opens a new page without the text being added
		// here.
		if(canDrawLine < 1)return true;
		
		else{
			
			boolean isRemain = false;
			
			// Only the first placement uses the page's current height as y; once the text is
			// split, isFixed keeps y and later pages count height from zero.
			if(!txt.isFixed){
				txt.y = page.getCurrentH();
			}			
			page.add(txt);
			int toDrawLine = 0;
			int current = 0;
			
			// getContent already skips characters placed on earlier pages, so current is an offset
			// into the remainder, and addSpit stores it under this page's number.
			String target = txt.getContent();
			int total = target.length();
			
			//开始计算某一行的坐标
			while(toDrawLine < canDrawLine && current < total){
				int cWin = p.breakText(target, current, target.length(), true, page.getW(), null);
				current += cWin;
				toDrawLine ++;
			}
			
			if(current != total){
				isRemain = true;
				txt.addSpit(page.getNum(),current);
				//计算高度
				if(toDrawLine != 0){
					if(!txt.isFixed){
						page.setCurrentH(txt.y + lineH*toDrawLine);
					}else{
						page.setCurrentH(lineH*toDrawLine);
					}
				}	
				txt.isFixed = true;
			}else{
				if(toDrawLine != 0){
					if(!txt.isFixed){
						page.setCurrentH(txt.y + lineH*toDrawLine);
					}else{
						page.setCurrentH(lineH*toDrawLine);
					}
				}	
				txt.isFixed = true;
			}
						
			return isRemain;
		}	
		
	}
	
	public static void layoutImg(EpubHtmlNode root,ImgContainer img){
		List<EpubPage> pages = root.getPages();
		EpubPage page = null;
		if(pages.size() == 0){
			page = new EpubPage(root.getUrl(), LogicFace.screenWidth, LogicFace.screenHeight);
			pages.add(page);
		}else{
			page = pages.get(pages.size()-1);
		}
		
		// wrapImg runs once more on the fresh page, and its result is ignored, so at most one
		// extra page is added per image.
		if(wrapImg(page,img)){
			page = new EpubPage(page.getUrl(), page.getW(), page.getH());
			page.setNum(pages.size());
			pages.add(page);
			wrapImg(page,img);
		}
	}
	
	/**
	 * Scales the image uniformly to page width: a 400x300 bitmap on an 800-wide page gets ratio 2
	 * and height 600. If that fits, the image is placed at the current height. Otherwise, when the
	 * available height equals the full page height, only the vertical scale is squashed to the
	 * page height. In any other case, true requests a new page.
	 */
	private static boolean wrapImg(EpubPage page,ImgContainer img){
		boolean isRemain = false;
		
		//计算图片缩放比例
		String transPath = HtmlParse.transPath(img.getUrl(), page.getUrl());
		img.setPath(transPath);
		Bitmap temp = BitmapFactory.decodeFile(transPath);
		float ratioWH = (float)page.getW()/(float)temp.getWidth();
		float realHeight = temp.getHeight()*ratioWH;
		float old = temp.getHeight();
		float currentH = page.getDisableHeight();
		temp.recycle();
		
		//页面能够容纳图片
		if(realHeight <= currentH){
			Matrix m = new Matrix();
			m.postScale(ratioWH, ratioWH);
			img.setMatrix(m);
			img.y = page.getCurrentH();
			page.add(img);
			page.setCurrentH(page.getCurrentH() + realHeight);
			
		}else{
			//图片高度超过了页面高度
			if(currentH ==  page.getH()){
				Matrix m = new Matrix();
				m.postScale(ratioWH,page.getH()/old);
				img.setMatrix(m);
				img.y = 0;
				page.add(img);
				page.setCurrentH(page.getH());
				
			}else{
				isRemain = true;
			}
		}
		
		return isRemain;
	}
	
	
	
}
