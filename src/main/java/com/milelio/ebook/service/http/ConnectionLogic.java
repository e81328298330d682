/*
 * Lazily created singleton that routes connection tasks into three separate TaskQueue instances.
 * The general request queue and the upload queue are each built with maxCount 10, and the product
 * queue with 1. A caller chooses the queue by which add method it calls.
 */
package com.milelio.ebook.service.http;

import com.milelio.ebook.service.threadpool.TaskQueue;

public class ConnectionLogic {
	
	private ConnectionLogic(){}
	private static ConnectionLogic instance = null;
	
	private final static int maxCount = 10;
	
	private TaskQueue requestQueue = new TaskQueue(maxCount);
	
	private TaskQueue uploadQueue = new TaskQueue(maxCount);
	
	private TaskQueue productQueue = new TaskQueue(1);
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance and all callers
	 * share the same queues.
	 */
	public static synchronized ConnectionLogic getInstance(){
		if(instance == null){
			instance = new ConnectionLogic();
		}
		return instance;
	}
	
	public void addRequest(ConnectionTask req){
		if(requestQueue != null){
			requestQueue.addTask(req);
		}
	}
	
	public void addUploadRequest(ConnectionTask req){
		if(uploadQueue != null){
			uploadQueue.addTask(req);
		}
	}
	
	public void addProductRequest(ConnectionTask req){
		if(productQueue != null){
			productQueue.addTask(req);
		}
	}
}
