/*
 * Static state for the store/shelf flip. init captures both views into the LogicFace covers and
 * hides them. startAnimation sets the starting angle and direction, which OpenGLRenderer then
 * steps once per frame.
 */
package com.milelio.ebook.util.rotation;

import android.view.View;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.util.Util;

public class EBookAnimation
{
	public static boolean reverse = false;
	public static float angle = 0;// 旋转的角度
	public static final int TO_SHELF = 1;
	public static final int TO_STORE = 2;

	/**
	 * 初始化数据
	 * 
	 * @param pStoreView
	 * @param pShelfView
	 */
	public static void init(View pStoreView, View pShelfView)
	{
		// 获取书城和书架视图的截图
		LogicFace.store_Cover = Util.takeScreenShot(pStoreView,
				pStoreView.getWidth(), pStoreView.getHeight());
		LogicFace.shelf_Cover = Util.takeScreenShot(pShelfView,
				pShelfView.getWidth(), pShelfView.getHeight());

		// Both views are hidden so that only the rendered captures show during the flip.
		pStoreView.setVisibility(View.INVISIBLE);
		pShelfView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 开始动画
	 */
	public static void startAnimation(boolean gotoNextActivityFlag)
	{
		// If true, the angle starts at 0 and counts up toward 180 (shelf). If false, it starts at
		// 180 and counts down toward 0 (store).
		if (gotoNextActivityFlag)
		{
			angle = 0;
			reverse = false;
		} else
		{
			angle = 180;
			reverse = true;
		}
	}
}
