/*
 * Draws its image like a plain ImageView, except that onDraw draws nothing when the drawable is a
 * BitmapDrawable whose bitmap is null or has been recycled.
 */
package com.draravel.deviantart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageView2 extends ImageView {

	public ImageView2(Context context) {
		super(context);
	}

	public ImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable drawable = getDrawable();

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			// Canvas throws when asked to draw a recycled bitmap, so the whole drawing pass is
			// skipped instead of letting the frame fail.
			if (bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
				super.onDraw(canvas);
			}
		} else {
			super.onDraw(canvas);
		}
	}
}
