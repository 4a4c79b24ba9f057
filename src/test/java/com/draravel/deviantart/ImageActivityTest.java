package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draravel.deviantart.view.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ImageActivityTest extends AppTestCase {

	private static final String PNG = "https://img.deviantart.net/300001/1024x768/dragon-of-the-dawn.png";

	private static ImageActivity open(String link) {
		return Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("param_media_link", link)).setup().get();
	}

	private static void touch(View view, long downTime, int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, properties,
				coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static float[] at(float x, float y) {
		return new float[] { x, y };
	}

	@Test
	public void bitmapZoomsOnDoubleTapAndPinchAndPans() throws Exception {
		ImageActivity activity = open(PNG);
		final TouchImageView image = (TouchImageView) activity.findViewById(R.id.imageView);
		waitFor(() -> image.getDrawable() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.gifView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

		// Fitted to the view's width at first.
		Rect fit = new Rect(image.getDrawable().getBounds());
		assertEquals(image.getWidth(), fit.width());

		// Double tap: real size.
		long t = SystemClock.uptimeMillis();
		touch(image, t, MotionEvent.ACTION_DOWN, at(100, 100));
		touch(image, t, MotionEvent.ACTION_UP, at(100, 100));
		SystemClock.sleep(50);
		t = SystemClock.uptimeMillis();
		touch(image, t, MotionEvent.ACTION_DOWN, at(100, 100));
		touch(image, t, MotionEvent.ACTION_UP, at(100, 100));
		assertEquals(1024, image.getDrawable().getBounds().width());

		// A one-finger drag pans the enlarged image with the finger.
		int left = image.getDrawable().getBounds().left;
		t = SystemClock.uptimeMillis();
		touch(image, t, MotionEvent.ACTION_DOWN, at(200, 200));
		touch(image, t, MotionEvent.ACTION_MOVE, at(150, 200));
		touch(image, t, MotionEvent.ACTION_MOVE, at(100, 200));
		touch(image, t, MotionEvent.ACTION_UP, at(100, 200));
		assertTrue(image.getDrawable().getBounds().left < left);
		assertEquals(1024, image.getDrawable().getBounds().width());

		// Pinching the fingers to half their distance halves the size.
		t = SystemClock.uptimeMillis();
		touch(image, t, MotionEvent.ACTION_DOWN, at(100, 200));
		touch(image, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(100, 200), at(300, 200));
		touch(image, t, MotionEvent.ACTION_MOVE, at(150, 200), at(250, 200));
		touch(image, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(150, 200), at(250, 200));
		touch(image, t, MotionEvent.ACTION_UP, at(150, 200));
		assertEquals(512, image.getDrawable().getBounds().width(), 2);
	}

	@Test
	public void failedImageShowsTheErrorImageAndClosingKeepsTheSharedOneDrawable() throws Exception {
		ActivityController<ImageActivity> controller = Robolectric.buildActivity(ImageActivity.class,
				new Intent().putExtra("param_media_link", "https://img.deviantart.net/999999/640x480/missing.png")).setup();
		final ImageActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertNotNull(((TouchImageView) activity.findViewById(R.id.imageView)).getDrawable());

		Drawable shared = activity.getResources().getDrawable(R.drawable.loaderror);
		controller.pause().stop().destroy();
		assertFalse(((BitmapDrawable) shared).getBitmap().isRecycled());
	}

	@Test
	public void drawableWithoutBitmapIsSizedByItsOwnSize() throws Exception {
		ImageActivity activity = open(PNG);
		final TouchImageView image = (TouchImageView) activity.findViewById(R.id.imageView);
		waitFor(() -> image.getDrawable() != null);

		GradientDrawable shape = new GradientDrawable();
		shape.setSize(200, 100);
		image.setImageDrawable(shape);
		assertEquals(200, shape.getBounds().width());
		image.onDoubleTap();
		image.onDoubleTap();
		assertEquals(200, shape.getBounds().width());
	}

	@Test
	public void gifPlaysInTheMovieView() throws Exception {
		final ImageActivity activity = open("https://img.deviantart.net/300017/480x360/campfire-loop.gif");

		assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gifView).getVisibility());
		waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
	}
}
