/*
 * A full-screen viewer for one image link taken from the starting intent. onCreate picks one of
 * two paths. GIF links are loaded into the movie view by LoadGifTask. Other links are fetched
 * through ImageLoader on a background AsyncTask and set as a BitmapDrawable in the zoomable view;
 * the unused view is hidden, and the progress bar is hidden when loading ends. Touches on the
 * image go to a GestureDetector, whose double tap calls the view's own handler and whose scroll
 * pans the drawable while it is larger than the view.
 */
package com.draravel.deviantart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.LoadGifTask;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.view.GifMovieView;
import com.draravel.deviantart.view.TouchImageView;

/**
 * Shows the image at the Constants.MEDIA_LINK extra. GIF links go to the movie view; any other link
 * is decoded into a bitmap for the zoomable view.
 */
public class ImageActivity extends Activity {

    private TouchImageView imageView;

    private ProgressBar progress;

    /**
     * At most one of the two tasks is created, depending on the link; the other stays null and
     * onDestroy skips it.
     */
    private AsyncTask<String, Void, Bitmap> loadImageTask;

    private LoadGifTask loadGifTask;
    
    private GestureDetector gestureDetector;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.viewer);
	
	gestureDetector = new GestureDetector(this, new GestureListener());

	Intent intent = getIntent();
	String imageUrl = intent.getStringExtra(Constants.MEDIA_LINK);

	imageView = (TouchImageView) findViewById(R.id.imageView);
	// Every touch on the image goes to the gesture detector, and the detector's result tells the
	// view whether the touch was consumed.
	imageView.setOnTouchListener(new View.OnTouchListener() {
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent( event );
	    }
	});
	gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
	    
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	    }
	    
	    @Override
	    public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	    }
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
		// A double tap before any drawable is set is consumed without action.
		if (imageView.getDrawable() != null) {
		    imageView.onDoubleTap();
		}
		
		return true;
	    }
	});
	
	progress = (ProgressBar) findViewById(R.id.progress);
	GifMovieView gifView = (GifMovieView) findViewById(R.id.gifView);

	if (Utils.isGifLink(imageUrl)) {
	    imageView.setVisibility(View.GONE);
	    // The subclass only adds hiding the progress bar after the base task's own post-execute
	    // work.
	    loadGifTask = new LoadGifTask(gifView, imageUrl) {
		@Override
		protected void onPostExecute(Movie result) {
		    super.onPostExecute(result);
		    if (progress != null) {
			progress.setVisibility(View.GONE);
		    }
		}
	    };
	    Utils.executeTaskOnExecutor(loadGifTask);
	} else {
	    gifView.setVisibility(View.GONE);
	    loadImageTask = new AsyncTask<String, Void, Bitmap>() {
		@Override
		protected Bitmap doInBackground(String... params) {
		    Bitmap bitmap = null;
		    try {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
			// Runs off the main thread with disc caching; any Throwable is logged and becomes a
			// null result, which onPostExecute shows as the error image.
			bitmap = ImageLoader.getInstance().loadImageSync(params[0], options);
		    } catch (Throwable e) {
			Log.e(Constants.TAG, "Error when loading image: " + params[0], e);
		    }
		    return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
		    // Any Throwable while updating the views is swallowed.
		    try {
			if (imageView != null) {
			    // A null or already recycled bitmap shows the error drawable, as the view's own
			    // copy: onDestroy recycles what the view shows, and the resource's bitmap is shared.
			    if (result == null || result.isRecycled()) {
				imageView.setImageDrawable(new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(), R.drawable.loaderror)));

			    } else {
				imageView.setImageDrawable(new BitmapDrawable(getResources(), result));
			    }
			}

			if (progress != null) {
			    progress.setVisibility(View.GONE);
			}
		    } catch (final Throwable e) {
			// ignore
		    }
		}

		@Override
		protected void onCancelled(final Bitmap result) {
		    // After a cancel, onPostExecute does not run, so no view takes this bitmap, and it is
		    // recycled here.
		    if (result != null) {
			result.recycle();
		    }
		}
	    };
	    Utils.executeTaskOnExecutor(loadImageTask, imageUrl);
	}
    }

    @Override
    protected void onDestroy() {
	// A task still queued or running is cancelled here.
	if (loadImageTask != null && loadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
	    loadImageTask.cancel(true);
	}

	if (loadGifTask != null && loadGifTask.getStatus() != AsyncTask.Status.FINISHED) {
	    loadGifTask.cancel(true);
	}

	if (imageView != null) {
	    // The drawable is detached from the view before its bitmap is recycled, so the view is
	    // left holding no recycled bitmap.
	    if (imageView.getDrawable() instanceof BitmapDrawable) {
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		imageView.setImageDrawable(null);
		bitmap.recycle();
	    }
	}

	super.onDestroy();
    }

    private class GestureListener extends SimpleOnGestureListener {
	
	/**
	 * Returns false only when the drawable's bounds exceed the view by more than one pixel in
	 * width or height. For example, a 1082-pixel-wide drawable in a 1080-pixel view gives false,
	 * while 1081 gives true. With no drawable it returns true.
	 */
	private boolean canFling() {
	    boolean rtn = true;

	    if (imageView.getDrawable() != null) {
		int imageWidth = imageView.getWidth();
		int imageHeight = imageView.getHeight();

		int drawableWidth = imageView.getDrawable().getBounds().width();
		int drawableHeight = imageView.getDrawable().getBounds().height();

		if (drawableWidth > imageWidth + 1 || drawableHeight > imageHeight + 1) {
		    rtn = false;
		}
	    }

	    return rtn;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    // Flings are never consumed.
	    return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    boolean rtn = true;

	    // Only single-finger scrolls pan, and only while the image is larger than the view; other
	    // scrolls are left unhandled.
	    if (!canFling() && e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
		int dx = Math.round(distanceX);
		int dy = Math.round(distanceY);

		Drawable d = imageView.getDrawable();
		if (d != null) {
		    Rect bounds = d.getBounds();
		    // The scroll distance is the previous position minus the current one, so it is
		    // subtracted. A finger moving 10.4 pixels right gives distanceX -10.4 and dx -10, and
		    // the bounds move 10 pixels right. The rect passes through adjustRect before it is
		    // applied.
		    Rect rect = new Rect(bounds.left - dx, bounds.top - dy, bounds.right - dx, bounds.bottom - dy);
		    imageView.adjustRect(rect);

		    d.setBounds(rect);

		    imageView.invalidate();
		}
	    } else {
		rtn = false;
	    }

	    return rtn;
	}
    }
}
