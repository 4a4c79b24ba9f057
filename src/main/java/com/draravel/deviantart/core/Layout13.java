/*
 * Picks a grid column count from the screen width in dp, at one column per 160 dp. It clamps the
 * result to 2–3 columns in portrait and 4–6 in landscape. For example, 600 dp in landscape gives
 * 600 / 160 = 3, which is raised to 4. screenWidthDp requires API 13.
 */
package com.draravel.deviantart.core;

import android.annotation.TargetApi;
import android.content.res.Configuration;

@TargetApi(13)
public class Layout13 {

	public static int getDynamicColumnNumber(Configuration config) {
		int width = config.screenWidthDp;

		final boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		int column = width / 160;

		int min = isLandscape ? 4 : 2;
		int max = isLandscape ? 6 : 3;

		if (column > max)
			column = max;
		if (column < min)
			column = min;
		return column;
	}
}
