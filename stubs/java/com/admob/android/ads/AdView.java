package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's view (ads are an outside service that can't be had here): a plain
 * view that the layout inflates and that shows no ad. It keeps the listener it is given.
 */
public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
}
