/*
 * Checked exception whose getMessage returns exactly the constructor's message, which may be null.
 */
package com.milelio.ebook.logic;

public class SDNotEnouchSpaceException extends Exception {
	private String msg = null;

	public SDNotEnouchSpaceException(String msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
