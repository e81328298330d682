/*
 * Maps the sixteen basic HTML color names to 0xRRGGBB integers through a table filled once, in the
 * static block, from two parallel arrays.
 */
package com.milelio.ebook.logic.model.css;

import java.util.Hashtable;

/**
 * CSS颜色名字与RGB值的对应
 */
public class CssConstants {
	// HTML 4 的16个基本颜色名
	private static String[] colorNames = { "black", "silver", "gray", "white", "maroon", "red",
			"purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" };
	/**
	 * Must stay in the same order and length as colorNames, because the static block pairs them by
	 * index.
	 */
	private static int[] colorValues = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000,
			0x800080, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF };
	private static Hashtable<String, Integer> colorTable = new Hashtable<String, Integer>();

	static {
		for (int i = 0; i < colorNames.length; i++) {
			colorTable.put(colorNames[i], colorValues[i]);
		}
	}

	/**
	 * 颜色名(不分大小写)转为0xRRGGBB，未知的名字返回-1
	 */
	public static int getColorValue(String colorName) {
		// The name is lowercased first, so "Red" gives 0xFF0000. Every stored value lies between 0
		// and 0xFFFFFF, so -1 cannot be confused with a real color.
		Integer value = colorTable.get(colorName.toLowerCase());
		return value != null ? value.intValue() : -1;
	}
}
