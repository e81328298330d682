/*
 * Both render and onDraw override the base with empty bodies, so this element applies no paint
 * settings and draws nothing itself.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * FormContainer直接继承SuperContainer，不需要运算size（childs决定）
 * 这里是<form>元素
 * */
public class FormContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {

	}

	@Override
	public void render() {

	}
}
