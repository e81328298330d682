/*
 * Both render and onDraw override the base with empty bodies, so this element draws nothing
 * itself.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * InputContainer继承自SuperContainer，不需要计算childs
 * */
public class InputContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
		
	}

	@Override
	public void render() {
		
	}
}
