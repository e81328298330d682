/*
 * Draws shelf boards under the grid before GridView draws its children, so the covers appear on
 * top of the boards.
 */
package com.milelio.ebook.ui.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 书架（翻页模式）的 Grid：每一排封面下面画一块书架隔板，空白处也按排高画满。
 */
public class ShelvesView extends GridView {
	private Paint boardPaint = new Paint();
	private Paint edgePaint = new Paint();

	public ShelvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		boardPaint.setColor(0xFFA0703C);
		edgePaint.setColor(0xFF6B4423);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int count = getChildCount();
		int width = getWidth();
		int height = getHeight();
		float density = getResources().getDisplayMetrics().density;
		int board = (int) (12 * density);
		if (count > 0) {
			View first = getChildAt(0);
			// Rows are taken to be equal in height, so one row plus the spacing gives the board
			// pitch; the step > 0 check prevents an endless loop on zero-height children.
			int step = first.getHeight() + getVerticalSpacing();
			if (step > 0) {
				// 从第一排的底部开始，每排一块隔板
				for (int y = first.getBottom(); y - board < height; y += step) {
					canvas.drawRect(0, y - board / 2, width, y + board / 2, boardPaint);
					canvas.drawRect(0, y + board / 2 - density * 2, width, y + board / 2, edgePaint);
				}
			}
		}
		super.dispatchDraw(canvas);
	}
}
