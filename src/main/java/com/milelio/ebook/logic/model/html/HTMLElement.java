/*
 * Wraps one HtmlCleaner TagNode with a numeric tag code from HtmlConstants, gathered text and
 * child elements. It also looks up a CSS property for that node in the style list found by its
 * stylesheet path. setPath must be called before getAttribute, or getAttribute returns null.
 */
package com.milelio.ebook.logic.model.html;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.model.css.CSSStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.htmlcleaner.TagNode;

public class HTMLElement  {
	private int tag;   //节点类型
	private String css_path;
	private StringBuffer text;  //节点文本

	private TagNode node;
	private List<HTMLElement> child = new ArrayList<HTMLElement>();  //子节点
	private String colorValue;
	
	public HTMLElement()
	{
		tag = 0;
		text = new StringBuffer();
	}
	
	/**
	 * getSrc, getHref and getAttribute read from n, so elements that use them need this
	 * constructor with a non-null node.
	 */
	public HTMLElement(int t, TagNode n)
	{
		this.tag = t;
		this.node = n;
		text = new StringBuffer();
	}
	

	public void setPath(String path)
	{
		this.css_path = path;
	}

	public int getElementType()
	{
		return tag;
	}
	
	public void setText(String value)
	{
		// Each call appends instead of replacing and adds a trailing space, so setText("a") then
		// setText("b") gives "a b ".
		text.append(value + " ");
	}
	
	public String getText()
	{
		return text.toString();
	}
	
	public TagNode getNode()
	{
		return node;
	}
	
	public void addChild(HTMLElement ele)
	{
		child.add(ele);
	}
	
	public String getSrc()
	{
		return node.getAttributeByName("src");
	}
	
	public String getHref()
	{
		return node.getAttributeByName("href");
	}
	
	// 按优先级返回样式值：ID 选择器 > class 选择器 > 标签名
	public String getAttribute(String key)
	{
		String name = HtmlConstants.getTagName(tag);
		String className = node.getAttributeByName("class");
		String id = node.getAttributeByName("id");
		String value = null;
		String value_id = null;
		String value_class = null;
		String value_name = null;
		
		if (css_path != null) {
			List<CSSStyle> css = FusionCode.nav.getCss(css_path);
			if (css != null) {
				
				Iterator<CSSStyle> iter = css.iterator();
				while (iter.hasNext()) {
					CSSStyle style = iter.next();
					String key_name = style.getName();

					// These are else-if branches, so a selector equal to the tag name is never
					// also tested as a class or id selector.
					if (key_name.equals(name)) {
						value_name = style.getAttr(key);
					} else if (className != null && key_name.matches(".*\\." + Pattern.quote(className) + "(?![\\w-]).*")) {
						value_class = style.getAttr(key);
					} else if (key_name.contains("#" + id)) {
						value_id = style.getAttr(key);
					} 
						
				}
					// Within each kind, the last matching style in list order wins, because each
					// later match overwrites the value.
					if (value_id != null) {
						value = value_id;
						return value;
					} else if (value_class != null) {
						value = value_class;
						return value;
					}else if (value_name != null) {
						value = value_name;
						return value;
					}
					

			}
		}
		return null;
	
	}
}
