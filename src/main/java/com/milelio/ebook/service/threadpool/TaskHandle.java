package com.milelio.ebook.service.threadpool;

/**
 * 任务句柄接口
 */
public interface TaskHandle {
	/**
	 * 任务初始化状态
	 */
	int TASK_STATE_INITIALIZE = 0;
	/**
	 * 任务等待状态
	 */
	int TASK_STATE_WAITING = 1;
	/**
	 * 任务运行状态
	 */
	int TASK_STATE_RUNNING = 2;
	/**
	 * 任务运行结束状态
	 */
	int TASK_STATE_FINISHED = 3;
	/**
	 * 任务等待状态下被取消
	 */
	int TASK_STATE_CANCEL = 4;
	/**
	 * 任务运行状态下被取消
	 */
	int TASK_STATE_CANCELRUNNING = 5;
	
	/**
	 * 取消任务
	 * @return 是否取消成功
	 */
	boolean cancel();
	
	/**
	 * 获取任务对象
	 * @return 任务对象
	 */
	TaskObject getTaskObject();
	/**
	 * 获取任务状态
	 */
	int getState();
}
