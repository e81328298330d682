/*
 * Overrides render and onDraw with empty bodies, so this element applies no paint state and draws
 * nothing.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * MarqueeContainer继承自SuperContainer，不需要计算childs
 * */
public class MarqueeContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
		
	}

	@Override
	public void render() {
		
	}
}
