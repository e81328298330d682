/*
 * Handles its element with empty render and onDraw overrides, so it sets no paint and draws
 * nothing.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * BrContainer直接继承SuperContainer，不需要运算size
 * 这里是<br>元素
 * */
public class BrContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
	}

	@Override
	public void render() {
	}
}
