/*
 * Holds one chapter's pages and the global page numbers they cover.
 */
package com.milelio.ebook.logic.model.epub;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 章节解析出的数据
 */
public class EpubHtmlNode {
	
	private String url;
	private List<EpubPage> pages = new ArrayList<EpubPage>();
	//每个章节根据全局页码的计数
	private Vector<Integer> pageNums = new Vector<Integer>(2, 2);
	
	public int getNum() {
		return pages.size();
	}
	
	/**
	 * 初始化每个章节的全局页码数组
	 */
	public void initPageNums(int start, int num) {
		for(int i = 0; i < num; i++){
			pageNums.add(start + i);
		}
	}
	
	/**
	 * Gives the page's index within the chapter, or -1: after initPageNums(10, 3), transNum(11) is
	 * 1.
	 */
	public int transNum(int num) {
		return pageNums.indexOf(num);
	}
	
	public List<EpubPage> getPages() {
		return pages;
	}
	
	public EpubPage getPage(int i) {
		return pages.get(i);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}

	/**
	 * Throws if initPageNums has added nothing.
	 */
	public boolean isEndPage(int gobalNum) {
		return pageNums.lastElement() == gobalNum;
	}
	
	public boolean isStartPage(int gobalNum) {
		return pageNums.firstElement() == gobalNum;
	}
}
