/*
 * Text leaf that is paginated by LayoutEntry and drawn line by line with its parent's Paint.
 * render derives the line height from the parent's text size and line-height factor. Layout then
 * records how many characters landed on each page, and onDraw uses those counts and the
 * navigator's current page to choose the slice to draw.
 */
package com.milelio.ebook.render.component;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.model.epub.EpubHtmlNode;
import com.milelio.ebook.render.LayoutEntry;
import com.milelio.ebook.render.SuperContainer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TextComponent extends SuperContainer {
	
	private String content;
	
	public boolean isFixed;
	
	private float pad_bottom;
	
	private float lineH;
	
	public TextComponent(String text){
		if(text.indexOf("\r\n") != -1){
			text = text.replaceAll("\r\n", " ");
		}
		this.content = text;
	}
	
	/**
	 * Maps a page number to the number of characters placed on that page; the last page's share
	 * has no entry.
	 */
	Map<Integer,Integer> split = new HashMap<Integer,Integer>();
	
	/**
	 * Skips all recorded counts: entries {0:120, 1:80} on 300 characters leave the last 100.
	 */
	public String getContent(){
		
		Collection<Integer> values = split.values();
		Iterator<Integer> it = values.iterator();
		int start  = 0;
		while(it.hasNext()){
			start += it.next();
		}
		
		return content.substring(start, content.length());
	}
	
	public void addSpit(int num,int index){
		split.put(num, index);
	}
	
	@Override
	public void obtainSize(EpubHtmlNode root){
		LayoutEntry.layoutText(root, this);
	}
	
	@Override
	public void onDraw(Canvas c) {
		parent.p.setColor(parent.foregroundColor);
		parent.p.setAlpha(255);
		if(split.size() == 0){
			drawLine(c, content, parent.p);
		}else{
			// For index 1 with {0:120, 1:80}, start is 120 and end is 200; index 2 has no entry,
			// so everything from 200 is drawn.
			int index = FusionCode.nav.page_index;
			index = FusionCode.nav.getCurrentHtml().transNum(index);
			
			int end = 0;
			int start = 0;
			if(split.containsKey(index - 1)){
				for(Map.Entry<Integer,Integer> e : split.entrySet()){
					if(e.getKey() < index){
						start += e.getValue();
					}
				}
			}
			if(split.containsKey(index)){
				end = start + split.get(index);
			}
			
			String data = "";
			if(end == 0){
				data = content.substring(start);
			}else{
				data = content.substring(start,end);
			}
			
			// A continuation starts at the page top, so drawPartLine ignores y.
			if(start == 0){
				drawLine(c, data, parent.p);
			}else{
				drawPartLine(c, data, parent.p);
			}
			
		}
	}

	private void drawLine(Canvas c,String data,Paint p){
		int total = data.length();
		int current = 0;
		int index = 0;
		
		    while(current < total){
			int cWin = p.breakText(data, current, data.length(), true,width, null);
			String temp = data.substring(current,current+cWin);
			current += cWin;
			c.drawText(temp,x,y + lineH + lineH*index - pad_bottom, p);
			index ++;
		}
	}
	
	private void drawPartLine(Canvas c,String data,Paint p){
		int total = data.length();
		int current = 0;
		int index = 0;
		
		    while(current < total){
			int cWin = p.breakText(data, current, data.length(), true,width, null);
			String temp = data.substring(current,current+cWin);
			current += cWin;
			c.drawText(temp,x,lineH + lineH*index - pad_bottom, p);
			index ++;
		}
	}
	
	/**
	 * Skips the base recursion; with text size 14 and factor 1.1, lineH is 15.4 and pad_bottom is
	 * 0.7, half the extra spacing, which lifts each baseline.
	 */
	@Override
	public void render() {
		
		SuperContainer c = parent;
		if(c != null){
			lineH = parent.p.getTextSize()*c.lineHeight;
			pad_bottom =(lineH - parent.p.getTextSize()) / 2;
		}
	}

	public float getLineH() {
		return lineH;
	}

}
