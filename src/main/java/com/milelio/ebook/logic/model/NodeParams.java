/*
 * Holds one styled run of a paragraph: its text plus the font family and colour used to draw it.
 */
package com.milelio.ebook.logic.model;

/**
 * 单个节点属性类
 * 
 */
public class NodeParams {
	public String content;
	public String fontFamily;
	public String fontColor;

	public NodeParams(String content, String fontFamily, String fontColor) {
		super();
		this.content = content;
		this.fontFamily = fontFamily;
		this.fontColor = fontColor;
	}
}
