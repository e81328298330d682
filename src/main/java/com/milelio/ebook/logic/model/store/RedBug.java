/*
 * Voucher record with id, expiry and count, all kept as strings.
 */
package com.milelio.ebook.logic.model.store;

/**
 * 代金券
 *
 */
public class RedBug {
	
	public String id;
	public String expire;
	public String count;
}
