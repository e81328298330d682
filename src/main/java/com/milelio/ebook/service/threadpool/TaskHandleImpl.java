/*
 * Ties a TaskObject to its TaskQueue, the thread that runs it and a lifecycle state that the queue
 * and thread set. cancel stops the timeout timer and then acts on the state: it interrupts a
 * running task, removes a waiting one, or only removes finished or cancelled ones. Afterwards it
 * drops the task object.
 */
package com.milelio.ebook.service.threadpool;

/**
 * 任务句柄接口实现
 */
public class TaskHandleImpl implements TaskHandle {
	/**
	 * 任务队列
	 */
	private TaskQueue taskQueue = null;
	/**
	 * 任务对象
	 */
	private TaskObject taskObject = null;
	/**
	 * 任务执行线程
	 */
	private TaskThread taskThread = null;
	/**
	 * 任务状态
	 */
	private int state = TASK_STATE_INITIALIZE;
	

	/**
	 * 构造方法：初始任务句柄
	 */
	protected TaskHandleImpl(TaskQueue taskQueue, TaskObject taskObject) {
		this.taskQueue = taskQueue;
		this.taskObject = taskObject;
	}
	

	public boolean cancel() {
		boolean ret = false;

		// Without a queue, cancel returns false and leaves the timer and the task object
		// untouched.
		if (taskQueue == null) {
			return ret;
		}
		if (taskObject != null) {
			taskObject.stopTimeoutTimer();	
		}
		// Returns true when the task was running or already cancelled, removeTask's result when
		// waiting, and false when finished or still INITIALIZE, since no case matches that state.
		switch (state) {
			// 如果线程正在运行，则中断它
			case TASK_STATE_RUNNING :
				taskQueue.terminateTaskRunning(taskThread, this);
				taskObject.onCancelTask();
				ret = true;
				break;
			// 如果线程正在等待，则将其删除
			case TASK_STATE_WAITING :
				ret = taskQueue.removeTask(this);
				taskObject.onCancelTask();
				break;
			case TASK_STATE_FINISHED:
				taskQueue.removeTask(this);
				break;
			case TASK_STATE_CANCEL :
				taskQueue.removeTask(this);
				ret = true;
				break;
			case TASK_STATE_CANCELRUNNING:
				taskQueue.removeTask(this);
				ret = true;
				break;
		}
		// After this getTaskObject returns null, and TaskThread checks for that before running.
		taskObject = null;
		return ret;
	}
	
	public TaskObject getTaskObject() {
		return taskObject;
	}
	
	protected TaskThread getTaskThread() {
		return taskThread;
	}
	protected void setTaskThread(TaskThread taskThread) {
		this.taskThread = taskThread;
	}
	protected void setState(int state) {
		this.state = state;
	}
	public int getState() {
		return state;
	}
}
