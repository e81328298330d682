/*
 * Carries a reading position to synchronise as chapterId, startP and startPos, all set by the
 * constructor.
 */
package com.milelio.ebook.logic.model;

/**
 * 同步书籍读取进度实体
 * 
 */
public class SyncBookProgress {
	public int chapterId = -1;
	public int startP = -1;
	public int startPos = -1;

	public SyncBookProgress(int chapterId, int startP, int startPos) {
		this.chapterId = chapterId;
		this.startP = startP;
		this.startPos = startPos;
	}
}
