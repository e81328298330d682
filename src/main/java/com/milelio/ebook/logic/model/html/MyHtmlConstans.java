/*
 * Provides one shared pair of lookup tables that the HTML parser uses to decide which tags it
 * handles and which tags each count as one paragraph. Both tables are built once in the
 * constructor from the arrays above.
 */
package com.milelio.ebook.logic.model.html;

import java.util.Hashtable;

/**
 * HtmlParse所用的标签表：支持的标签，以及算作一个段落的标签
 */
public class MyHtmlConstans {
	private static MyHtmlConstans instance = null;
	// 目前支持的HTML元素，与HtmlConstants.myHtmlValueTable相同
	private String[] supportedNodes = { "div", "meta", "br", "h1", "h2", "h3", "h4", "h5", "h6", "img", "span", "head", "title", "body", "html", "p" };
	// 需要计算段落数的标签：每个都是一个段落。div不在内，否则其中的<p>会多出一个空段落头
	private String[] needCalNodes = { "h1", "h2", "h3", "h4", "h5", "h6", "p" };
	/**
	 * The stored value is the array index, but lookups only test whether a key is present.
	 */
	private Hashtable<String, Integer> supportedTable = new Hashtable<String, Integer>();
	private Hashtable<String, Integer> needCalTable = new Hashtable<String, Integer>();

	private MyHtmlConstans() {
		for (int i = 0; i < supportedNodes.length; i++) {
			supportedTable.put(supportedNodes[i], i);
		}
		for (int i = 0; i < needCalNodes.length; i++) {
			needCalTable.put(needCalNodes[i], i);
		}
	}

	public static MyHtmlConstans getInstance() {
		if (instance == null) {
			instance = new MyHtmlConstans();
		}
		return instance;
	}

	// 判断一个节点是否支持
	public boolean isSupportedNode(String nodeName) {
		// Lookup is exact and case-sensitive, so "P" or "DIV" is not found; null throws, because
		// Hashtable rejects null keys.
		return supportedTable.get(nodeName) != null;
	}

	// 判断一个节点是否为段落(tagPCount加一)
	public boolean isNeedCalNode(String nodeName) {
		return needCalTable.get(nodeName) != null;
	}
}
