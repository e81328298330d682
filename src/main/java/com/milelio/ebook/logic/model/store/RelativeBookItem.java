/*
 * Holds two RelativeItem lists, recoms and others, each created empty so items can be added at
 * once.
 */
package com.milelio.ebook.logic.model.store;

import java.util.ArrayList;

public class RelativeBookItem {
	
	public ArrayList<RelativeItem> recoms = new ArrayList<RelativeItem>();
	public ArrayList<RelativeItem> others = new ArrayList<RelativeItem>();

}
