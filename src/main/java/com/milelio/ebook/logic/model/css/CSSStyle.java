/*
 * Holds one CSS rule: the selector name given at construction and a map from property name to
 * value. Hashtable accepts neither null keys nor null values, so addValue throws on either.
 */
package com.milelio.ebook.logic.model.css;

import java.util.Hashtable;

/**
 * 一条CSS规则：选择器名字和它的属性表
 */
public class CSSStyle {
	private String name;
	private Hashtable<String, String> attrs = new Hashtable<String, String>();

	public CSSStyle(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * 同名属性以后加入的为准
	 */
	public void addValue(String key, String value) {
		attrs.put(key, value);
	}

	/**
	 * 没有该属性时返回null
	 */
	public String getAttr(String key) {
		return attrs.get(key);
	}
}
