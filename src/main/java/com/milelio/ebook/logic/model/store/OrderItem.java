/*
 * Order entry: ecoin, amount, order id and a RedBug list that starts null.
 */
package com.milelio.ebook.logic.model.store;

import java.util.List;

public class OrderItem {
	public String ecoin;
	
	public String amount;
	
	public String order_id;
	
	public List<RedBug> redBugs;
}
