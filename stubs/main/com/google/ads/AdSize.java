package com.google.ads;

/**
 * Stand-in for the Google (AdMob) ads SDK's AdSize; the code uses BANNER only.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
