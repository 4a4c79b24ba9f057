package com.draravel.deviantart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF decoded into a Movie, looping for as long as the view is drawn. The movie
 * is centered; when scalable it is scaled up or down to fit the view, otherwise it is only ever
 * shrunk, never shown larger than its natural size. Without a movie the view wraps to 0x0.
 */
public class GifMovieView extends View {

	/**
	 * Used as the loop length when the movie reports no duration, as single-frame GIFs do.
	 */
	private static final int DEFAULT_DURATION = 1000;

	private Movie movie;

	private boolean scalable = true;

	/**
	 * Uptime of the first frame drawn for the current movie, or 0 before it is drawn.
	 */
	private long start;

	public GifMovieView(Context context) {
		super(context);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie.draw does not work on a hardware-accelerated canvas.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Shows the movie from its first frame. Null clears the view.
	 */
	public void setMovie(Movie movie) {
		this.movie = movie;
		start = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * True (the default) lets the movie grow beyond its natural size to fill the view.
	 */
	public void setScalable(boolean scalable) {
		if (this.scalable != scalable) {
			this.scalable = scalable;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Scale that fits a movie into the given space, capped at 1 when not scalable. A negative
	 * width or height means that side is unbounded; with both unbounded the scale is 1.
	 */
	private float fitScale(int width, int height) {
		float scale = Float.MAX_VALUE;
		if (width >= 0) {
			scale = width / (float) movie.width();
		}
		if (height >= 0) {
			scale = Math.min(scale, height / (float) movie.height());
		}
		if (scale == Float.MAX_VALUE || !scalable) {
			scale = Math.min(scale, 1f);
		}
		return scale;
	}

	private boolean hasContent() {
		return movie != null && movie.width() > 0 && movie.height() > 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();

		int width = 0;
		int height = 0;
		if (hasContent()) {
			int availW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? -1
					: Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingW);
			int availH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? -1
					: Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - paddingH);
			float scale = fitScale(availW, availH);
			width = Math.round(movie.width() * scale) + paddingW;
			height = Math.round(movie.height() * scale) + paddingH;
		}

		// An exact size from the layout wins; the movie is then fitted and centered inside it.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasContent()) {
			return;
		}

		long now = SystemClock.uptimeMillis();
		if (start == 0) {
			start = now;
		}
		int duration = movie.duration();
		if (duration <= 0) {
			duration = DEFAULT_DURATION;
		}
		movie.setTime((int) ((now - start) % duration));

		int contentW = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		int contentH = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		float scale = fitScale(contentW, contentH);
		float left = getPaddingLeft() + (contentW - movie.width() * scale) / 2f;
		float top = getPaddingTop() + (contentH - movie.height() * scale) / 2f;

		int saveCount = canvas.save();
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restoreToCount(saveCount);

		// onDraw only runs while the view is shown, so the loop stops when it is hidden and
		// restarts when it becomes visible again.
		ViewCompat.postInvalidateOnAnimation(this);
	}
}
