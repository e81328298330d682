package cn.domob.android.ads;

/**
 * Stand-in for the Domob ads SDK's DomobAdManager. The publisher id is not used: no ad is ever
 * requested.
 */
public class DomobAdManager {

	public static void setPublisherId(String id) {
	}
}
