/*
 * Worker loop of the pool. It takes handles from TaskQueue, runs each task, marks it finished,
 * reports success, then cancels the handle to remove it from the queue. It keeps the queue's idle
 * count in step, idle while waiting and busy while running. It exits when there are more threads
 * than the maximum, no task is returned, the wait is interrupted, or a run is interrupted after
 * setTerminate(true).
 */
package com.milelio.ebook.service.threadpool;

/**
 * 任务执行线程
 */
public class TaskThread extends Thread {
	/**
	 * 任务队列
	 */
	private TaskQueue taskQueue = null;
	/**
	 * 是否结束
	 */
	private boolean isTerminate = false;
	
	/**
	 * 构造方法：初始化线程
	 */
	protected TaskThread(TaskQueue taskQueue) {
		this.taskQueue = taskQueue;
	}

	public void run() {
		// 增加空闲线程
		taskQueue.increaseIdleCount();
		// 连续获取任务不退出，保持线程存活
		while (true) {
			TaskHandleImpl taskHandle;
			try {
				// Checked before each wait, so a thread leaves when more threads exist than the
				// maximum.
				if (taskQueue.getThreadCount() > taskQueue.getMaxThreadCount()) {
					break;
				}
				// 获取任务
				taskHandle = taskQueue.obtainTask(this);
				if (taskHandle == null)
					break;
			} catch (InterruptedException ie) {
				// 等待任务时被中断则退出线程
				break;
			}
			// 空闲线程-1
			taskQueue.decreaseIdleCount();
			try {
				// 获得任务对象
				TaskObject taskObject = taskHandle.getTaskObject();
				if (taskObject != null) {
					// 运行任务
					taskObject.runTask();
					// FINISHED is set before the response, so the cancel below takes the FINISHED
					// branch, which removes the handle without calling onCancelTask.
					taskHandle.setState(TaskHandle.TASK_STATE_FINISHED);
					// 空闲线程+1
					taskQueue.increaseIdleCount();
					// 任务响应
					taskObject.onTaskResponse(TaskObject.RESPONSE_SUCCESS);
					taskHandle.cancel();
				} else {
					// 空闲线程+1
					taskQueue.increaseIdleCount();
				}
			} catch (InterruptedException ie) {
				// An interrupt during a run without the terminate flag keeps the thread for the
				// next task, and the handle's state is left as it was.
				taskQueue.increaseIdleCount();
				// 中断则退出线程
				if (isTerminate()) {
					break;
				}
			}
		}
		// 空闲线程-1
		taskQueue.decreaseIdleCount();
		// 删除线程
		taskQueue.deleteThread(this);
	}
	
	/**
	 * 设置线程退出标志
	 */
	public void setTerminate(boolean isTerminate) {
		synchronized (this) {
			this.isTerminate = isTerminate;
		}
	}
	/**
	 * 检测线程是否退出
	 * @return 线程是否退出
	 */
	public synchronized boolean isTerminate() {
		return isTerminate;
	}
}
