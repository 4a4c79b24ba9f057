/*
 * Shows a single Drawable that can be pinch-zoomed, and double-tapped to switch between
 * fit-to-view and 1:1 scale. Touch events go to a MultiTouchController built around this view. The
 * view reports its current scale through getPositionAndScale and takes new scales in
 * setPositionAndScale, then resizes the drawable's bounds around the touch point and redraws. The
 * shared state is mDrawable and scale. scale stays null until the view is sized, or is given a
 * drawable while already sized, and configureBounds and onDraw do nothing while either field is
 * null.
 */
package com.draravel.deviantart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchImageView extends View implements
		MultiTouchController.MultiTouchObjectCanvas<Drawable> {
	private Drawable mDrawable = null;

	// the scale for the Drawable
	private Float scale = null;

	/**
	 * Built with this view as its MultiTouchObjectCanvas, so the interface methods below are the
	 * callbacks it is given.
	 */
	private MultiTouchController<Drawable> multiTouchController = new MultiTouchController<Drawable>(
			this);

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void configureBounds() {
		configureBounds(.5f, .5f);
	}

	private void configureBounds(float xFraction, float yFraction) {
		// Resize the current bounds to the scaled size, growing around the given fraction point.
		final Drawable d = getDrawable();
		if (d == null || scale == null) {
			return;
		}
		Rect r = d.getBounds();

		int originW = getImageSize().x;
		int originH = getImageSize().y;

		float newW = scale * originW;
		float newH = scale * originH;

		int bW = r.width();
		int bH = r.height();

		int dx, dy, dh, dw;

		// The size change is split by fraction so that the fraction point stays fixed. Example:
		// bounds 100 wide, new width 200, xFraction 0.25 gives dx 25 and dw 75, and the quarter
		// point stays put.
		dx = Math.round((newW - bW) * xFraction);
		dw = Math.round((newW - bW) * (1f - xFraction));
		dy = Math.round((newH - bH) * yFraction);
		dh = Math.round((newH - bH) * (1f - yFraction));

		r = new Rect(r.left - dx, r.top - dy, r.right + dw, r.bottom + dh);

		// Every bounds change passes through adjustRect before setBounds.
		adjustRect(r);

		d.setBounds(r);
	}

	/**
	 * 1:1 drawable size
	 */
	private Point getImageSize() {
		// The bounds for the Drawable in 1:1 scale.
		final Drawable d = getDrawable();
		int originW, originH;
		if (d == null) {
			originW = 0;
			originH = 0;
		} else if (d instanceof BitmapDrawable) {
			// Raw bitmap pixels are used instead of the intrinsic size, which BitmapDrawable
			// scales by screen density, so that scale 1 shows one image pixel per screen pixel.
			originW = ((BitmapDrawable) d).getBitmap().getWidth();
			originH = ((BitmapDrawable) d).getBitmap().getHeight();
		} else {
			originW = d.getIntrinsicWidth();
			originH = d.getIntrinsicHeight();
		}
		return new Point(originW, originH);
	}

	private float getInitialScale() {
		int originW = getImageSize().x;
		int originH = getImageSize().y;
		
		int windowW = getWidth();
		int windowH = getHeight();

		// Takes the tighter of the two axis ratios and caps it at 1, so small images are never
		// enlarged. A 2000x1000 image in a 1000x800 view gives min(0.5, 0.8) = 0.5, and a 400x300
		// image gives 1.
		float scale = Math.min(windowW / ((float) originW),
				windowH / (float) originH);
		
		return scale >= 1.0f ? 1.0f : scale;

	}

	private void updateDrawable(Drawable d) {
		// Detaching the old drawable keeps it from invalidating or scheduling work on this view
		// after it is replaced.
		if (mDrawable != null) {
			mDrawable.setCallback(null);
			unscheduleDrawable(mDrawable);
		}
		mDrawable = d;
		if (d != null) {
			d.setCallback(this);
			if (d.isStateful()) {
				d.setState(getDrawableState());
			}
		}
	}

	private void zoomToFit() {
		scale = getInitialScale();
		configureBounds();
		invalidate();
	}

	private void zoomToReal() {
		scale = 1.0f;
		configureBounds();
		invalidate();
	}

	public void adjustRect(Rect r) {
		// On each axis, a rect no larger than the view is centered, and a larger one is slid so
		// that no gap shows at either edge. Example: view 500 wide, rect 40..740 becomes 0..700.
		if (r.width() <= getWidth()) {
			r.left = Math.round((getWidth() - r.width()) / 2f);
			r.right = getWidth() - r.left;
		} else {
			if (r.left > 0) {
				r.right -= r.left;
				r.left = 0;
			}
			if (r.right < getWidth()) {
				r.left += getWidth() - r.right;
				r.right = getWidth();
			}
		}

		if (r.height() <= getHeight()) {
			r.top = Math.round((getHeight() - r.height()) / 2f);
			r.bottom = getHeight() - r.top;
		} else {
			if (r.top > 0) {
				r.bottom -= r.top;
				r.top = 0;
			}
			if (r.bottom < getHeight()) {
				r.top += getHeight() - r.bottom;
				r.bottom = getHeight();
			}
		}
	}

	public Drawable getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
		return this.getDrawable();
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public void getPositionAndScale(Drawable obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// Only the scale comes from this view; offsets, per-axis scales and angle are echoed back
		// from the output object with their flags false.
		objPosAndScaleOut.set(objPosAndScaleOut.getXOff(),
				objPosAndScaleOut.getYOff(), true, scale, false,
				objPosAndScaleOut.getScaleX(), objPosAndScaleOut.getScaleY(),
				false, objPosAndScaleOut.getAngle());
	}

	public void onDoubleTap() {
		// A scale within 0.001 of the fit scale counts as fit, so a double tap goes from fit to
		// 1:1, and from any other zoom back to fit.
		if (Math.abs(scale - getInitialScale()) < 0.001) {
			zoomToReal();
		} else {
			zoomToFit();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawable == null || scale == null) {
			return;
		}

		if (mDrawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) mDrawable;
			if (bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
				mDrawable.draw(canvas);
			}
		} else {
			mDrawable.draw(canvas);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the fit scale, so any zoom is reset to fit.
		scale = getInitialScale();
		configureBounds();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}

	public void selectObject(Drawable obj, MultiTouchController.PointInfo touchPoint) {
	}

	public void setImageDrawable(Drawable drawable) {
		if (mDrawable != drawable) {
			updateDrawable(drawable);
			// Before layout the size is 0, so fitting is left to onSizeChanged. Resetting the
			// controller makes the next pinch start from the new scale.
			if (getWidth() > 0 && getHeight() > 0) {
				scale = getInitialScale();
				multiTouchController.reset(scale);
				configureBounds();
			}
			requestLayout();
			invalidate();
		}
	}

	public boolean setPositionAndScale(Drawable obj, MultiTouchController.PositionAndScale newObjPosAndScale,
			MultiTouchController.PointInfo touchPoint) {
		// update the scale
		float newScale = newObjPosAndScale.getScale();
		if (newScale != scale) {
			scale = newScale;

			// get the Drawable's current bounds and rescale around the touch point
			Rect r = getDrawable().getBounds();
			// Touch position as a fraction of the current bounds. Example: x 150 on bounds
			// 100..300 gives 0.25.
			float xFraction = (touchPoint.getX() - r.left) / r.width();
			float yFraction = (touchPoint.getY() - r.top) / r.height();

			configureBounds(xFraction, yFraction);

			invalidate();
		}
		return true;
	}
}
