/*
 * A GridView with only the two-argument constructor used when inflating from layout; it adds no
 * behaviour.
 */
package com.milelio.ebook.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 推荐应用的 Grid（布局 recomapp）。
 */
public class RecomAppView extends GridView {

	public RecomAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
