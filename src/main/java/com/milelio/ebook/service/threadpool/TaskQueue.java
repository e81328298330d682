/*
 * Keeps waiting task handles in first-in, first-out order and starts TaskThread workers up to
 * maxThreadCount. addTask queues a handle and wakes one waiter. obtainTask blocks on this object's
 * monitor until there is work or the calling thread is marked terminated. idleCount, changed
 * through increaseIdleCount and decreaseIdleCount, decides whether addTask starts another thread.
 * Changes to the queue and to the thread list happen inside synchronized blocks on this object.
 */
package com.milelio.ebook.service.threadpool;

import java.util.LinkedList;
import java.util.Vector;

/**
 * 任务队列：保存等待的任务，并按需创建执行线程（不超过最大线程数）
 */
public class TaskQueue {
	/**
	 * 等待执行的任务
	 */
	private LinkedList<TaskHandleImpl> taskList = new LinkedList<TaskHandleImpl>();
	/**
	 * 执行线程
	 */
	private Vector<TaskThread> threads = new Vector<TaskThread>();
	/**
	 * 最大线程数
	 */
	private int maxThreadCount;
	/**
	 * 空闲线程数
	 */
	private int idleCount = 0;

	public TaskQueue(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}

	/**
	 * 添加任务：生成句柄与超时任务，放入队列，必要时创建线程
	 */
	public void addTask(TaskObject taskObject) {
		TaskHandleImpl taskHandle = new TaskHandleImpl(this, taskObject);
		// The timeout task is attached before the handle is queued, so it is in place before any
		// worker can take the task.
		taskObject.setTimeoutTask(new TimeoutTask(this, taskHandle));
		synchronized (this) {
			taskHandle.setState(TaskHandle.TASK_STATE_WAITING);
			taskList.add(taskHandle);
			// For example, with a maximum of 3, two threads and idleCount 0, a third thread
			// starts. Once three threads exist, the task simply waits in the list.
			if (idleCount <= 0 && threads.size() < maxThreadCount) {
				startThread();
			}
			// One notify per added task is enough, because workers wait only while the list is
			// empty.
			notify();
		}
	}

	/**
	 * 取出一个任务，无任务时等待
	 */
	public synchronized TaskHandleImpl obtainTask(TaskThread taskThread) throws InterruptedException {
		if (taskThread.isTerminate()) {
			return null;
		}
		// The loop checks again after each wake-up, because another worker may have taken the task
		// first.
		while (taskList.isEmpty()) {
			wait();
			if (taskThread.isTerminate()) {
				return null;
			}
		}
		TaskHandleImpl taskHandle = taskList.removeFirst();
		taskHandle.setTaskThread(taskThread);
		taskHandle.setState(TaskHandle.TASK_STATE_RUNNING);
		return taskHandle;
	}

	/**
	 * 删除等待中的任务
	 */
	public synchronized boolean removeTask(TaskHandleImpl taskHandle) {
		return taskList.remove(taskHandle);
	}

	/**
	 * 终止任务：等待中的移出队列，运行中的中断其线程
	 */
	public synchronized void terminateTaskRunning(TaskThread taskThread, TaskHandleImpl taskHandle) {
		// A running task becomes CANCELRUNNING, and any other state becomes CANCEL. The remove
		// that follows does nothing for a task already taken off the list.
		if (taskHandle.getState() == TaskHandle.TASK_STATE_RUNNING) {
			taskHandle.setState(TaskHandle.TASK_STATE_CANCELRUNNING);
		} else {
			taskHandle.setState(TaskHandle.TASK_STATE_CANCEL);
		}
		taskList.remove(taskHandle);
		if (taskThread != null) {
			taskThread.setTerminate(true);
			taskThread.interrupt();
			// Dropping the interrupted thread from the list frees a slot, so the check below can
			// start a replacement for the tasks still waiting.
			threads.remove(taskThread);
			// 被终止线程的等待任务交给新线程
			if (!taskList.isEmpty() && idleCount <= 0 && threads.size() < maxThreadCount) {
				startThread();
			}
		}
	}

	/**
	 * 新建执行线程（守护线程，空闲等待时不阻止进程结束）
	 */
	private void startThread() {
		TaskThread thread = new TaskThread(this);
		thread.setDaemon(true);
		threads.add(thread);
		thread.start();
	}

	public synchronized void increaseIdleCount() {
		idleCount++;
	}

	public synchronized void decreaseIdleCount() {
		idleCount--;
	}

	public synchronized int getThreadCount() {
		return threads.size();
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	public synchronized void deleteThread(TaskThread taskThread) {
		threads.remove(taskThread);
	}
}
