/*
 * Plain record of a marked text selection in a book. It holds start and end pages, offsets and
 * positions, plus the type, comment, selected text and time.
 */
package com.milelio.ebook.logic.model;

public class BookSelect {
//书籍划线内容信息
	public BookSelect(String bookId, String startP, String endP,int startSize, int endSize, 
			int startPosition, int endPosition, int type, String comment,String content,String time) {
		// The constructor stores every argument as given, with no checks.
		this.bookId = bookId;
		this.startP = startP;
		this.endP = endP;
		this.startSize = startSize;
		this.endSize = endSize;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.type = type;
		this.comment = comment;
		this.content = content;
		this.time = time;
	}
	//书籍id
	public String bookId;
	//选择开始页
    public String startP;
	//选择结束页
    public String endP;
    //选择开始偏移量
    public int startSize;
    //选择结束偏移量
    public int endSize;
    //选择开始位置
    public int startPosition;
    //选择结束位置
    public int endPosition;
    //选择类型
    public int type;
    //选择注释
    public String comment;
    //选择内容
    public String content;
    //选择时间
    public String time;
}
