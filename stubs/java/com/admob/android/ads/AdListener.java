package com.admob.android.ads;

/**
 * Stand-in for the ad service's listener type that AdView.setAdListener takes. The stand-in view
 * shows no ad, so it calls nothing on it.
 */
public interface AdListener {
}
