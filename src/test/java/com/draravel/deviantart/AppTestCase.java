package com.draravel.deviantart;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;

import com.draravel.deviantart.fragment.MediaFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the tests that run a screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startStandIn() throws Exception {
		StandInServer.start();
	}

	@After
	public void destroyImageLoader() {
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Taps a row of a list or grid the way a finger does, through its item click listener.
	 */
	protected static View clickRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	/**
	 * Presses a row long, which starts the screen's selection mode.
	 */
	protected static void longPress(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
	}

	/**
	 * The selection mode a screen keeps in its mActionMode field.
	 */
	protected static ActionMode actionMode(Activity activity) throws Exception {
		Field field = activity.getClass().getDeclaredField("mActionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(activity);
	}

	/**
	 * Opens SearchActivity on the intent and waits for the first page of its feed.
	 */
	protected static MediaFragment openResults(Intent intent) throws Exception {
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		final MediaFragment grid = (MediaFragment) results.getSupportFragmentManager().findFragmentById(R.id.uriFragment);
		waitFor(() -> grid.hasContent());
		return grid;
	}

	protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		StandInServer.waitFor(condition);
	}
}
