/*
 * Robolectric tests of four small app rules. They cover keyword matching in ContentFilter, a
 * ProgressTask's dialog following the task's life, the mapping between sort menu ids and sort
 * numbers, and the search queries UriConstants builds from a sort number. Each test builds its own
 * input, so they share no state.
 */
package com.draravel.deviantart.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.draravel.deviantart.R;
import com.draravel.deviantart.StandInServer;
import com.draravel.deviantart.network.UriConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void contentFilterMatchesWholeWords() {
		// Hyphens, commas and dots split words and case is ignored, so NAKED matches. "Nudes2"
		// holds the keyword followed by more characters and must not match, and null gives false.
		assertTrue(ContentFilter.hasInvalidKeyword("Nude-Art study"));
		assertTrue(ContentFilter.hasInvalidKeyword("Sunset,NAKED.tree"));
		assertFalse(ContentFilter.hasInvalidKeyword("Nudes2 and glasses"));
		assertFalse(ContentFilter.hasInvalidKeyword(null));
	}

	@Test
	public void progressTaskCancelledFromCodeTakesItsDialogDown() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ProgressTask<Void, Void> task = new ProgressTask<Void, Void>(activity) {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void doPostExecute(Void result) {
			}
		};
		task.execute();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// cancel(true) returns before the task ends, so the test waits for FINISHED before
		// checking that the dialog has closed.
		task.cancel(true);
		StandInServer.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sortIdsMapBothWays() {
		assertEquals(0, SortHelper.getSortValue(R.id.newest));
		assertEquals(5, SortHelper.getSortValue(R.id.popular1month));
		assertEquals(2, SortHelper.getSortValue(R.id.menu_sort));
		assertEquals(R.id.popularall, SortHelper.getItemId(6));
		assertEquals(-1, SortHelper.getItemId(7));
	}

	@Test
	public void feedAddressesFollowTheSort() {
		// Sort 6 asks for popular over all time, 3 for a 72-hour window and 0 for 24 hours. Sort 5
		// in a category gives 744h, which is 31 days. Author names are lower-cased, with a space
		// encoded as %20 rather than +.
		assertTrue(UriConstants.getPopularUri(6).endsWith("q=boost%3Apopular+meta%3Aall&type=deviation"));
		assertTrue(UriConstants.getPopularUri(3).contains("max_age%3A72h"));
		assertTrue(UriConstants.getPopularUri(0).contains("max_age%3A24h"));
		assertTrue(UriConstants.getCategoryUri("digitalart/pixelart", 0).contains("in%3Adigitalart%2Fpixelart+sort%3Atime"));
		assertTrue(UriConstants.getCategoryUri("a", 5).contains("in%3Aa+max_age%3A744h"));
		assertTrue(UriConstants.getAuthorUri("Ann Lee", 4).endsWith("boost%3Apopular+by%3Aann%20lee"));
		assertTrue(UriConstants.getAuthorUri("Ann", 0).endsWith("sort%3Atime+by%3Aann"));
	}
}
