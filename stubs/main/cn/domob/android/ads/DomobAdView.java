package cn.domob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the Domob ads SDK's DomobAdView. A plain empty view: it requests and shows no ad
 * and reports nothing.
 */
public class DomobAdView extends LinearLayout {

	public DomobAdView(Context context) {
		super(context);
	}

	/**
	 * Used when the view is declared in a layout.
	 */
	public DomobAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRequestInterval(int seconds) {
	}

	public void setKeywords(String keywords) {
	}
}
