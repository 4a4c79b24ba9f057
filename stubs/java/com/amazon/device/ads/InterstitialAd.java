/*
 * The context is ignored and there is no loadAd or showAd, both of which the SDK class has.
 */
package com.amazon.device.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK class of the same name, which no registry serves. It does nothing: it
 * shows no ads and makes no network call.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}
}
