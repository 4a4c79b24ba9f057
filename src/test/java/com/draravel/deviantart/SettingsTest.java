/*
 * Checks the settings screen and the filter preferences: the download folder is seeded in
 * preferences, changed through the folder dialog and reflected in the preference summary, and the
 * feed filters are switched between searches, each search reading the values current at that
 * moment.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.fragment.MediaFragment;
import com.draravel.deviantart.model.MediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTestCase {

	/**
	 * Gives each test real directories for the folder dialog to list; JUnit removes them
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadFolderIsPickedInTheDirectoryDialog() throws Exception {
		File start = folder.newFolder("pictures");
		new File(start, "art").mkdir();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the value is in place before the settings screen reads
		// it.
		preferences.edit().putString("pref_download", start.getPath()).commit();

		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		// The settings fragment's view is a ListView whose rows are the preferences, headers
		// included.
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment).getView();
		// Download header, folder, Filters header, small images: no mature switch in this build.
		assertEquals(4, list.getAdapter().getCount());
		// Row 0 is the Download header, so row 1 is the folder preference.
		Preference download = (Preference) list.getAdapter().getItem(1);
		assertTrue(download.getSummary().toString().contains(start.getPath()));

		clickRow(list, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView folders = (ListView) dialog.findViewById(R.id.listview);
		// The start folder holds only art, yet the dialog lists two rows; row 1 leads into art and
		// shows its path.
		assertEquals(2, folders.getAdapter().getCount());
		clickRow(folders, 1);
		File art = new File(start, "art");
		assertEquals(art.getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted, which saves the path and refreshes the
		// summary.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(art.getPath(), preferences.getString("pref_download", null));
		assertTrue(download.getSummary().toString().contains(art.getPath()));
	}

	private static List<String> searchTitles(String query) throws Exception {
		// The query goes into the URI as given, so callers pass it already URL-encoded.
		Intent intent = new Intent().putExtra("param_keyword", query)
				.putExtra("param_media_uri", "https://backend.deviantart.com/rss.xml?q=" + query + "&type=deviation");
		MediaFragment grid = openResults(intent);
		List<String> titles = new ArrayList<String>();
		for (MediaItem item : grid.getAdapter().getItems()) {
			titles.add(item.title);
		}
		return titles;
	}

	@Test
	public void filtersApplyToTheFeeds() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Small images are shown until the setting turns them off.
		assertTrue(searchTitles("by%3Apixelpip").contains("Tiny Village"));
		preferences.edit().putBoolean("pref_filter_small", false).commit();
		// The next search already applies the change; nothing is restarted in between.
		List<String> large = searchTitles("by%3Apixelpip");
		assertFalse(large.contains("Tiny Village"));
		assertTrue(large.contains("Pixel Knight"));

		// This build always hides mature items and the filtered categories, whatever the setting.
		preferences.edit().putBoolean("pref_filter_mature", true).commit();
		List<String> people = searchTitles("in%3Aphotography%2Fpeople");
		assertFalse(people.contains("Figure In Shadow"));
		// The list must not be empty, so only the one title is filtered and the search itself
		// still succeeds.
		assertFalse(people.isEmpty());
		// A filtered category gives null, so it cannot be opened by path either.
		assertNull(CategoryRegistry.findCategory(RuntimeEnvironment.getApplication(), "photography/people/artnude"));
	}
}
