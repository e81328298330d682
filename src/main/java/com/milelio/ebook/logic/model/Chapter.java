package com.milelio.ebook.logic.model;

/**
 * Chapter record. startPoint is the chapter's start offset within the book.
 */
public class Chapter {
//章节数据结构
	//章节id
	public int chapterId;
	//章节序号
	public int chapterNum;
	//章节在书籍中的开始偏移量
	public int startPoint;
	//章节名
	public String chapterName;
	//章节类型
	public int type;
	//收费标识
	public int freeFlag;
	

}
