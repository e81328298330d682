/*
 * Shared paint defaults: RGB colors with no alpha byte (so TextComponent sets alpha to 255 after
 * setColor), the base text size, bold and italic typefaces, and heading sizes that shrink by four
 * from 34 to 14.
 */
package com.milelio.ebook.render;

import android.graphics.Typeface;

public class PaintField {
	
	//前景色
	public final static int DEFAULT_COLOR = 0x000000;
	
	//背景色
	public final static int BACK_COLOR = 0xFFFFFF;
	
	//超链接色
	public final static int HYPER_COLOR = 0x0000FF;
	
	//默认字号
	public final static float DEF_SIZE = 14.0f;
	
	//加粗字体
	public final static Typeface BOLD = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
	
	//斜体字体
	public final static Typeface ITALIC = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
	
	public final static float H1_SIZE = 34.0f;
	
	public final static float H2_SIZE = 30.0f;
	
	public final static float H3_SIZE = 26.0f;
	
	public final static float H4_SIZE = 22.0f;
	
	public final static float H5_SIZE = 18.0f;
	
	public final static float H6_SIZE = 14.0f;
	
}
