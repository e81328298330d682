/*
 * Overrides both render and onDraw with empty bodies, so the element sets no paint and draws
 * nothing.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * TextAreaContainer继承自SuperContainer
 * */
public class TextAreaContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
		
	}

	@Override
	public void render() {
		
	}
}
