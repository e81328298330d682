package com.milelio.ebook.service.http;

import java.util.Observable;

public class HttpObservable extends Observable {
	
	private static HttpObservable instance;
	
	private HttpObservable() {
		
	}
	
	/**
	 * Created lazily on the first call, without locking.
	 */
	public static HttpObservable getInstance() {
		if (instance == null) {
			instance = new HttpObservable();
		}
		return instance;
	}
	
	/**
	 * Notify all registered connection tasks; each one cancels its connection and removes itself as observer.
	 * @param currentStatus status code passed to the observers
	 */
	public void noyifyHttp(int currentStatus) {
		// setChanged must come first, or notifyObservers sends nothing.
		setChanged();
		notifyObservers(currentStatus);
	}
}
