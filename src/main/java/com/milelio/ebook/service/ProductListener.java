/*
 * Callback pair: one call for deleting all items, and one for deleting a single item given its id.
 */
package com.milelio.ebook.service;

public interface ProductListener {
	public void onAllDel();
	public void onSingleDel(String id);
}
