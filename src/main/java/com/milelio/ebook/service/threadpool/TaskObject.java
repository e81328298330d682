/*
 * Contract for work run by the task pool. runTask does the work, onTaskResponse gets one of the
 * three RESPONSE codes, onCancelTask releases resources, and the timer methods start and stop a
 * timeout task.
 */
package com.milelio.ebook.service.threadpool;

import java.util.TimerTask;

public interface TaskObject {
	/**
	 * 正常响应
	 */
	int RESPONSE_SUCCESS = 0;
	/**
	 * 超时-在处理前
	 */
	int RESPONSE_TIMEOUT_ONRUN = 1;
	/**
	 * 超时-在响应过程中
	 */
	int RESPONSE_TIMEOUT_RUNNING = 2;
	
	/**
	 * 任务立即被执行
	 * @throws InterruptedException 
	 */
	void runTask() throws InterruptedException;
	
	/**
	 * 任务被取消时的响应，可以在这里释放资源
	 */
	void onCancelTask();
	
	/**
	 * 任务响应
	 */
	void onTaskResponse(int result);
	
	/**
	 * 设置超时任务
	 */
	void setTimeoutTask(TimerTask timeoutTask);
	
	/**
	 * 启动超时定时器
	 */
	void startTimeoutTimer();
	
	/**
	 * 停止超时定时器
	 */
	void stopTimeoutTimer();
}
