/*
 * Parses an installed EPUB into its book node as a queued task, reading from the install path
 * captured at construction. It signals start, then success or failure through the node's
 * callbacks. An OutOfMemoryError also sets LogicFace.isOutOfMemory before failure is reported.
 */
package com.milelio.ebook.logic.bookshelf;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.EpubParser;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.service.threadpool.TaskObject;
import com.milelio.ebook.util.DialogUtil;

import java.util.TimerTask;

/**
 * Parse book objects
 * 
 */
public class ParseTask implements TaskObject {
	
	private String targetPath;
	private MyBookNode myBookNode;

	public ParseTask(MyBookNode myBookNode, Handler msgHandler) {
		this.myBookNode = myBookNode;
		targetPath = myBookNode.installPath;
	}

	@Override
	public void runTask() {
		try {
			parseBook();
		} catch (Exception e) {
		}
	}

	// 解析书
	private void parseBook() {
		myBookNode.startParseCallBack();
		try {
			// Parse..
			EpubParser parser = new EpubParser();
			parser.getEpubString(myBookNode, targetPath);
			// Parse OK.
			myBookNode.parseSuccessCallBack();
		} catch (Exception e) {
			e.printStackTrace();
			myBookNode.parseFailedCallBack();
		} catch (java.lang.OutOfMemoryError e) {
			// 在工作线程上不弹框：书架收到 340 时按 isOutOfMemory 显示退出提示
			LogicFace.isOutOfMemory = true;
			myBookNode.parseFailedCallBack();
		}
	}

	@Override
	public void setTimeoutTask(TimerTask timeoutTask) {
	}

	@Override
	public void startTimeoutTimer() {
	}

	@Override
	public void stopTimeoutTimer() {
	}

	@Override
	public void onTaskResponse(int errCode) {

	}

	@Override
	public void onCancelTask() {

	}
}
