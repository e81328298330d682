/*
 * Renders a link-style element as text at size 14 with anti-aliasing. If the element has an href,
 * it also underlines the text and sets foregroundColor to 255 before the base steps run.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.SuperContainer;

/**
 * HyperContainer继承SuperContainer
 * 这里是<a>元素
 * */
public class HyperContainer extends SuperContainer {
	
	private String url;
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void render() {
		p.setAntiAlias(true);
		p.setTextSize(14);
		if(hasHref()){
			p.setUnderlineText(true);
			foregroundColor = 255;
		}
		super.renderColor();
		super.renderLineHeight();
		super.render();
	}
	
	private boolean hasHref(){
		// Stores the href in url as a side effect. A null value means no underline.
		url = element.getHref();
		return url != null;
	}
}
