/*
 * Overrides render and onDraw with empty bodies, so the element sets no paint state and draws
 * nothing.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * HrContainer继承SuperContainer
 * 这里是<hr>元素
 * */
public class HrContainer extends SuperContainer {
	
	@Override
	public void onDraw(Canvas canvas) {
		
	}

	@Override
	public void render() {
	}

}
