/*
 * Holds one laid-out page: its viewport size, its containers, its global number and its url.
 * Layout code records the used height with setCurrentH, and draw paints the containers in the
 * order they were added.
 */
package com.milelio.ebook.logic.model.epub;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

import java.util.Iterator;
import java.util.Vector;

/**
 * 每页的数据信息
 */
public class EpubPage {
	
	//下面保存的是这页数据元素
	public Vector<SuperContainer> componentList = null;
	//页的宽度
	private float viewPortWidth;
	//页的高度
	private float viewPortHeight;
	//当前的高度（在测页面树的时候控制）
	private float height;
	//路径
	private String url;
	//全局的页码数
	private int num;
	
	public EpubPage(String url, float w, float h) {
		viewPortWidth = w;
		viewPortHeight = h;
		this.url = url;
		componentList = new Vector<SuperContainer>(2, 2);
	}
	
	public void setNum(int num) {
		this.num = num;
	}
	
	public int getNum() {
		return num;
	}
	
	public String getUrl() {
		return url;
	}
	
	public float getW() {
		return viewPortWidth;
	}

	public float getH() {
		return viewPortHeight;
	}
	
	public void add(SuperContainer node) {
		componentList.add(node);
	}
	
	/**
	 * Example: a height of 800 with 650 used leaves 150; the result goes negative when more than
	 * 800 is used.
	 */
	public float getDisableHeight() {
		return viewPortHeight - height;
	}
	
	public void setCurrentH(float h) {
		height = h;
	}
	
	public float getCurrentH() {
		return height;
	}
	
	public void draw(Canvas canvas) {
		Iterator<SuperContainer> it = componentList.iterator();
		while(it.hasNext()){
			SuperContainer sc = it.next(); 
			sc.onDraw(canvas);
		}
	}
}
