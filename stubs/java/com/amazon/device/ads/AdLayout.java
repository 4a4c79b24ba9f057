/*
 * Only the two view constructors exist; the SDK class also has loadAd and destroy, which are
 * absent here.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK class of the same name, which no registry serves. It is an empty
 * FrameLayout: it shows no ads and makes no network call.
 */
public class AdLayout extends FrameLayout {

	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
