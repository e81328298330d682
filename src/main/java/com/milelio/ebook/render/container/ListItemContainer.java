/*
 * Renders a list item as default text, anti-aliased at size 14, then runs the base color,
 * line-height and render steps. Drawing is left entirely to the base onDraw.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * ListItemContainer继承自SuperContainer
 * 这里是li元素
 * */
public class ListItemContainer extends SuperContainer {
	
	@Override
	public void render() {
		p.setAntiAlias(true);
		p.setTextSize(14); //default font size
		super.renderColor();
		super.renderLineHeight();
		super.render();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}
}
