/*
 * render and onDraw replace the base versions with empty bodies, so nothing is styled or drawn for
 * this element.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * SelectContainer继承自SuperContainer 不需要计算childs
 * */
public class SelectContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
	}

	@Override
	public void render() {
		
	}	
}
