/*
 * Container for list elements. Its render and onDraw override the base with empty bodies, so the
 * list itself sets no paint and draws nothing.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * ListContainer继承自SuperContainer，加上子元素属性算出自己
 * 这里表示类似ol0 ol1 ol2 ul之类的元素
 * Tips：ol 和ul之间的scope是一样的
 * */
public class ListContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
		
	}

	@Override
	public void render() {
		
	}
}
