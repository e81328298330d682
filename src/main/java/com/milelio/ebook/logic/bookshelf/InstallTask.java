/*
 * Unzips a book's downloaded archive into its install folder as a queued task, creating the folder
 * when needed and reporting start, success or failure through the node's callbacks. Both paths are
 * copied from the node at construction, so later changes to the node's paths do not reach a queued
 * task.
 */
package com.milelio.ebook.logic.bookshelf;

import android.os.Handler;

import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.threadpool.TaskObject;
import com.milelio.ebook.util.Util;

import java.io.File;
import java.util.TimerTask;

/**
 * Unzip book file to install folder
 * 
 */
public class InstallTask implements TaskObject {
	private String zipPath;
	private String targetPath;
	private MyBookNode myBookNode;

	public InstallTask(MyBookNode myBookNode, Handler msgHandler) {
		this.myBookNode = myBookNode;
		zipPath = myBookNode.savePath;
		targetPath = myBookNode.installPath;
	}

	@Override
	public void runTask() {
		try {
			installBook();
		} catch (Exception e) {
		}
	}

	// 解压书
	private void installBook() {
		// Unzip ..
		myBookNode.startInstallCallBack();
		// 创建安装路径
		File file = new File(targetPath);
		if (!FileHelper.isFileExist(file)) {
			file.mkdirs();
		}
		// openZip's boolean result alone decides which callback runs.
		if (Util.openZip(zipPath,targetPath)) {
			myBookNode.installSucessCallBack();
		} else {
			myBookNode.installFailCallBack();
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
