/*
 * Applies text styling for a text-style element, chosen by its element type code, then passes the
 * element to the base class's color, line-height and render steps. render always starts with
 * anti-aliasing and size 14. Types the switch does not match keep those defaults. So do types 16
 * and 18, whose helpers set nothing. onDraw defers entirely to the base.
 */
package com.milelio.ebook.render.container;

import android.graphics.Canvas;

import com.milelio.ebook.render.PaintField;
import com.milelio.ebook.render.SuperContainer;

/**
 * BasicContainer直接继承SuperContainer，不需要运算size
 * 这里是一些基本性质的元素
 * @see 适用元素  \w+ \b h\d+ (pre code kbd samp var) i b u font <br>B
 * */
public class BasicContainer extends SuperContainer {

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}

	@Override
	public void render() {
		p.setAntiAlias(true);
		p.setTextSize(14);
		
		// Each case only changes what differs from the defaults. Heading types 3 to 8 drop from
		// size 34 to 14 in steps of 4 and turn bold, so type 8 keeps the default size. Type 12
		// shares the bold path with 17, and 14 shares the italic path with 15.
		switch (element.getElementType()) {
		case 3:
			beginRenderH1();
			break;
		case 4:
			beginRenderH2();
			break;
		case 5:
			beginRenderH3();
			break;
		case 6:
			beginRenderH4();
			break;
		case 7:
			beginRenderH5();
			break;
		case 8:
			beginRenderH6();
			break;
		case 14:   // fall through
		case 15:
			beginRenderItalic();			
			break;
		case 12://fall through
		case 17:
			beginRenderBold();
			break;
		case 22:
			beginRenderU();
			break;
		case 16:
			beginRenderBig();
			break;
		case 18:
			beginRenderSmall();
			break;
		}
		// The base steps run after the switch, so they work with the paint state just chosen.
		super.renderColor();
		super.renderLineHeight();
		super.render();
	}
	
	private void beginRenderH1(){
		p.setTextSize(34);
		p.setTypeface(PaintField.BOLD);
	}
	
	private void beginRenderH2(){
		p.setTextSize(30);
		p.setTypeface(PaintField.BOLD);
	}
	
	private void beginRenderH3(){
		p.setTextSize(26);
		p.setTypeface(PaintField.BOLD);
	}
	
	private void beginRenderH4(){
		p.setTextSize(22);
		p.setTypeface(PaintField.BOLD);
	}
	
	private void beginRenderH5(){
		p.setTextSize(18);
		p.setTypeface(PaintField.BOLD);
	}
	
	private void beginRenderH6(){
		p.setTextSize(14);
		p.setTypeface(PaintField.BOLD);
	}	
	
	private void beginRenderBold(){
		p.setTypeface(PaintField.BOLD);
	}
	
	private void beginRenderItalic(){
		p.setTypeface(PaintField.ITALIC);
	}
	
	private void beginRenderBig(){
		//TODO warn about it
	}
	
	private void beginRenderSmall(){
	}
	
	private void beginRenderU(){
		p.setUnderlineText(true);
	}
	
	
	
	
	
	
}
