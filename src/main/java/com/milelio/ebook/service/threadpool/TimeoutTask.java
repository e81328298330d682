/*
 * Timer job for one handle. When it fires, a waiting or running task is stopped through the queue
 * and told which timeout hit: RESPONSE_TIMEOUT_ONRUN before the run or RESPONSE_TIMEOUT_RUNNING
 * during it. In any other state, or with a null handle or queue, it does nothing.
 */
package com.milelio.ebook.service.threadpool;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
	/**
	 * 任务等待队列
	 */
	private TaskQueue taskQueue = null;
	/**
	 * 任务句柄
	 */
	private TaskHandleImpl taskHandle = null;
	
	
	/**
	 * 构造方法：初始化超时任务
	 */
	protected TimeoutTask(TaskQueue taskQueue, TaskHandleImpl taskHandle) {
		this.taskQueue = taskQueue;
		this.taskHandle = taskHandle;
	}
	
	public void run() {
		if (taskHandle == null || taskQueue == null) {
			return;
		}
		
		// Fetched when the timer fires, so it is null if the handle was already cancelled, and the
		// response is then skipped.
		TaskObject taskObject = taskHandle.getTaskObject();
		// 判断运行状态
		switch (taskHandle.getState()) {
			// 超时在处理前
			case TaskHandle.TASK_STATE_WAITING :
				taskQueue.terminateTaskRunning(taskHandle.getTaskThread(), taskHandle);
				if (taskObject != null) {
					taskObject.onTaskResponse(TaskObject.RESPONSE_TIMEOUT_ONRUN);
				}
				break;
			
			// 超时在处理过程中
			case TaskHandle.TASK_STATE_RUNNING :
				taskQueue.terminateTaskRunning(taskHandle.getTaskThread(), taskHandle);
				if (taskObject != null) {
					taskObject.onTaskResponse(TaskObject.RESPONSE_TIMEOUT_RUNNING);
				}
				break;
		}
	
	}

}
