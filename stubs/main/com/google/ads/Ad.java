package com.google.ads;

/**
 * Stand-in for the Google (AdMob) ads SDK's Ad interface. Only the type is used, as the argument
 * of the AdListener callbacks; this project never receives one.
 */
public interface Ad {
}
