/*
 * Order result whose redBugs list starts empty rather than null, ready for appending.
 */
package com.milelio.ebook.logic.model.store;

import java.util.ArrayList;
import java.util.List;

//下单结果
public class OrderResult {
	
	public String balance;
	
	public String red_total;
	
	public List<RedBug> redBugs = new ArrayList<RedBug>();   
}
