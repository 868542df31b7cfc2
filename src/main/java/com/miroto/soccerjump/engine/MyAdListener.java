package com.miroto.soccerjump.engine;

import com.admob.android.ads.AdListener;

/**
 * Listens to the ad view of AndroidActivity.
 */
public class MyAdListener implements AdListener {
}
