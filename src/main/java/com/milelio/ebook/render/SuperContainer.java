/*
 * Base node of the render tree. add links each child to its parent, and render configures styling
 * and recurses into the children. obtainSize walks the tree and hands each child to LayoutEntry
 * for pagination. Each container owns a Paint, but text children draw with their parent's.
 * Subclasses override onDraw, render and obtainSize.
 */
package com.milelio.ebook.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.milelio.ebook.logic.model.css.CssConstants;
import com.milelio.ebook.logic.model.epub.EpubHtmlNode;
import com.milelio.ebook.logic.model.html.HTMLElement;
import com.milelio.ebook.render.component.TextComponent;
import com.milelio.ebook.render.container.HyperContainer;
import com.milelio.ebook.render.container.ImgContainer;
import com.milelio.ebook.util.Util;

import java.util.Iterator;
import java.util.Vector;

public class SuperContainer {
	
	public Vector<SuperContainer> components = null;
	
	public SuperContainer parent;
	
	protected HTMLElement element;
	
	protected float x;
	
	protected float y;
	
	protected float height;
	
	protected float width;
	
	//画笔
	public Paint p = new Paint();
	
	public int foregroundColor = PaintField.DEFAULT_COLOR;
	
	public int backgroundColor = PaintField.BACK_COLOR;
	
	public float lineHeight = 1.1f;
	
	public void setElement(HTMLElement element) {
		this.element = element;
	}
	
	/**
	 * Sets the child's parent before storing it, because children read the parent's Paint, color
	 * and line height; the vector is created on the first add.
	 */
	public void add(SuperContainer cmp){
		//设置父子关系
		cmp.parent = this;
		if(components == null){
			components = new Vector<SuperContainer>();
			components.add(cmp);
		}else{
			components.add(cmp);
		}
	}
	
	public void obtainCSSSize(){
		render();		
	}
	
	/**
	 * Text and image children go straight to their own obtainSize; any other child is attached
	 * whole to the last page before its own children are laid out.
	 */
	public void obtainSize(EpubHtmlNode root){
		if(components != null){
			Iterator<SuperContainer> it = components.iterator();
			while(it.hasNext()){
				SuperContainer temp = it.next();
				if(temp instanceof TextComponent){
					temp.obtainSize(root);
				}else if(temp instanceof ImgContainer){
					temp.obtainSize(root);
				}else{
					LayoutEntry.layout(root, temp);
					temp.obtainSize(root);
				}
			}
		}
	}
	
	public void onDraw(Canvas c){
		
	}
	
	public void render(){
		
		// Only the root sets antialiasing and the default size of 14 and reads its color and line
		// height; other base containers only recurse.
		if(parent == null){
			p.setAntiAlias(true);
			p.setTextSize(PaintField.DEF_SIZE);
			
			renderColor();
			renderLineHeight();
		}
		
		if(components != null){
			Iterator<SuperContainer> it = components.iterator();
			while(it.hasNext()){
				SuperContainer temp = it.next();
				temp.render();
			}
		}
		
	}
	
	/**
	 * element must be set, since getAttribute is called on it unconditionally. "150%" gives 1.5,
	 * and a plain number is used as is. Values below 1.1, and input that cannot be parsed, leave
	 * the current value, which defaults to 1.1.
	 */
	public void renderLineHeight(){
		String height = element.getAttribute("line-height");
		if(height != null){
			if(height.endsWith("%")){
				String temp = height.substring(0,height.length()-1);
				if(temp.matches("^[0-9]+")){
					float value = Float.parseFloat(temp) / 100;
					if(value >= 1.1F){
						lineHeight = value;
					}
				}
			}else{
				try{
					float temp = Float.parseFloat(height);
					if(temp >= 1.1F){
						lineHeight = temp ;
					}
				}catch(NumberFormatException e){
				
				}
			}
		}else{
			if(parent != null){
				lineHeight = parent.lineHeight;
			}
		}
	}
	
	
	/**
	 * Names are looked up in CssConstants, where -1 means unknown; only "#rrggbb" with six hex
	 * digits is parsed, so "#fff" is ignored. Without the attribute the parent's color is
	 * inherited, except by a HyperContainer, which keeps its own.
	 */
	public void renderColor(){
		//颜色
		String strTemp = element.getAttribute("color");
		if(strTemp != null){
			boolean isWord = strTemp.matches("^[A-Za-z]+");
			if(isWord){
				int value = CssConstants.getColorValue(strTemp);
				if(value != -1){
					this.foregroundColor = value;
				}
			}else{
				String low = strTemp.toLowerCase();
				if(low.startsWith("#")){
					int len = low.length();
					if(len == 7){
						int value = Integer.parseInt(low.substring(1, len),16);
						this.foregroundColor = value;
					}
				}else if(low.startsWith("rgb(")){
					int value = Util.excuteRgb(low);
					if(value != -1){
						this.foregroundColor = value;
					}
				}
			}
		}else{
			if(parent != null && !( this instanceof HyperContainer)){
				this.foregroundColor = parent.foregroundColor;
			}
		}
	}
	
	
}
