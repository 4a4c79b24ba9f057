package com.draravel.deviantart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.fragment.PopularFragment;
import com.draravel.deviantart.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, not a test: starts the stand-in, launches MainActivity, waits for
 * the Popular page, prints its titles and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StandInServer.start();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		final PopularFragment popular = (PopularFragment) activity.getSupportFragmentManager().getFragments().get(0);
		StandInServer.waitFor(() -> popular.hasContent());

		System.out.println("Popular:");
		for (MediaItem item : popular.getAdapter().getItems()) {
			if (item != Constants.DUMMY_LOADING) {
				System.out.println("  " + item.title + " by " + item.author.name);
			}
		}

		// Give the thumbnails a moment to arrive before the picture is taken.
		long end = System.currentTimeMillis() + 3000;
		StandInServer.waitFor(() -> System.currentTimeMillis() > end);

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
