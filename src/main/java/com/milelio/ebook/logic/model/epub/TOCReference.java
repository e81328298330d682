/*
 * One table-of-contents entry with a url, a title and child entries, which together form a tree.
 * type, freeFlag and chapterId default to 2, 0 and 0.
 */
package com.milelio.ebook.logic.model.epub;

import java.util.ArrayList;
import java.util.List;

/**
 * ncx文件对应解析的类
 */
public class TOCReference {
	
	//本目录对应的路径
	public String url;
	//本目录对应的标签名
	public String name;
	public int type = 2;
	public int freeFlag = 0;
	//在一本E-book中，chapterId要唯一
	public int chapterId = 0;
	//子目录
	private List<TOCReference> children = new ArrayList<TOCReference>();
	
	public List<TOCReference> getChildren(){
		return children;
	}
	
	public void addChildren(TOCReference toc) {
		children.add(toc);
	}
	
	public String getTitle() {
		return name;
	}
	
	public String getUrl(){
		return url;
	}
	
	public int getFreeFlag(){
		return freeFlag;
		}
	public int getType(){
		return type;
	}
	
	public int getChapterid(){
		return chapterId;
	}
}
