/*
 * Runs the stash flow against the StandInServer process: OAuth sign-in through WebActivity and its
 * redirect back, token storage and refresh, folder browsing with breadcrumb and back, an error on
 * a later listing page, and uploading, editing, renaming and deleting. followSignIn leaves a
 * signed-in MainActivity in main, and signInAndOpen then builds StashActivity from the intent it
 * starts. Results of activities started for a result are handed back with receiveResult, so each
 * test plays the part of the system between parent and child. The server is restarted before every
 * test, undoing the writes of the previous one.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.Artwork;
import com.draravel.deviantart.model.ArtworkBase;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StashTest extends AppTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by followSignIn; later steps read the intents the main screen starts and the preferences
	 * it stored.
	 */
	private MainActivity main;

	@Before
	public void freshStore() throws Exception {
		// Tests here upload, rename and delete on the server, so each one starts from the seeded
		// store.
		StandInServer.restart();
	}

	/**
	 * Waits until the activity starts one of the given class, skipping the others it started.
	 */
	private static Intent started(final Activity activity, final Class<?> target) throws Exception {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final locals.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each poll drains the queue of started intents, dropping other classes and intents
			// without a component, so an earlier start cannot hide the wanted one.
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Chooses Sta.sh on the main screen and follows the sign-in page to where it redirects; the
	 * stand-in's page answers at once with its redirect, which the test reads as a browser would.
	 */
	private String followSignIn() throws Exception {
		// main is replaced on every call, so each sign-in starts from a freshly launched main
		// screen.
		main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_stash));
		// Without stored tokens the stash action starts WebActivity for a result.
		ShadowActivity.IntentForResult page = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WebActivity.class.getName(), page.intent.getComponent().getClassName());

		WebActivity web = Robolectric.buildActivity(WebActivity.class, page.intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The page the WebView was told to load is fetched for real; redirects are turned off so
		// the first answer's Location header stays readable.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();

		// Handing the redirect to the WebViewClient lets the app catch its callback, which ends
		// WebActivity with a result.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		assertTrue(web.isFinishing());
		// The result is passed back by hand, as the system would deliver it to the main screen.
		shadowOf(main).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		return redirect;
	}

	private StashActivity signInAndOpen() throws Exception {
		followSignIn();
		// The token exchange runs in the background, so the start of StashActivity is awaited
		// rather than read at once.
		Intent stash = started(main, StashActivity.class);
		final StashActivity activity = Robolectric.buildActivity(StashActivity.class, stash).setup().get();
		// The listing loads in the background too; a non-empty grid means the first page arrived.
		waitFor(() -> grid(activity).getAdapter().getCount() > 0);
		return activity;
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridview);
	}

	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		GridView grid = grid(activity);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Items are read as ArtworkBase, so folders and artworks alike give their titles.
			titles.add(((ArtworkBase) grid.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	private static int position(Activity activity, String title) {
		// A missing title gives -1, which callers pass straight on to clickRow.
		return titles(activity).indexOf(title);
	}

	@Test
	public void signInStoresTokensAndUserThenOpensStash() throws Exception {
		followSignIn();
		started(main, StashActivity.class);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("StandInArtist", preferences.getString("pref_username", null));
		assertTrue(preferences.getString("pref_user_icon", "").endsWith("standinartist.png"));
		assertTrue(preferences.getString("pref_refresh_token", null) != null);
		// The expiry must lie more than 3000 × 1000 ms, that is 50 minutes, ahead of now.
		assertTrue(preferences.getLong("pref_expired_time", 0) > System.currentTimeMillis() + 3000 * 1000L);

		// Signed in, the item goes straight to Sta.sh.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_stash));
		// The first start after the click is StashActivity itself, with no sign-in page in
		// between.
		assertEquals(StashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedSignInShowsTheErrorAndStays() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_stash);
		ShadowActivity.IntentForResult page = shadowOf(main).getNextStartedActivityForResult();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, page.intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The callback carries error and error_description; the description's + signs turn into
		// spaces in the toast.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"com.draravel.deviantart://oauth2callback?error=access_denied&error_description=The+user+denied+access");

		shadowOf(main).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertEquals("Sign-in failed: The user denied access", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A refused sign-in stores nothing, so the refresh token is still absent.
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(main).getString("pref_refresh_token", null));
	}

	@Test
	public void browseFoldersWithBreadcrumbBackAndSpace() throws Exception {
		StashActivity activity = signInAndOpen();
		assertEquals("StandInArtist", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		// Folders come first; the one-artwork folder shows its artwork at the top level.
		assertEquals("[Sketchbook, Lighthouse]", titles(activity).toString());
		// The space figure comes from its own request and may arrive after the grid.
		waitFor(() -> ((TextView) activity.findViewById(R.id.totalSpace)).getText().length() > 0);
		assertEquals("100 MB", ((TextView) activity.findViewById(R.id.totalSpace)).getText().toString());

		// Row 0 is Sketchbook; inside it, row 0 is the Studies subfolder.
		clickRow(grid(activity), 0);
		assertEquals("[Studies, Garden Gate, Morning Coffee, Night Train]", titles(activity).toString());
		clickRow(grid(activity), 0);
		assertEquals("[Hand Study One, Hand Study Two]", titles(activity).toString());
		LinearLayout breadcrumb = (LinearLayout) activity.findViewById(R.id.folders);
		// Breadcrumb names sit at even children: 0 for the root, 2 for the first folder, 4 for
		// Studies.
		assertEquals("Sta.sh", ((TextView) breadcrumb.getChildAt(0)).getText().toString());
		assertEquals("Studies", ((TextView) breadcrumb.getChildAt(4)).getText().toString());

		// The root crumb jumps straight back to the top level.
		breadcrumb.getChildAt(0).performClick();
		assertEquals("[Sketchbook, Lighthouse]", titles(activity).toString());
		clickRow(grid(activity), 0);
		// Back goes up one folder; at the top level the next back finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("[Sketchbook, Lighthouse]", titles(activity).toString());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expiredTokenIsRefreshed() throws Exception {
		followSignIn();
		Intent stash = started(main, StashActivity.class);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		String oldRefresh = preferences.getString("pref_refresh_token", null);
		String oldAccess = preferences.getString("pref_access_token", null);
		// An expiry only 30 seconds ahead already counts as expired, so opening the stash must
		// refresh the tokens first.
		preferences.edit().putLong("pref_expired_time", System.currentTimeMillis() + 30 * 1000).commit();

		final StashActivity activity = Robolectric.buildActivity(StashActivity.class, stash).setup().get();
		// Two top-level items mean the listing ran with the new access token.
		waitFor(() -> grid(activity).getAdapter().getCount() == 2);
		assertNotEquals(oldRefresh, preferences.getString("pref_refresh_token", null));
		assertNotEquals(oldAccess, preferences.getString("pref_access_token", null));
		assertTrue(preferences.getLong("pref_expired_time", 0) > System.currentTimeMillis() + 3000 * 1000L);

		// The used refresh token is refused when offered again.
		preferences.edit().putString("pref_refresh_token", oldRefresh).putLong("pref_expired_time", 0).commit();
		final StashActivity refused = Robolectric.buildActivity(StashActivity.class, stash).setup().get();
		// The refusal reaches the user as a toast naming refresh_token, and nothing is listed.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("refresh_token"));
		assertEquals(0, grid(refused).getAdapter().getCount());
	}

	@Test
	public void refusedLaterPageEndsTheListingWithItsError() throws Exception {
		followSignIn();
		Intent stash = started(main, StashActivity.class);
		// The second page goes out with a token the server no longer honours.
		final int[] pages = new int[1];
		// Utils keeps its HTTP client in a private static field, swapped here by reflection for
		// one built from system properties with this interceptor in front.
		Field client = Utils.class.getDeclaredField("httpClient");
		client.setAccessible(true);
		client.set(null, HttpClients.custom().useSystemProperties().addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
			// Only the second delta request is touched: its whole form body is replaced, leaving
			// just a revoked token and offset 5.
			if (request.getRequestLine().getUri().endsWith("/stash/delta") && ++pages[0] == 2) {
				((HttpEntityEnclosingRequest) request).setEntity(new UrlEncodedFormEntity(Arrays.asList(
						new BasicNameValuePair("access_token", "revoked"), new BasicNameValuePair("offset", "5"))));
			}
		}).build());
		try {
			final StashActivity activity = Robolectric.buildActivity(StashActivity.class, stash).setup().get();
			// The progress view going away marks the end of the listing, whether it succeeded or
			// not.
			waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
			// Exactly two requests show the listing stopped at the refused page instead of asking
			// again.
			assertEquals(2, pages[0]);
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Expired oAuth2 user token"));
		} finally {
			// The field is cleared whatever happens, so the interceptor does not reach later
			// tests.
			client.set(null, null);
		}
	}

	@Test
	public void pickWithoutAPathIsReportedAndSubmitStaysOff() throws Exception {
		ArtworkActivity artwork = Robolectric.buildActivity(ArtworkActivity.class, new Intent()).setup().get();
		// browse starts the image picker for a result.
		artwork.findViewById(R.id.browse).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(artwork).getNextStartedActivityForResult();
		// No provider answers this address, so the query gives no row.
		shadowOf(artwork).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		// With no row there is no file path, so the form reports operation_failed and keeps submit
		// disabled.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(artwork.getString(R.string.operation_failed)));
		assertFalse(artwork.findViewById(R.id.submit).isEnabled());
	}

	/**
	 * Answers the gallery pick: a provider for MediaStore's authority gives the file's path.
	 */
	public static class PickedImages extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; query reads it on every call, and a
		 * null value throws there.
		 */
		static File picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query, whatever its URI, projection or selection, answers one row whose DATA
			// column holds the picked file's path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Type and the write methods give fixed answers; only query matters to the pick.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void uploadAPickedImageIntoTheShownFolder() throws Exception {
		StashActivity stash = signInAndOpen();
		// Opening Sketchbook makes it the shown folder, whose id travels with the upload request.
		clickRow(grid(stash), position(stash, "Sketchbook"));
		assertTrue(shadowOf(stash).clickMenuItem(R.id.menu_upload));
		ShadowActivity.IntentForResult upload = shadowOf(stash).getNextStartedActivityForResult();
		// 5001 is the id the listing gave Sketchbook; -1 would mean the extra is missing.
		assertEquals(5001, upload.intent.getLongExtra("param_folder_id", -1));

		ArtworkActivity artwork = Robolectric.buildActivity(ArtworkActivity.class, upload.intent).setup().get();
		// The form names its target as the root label and the folder name.
		assertEquals("Sta.sh/Sketchbook", ((TextView) artwork.findViewById(R.id.folder)).getText().toString());
		assertFalse(artwork.findViewById(R.id.submit).isEnabled());

		// A real 640 × 480 PNG is written so the upload has an image file to send.
		PickedImages.picked = folder.newFile("harbour.png");
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (OutputStream out = new FileOutputStream(PickedImages.picked)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The provider must be in place before the pick result arrives, since reading that result
		// queries MediaStore's authority.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PickedImages());
		artwork.findViewById(R.id.browse).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(artwork).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The provider ignores the URI and hands back the harbour file's path, which enables
		// submit.
		shadowOf(artwork).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(artwork.findViewById(R.id.submit).isEnabled());

		((EditText) artwork.findViewById(R.id.title)).setText("Harbour");
		((EditText) artwork.findViewById(R.id.comment)).setText("From the pier.");
		((EditText) artwork.findViewById(R.id.keywords)).setText("sea boats");
		// Cancelling the progress dialog stops the upload and keeps the form open.
		artwork.findViewById(R.id.submit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The 500 ms pause gives the background upload time to see the cancel; the second idle
		// runs whatever it posted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(artwork.isFinishing());

		artwork.findViewById(R.id.submit).performClick();
		// The second submit shows a new progress dialog; this time the upload runs to the end and
		// the form finishes.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		waitFor(() -> artwork.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(artwork).getResultCode());
		// The result carries the server's Artwork, with the title entered and Sketchbook's folder
		// id.
		Artwork uploaded = shadowOf(artwork).getResultIntent().getParcelableExtra("param_media");
		assertEquals("Harbour", uploaded.title);
		assertEquals(5001, uploaded.folderid);
		// Passing the result to the stash screen adds the new artwork to the shown folder without
		// a reload.
		shadowOf(stash).receiveResult(upload.intent, Activity.RESULT_OK, shadowOf(artwork).getResultIntent());
		assertTrue(titles(stash).contains("Harbour"));
	}

	@Test
	public void editUpdatesTheMetadataOfATappedArtwork() throws Exception {
		StashActivity stash = signInAndOpen();
		// Lighthouse is an artwork, so tapping it opens the form prefilled for editing rather than
		// entering a folder.
		clickRow(grid(stash), position(stash, "Lighthouse"));
		ShadowActivity.IntentForResult edit = shadowOf(stash).getNextStartedActivityForResult();
		ArtworkActivity artwork = Robolectric.buildActivity(ArtworkActivity.class, edit.intent).setup().get();
		EditText title = (EditText) artwork.findViewById(R.id.title);
		assertEquals("Lighthouse", title.getText().toString());
		// Submit stays off until a field differs from the loaded values.
		assertFalse(artwork.findViewById(R.id.submit).isEnabled());

		title.setText("Lighthouse at Dusk");
		assertTrue(artwork.findViewById(R.id.submit).isEnabled());
		artwork.findViewById(R.id.submit).performClick();
		waitFor(() -> artwork.isFinishing());
		shadowOf(stash).receiveResult(edit.intent, shadowOf(artwork).getResultCode(), shadowOf(artwork).getResultIntent());
		// The stash screen updates the title in place from the returned result.
		assertEquals("[Sketchbook, Lighthouse at Dusk]", titles(stash).toString());

		// The stand-in keeps it: a fresh listing shows the new title.
		final StashActivity again = Robolectric.buildActivity(StashActivity.class, stash.getIntent()).setup().get();
		waitFor(() -> grid(again).getAdapter().getCount() > 0);
		assertEquals("[Sketchbook, Lighthouse at Dusk]", titles(again).toString());
	}

	@Test
	public void renameTheShownFolder() throws Exception {
		StashActivity stash = signInAndOpen();
		clickRow(grid(stash), position(stash, "Sketchbook"));
		// Rename acts on the shown folder, so Sketchbook is opened first.
		assertTrue(shadowOf(stash).clickMenuItem(R.id.menu_rename));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Sketches");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click handling; the new name reaches the breadcrumb only once
		// the server answers.
		shadowOf(Looper.getMainLooper()).idle();

		final LinearLayout breadcrumb = (LinearLayout) stash.findViewById(R.id.folders);
		waitFor(() -> "Sketches".equals(((TextView) breadcrumb.getChildAt(2)).getText().toString()));
		// A fresh activity lists again from the server, proving the rename was stored.
		final StashActivity again = Robolectric.buildActivity(StashActivity.class, stash.getIntent()).setup().get();
		waitFor(() -> grid(again).getAdapter().getCount() > 0);
		assertEquals("[Sketches, Lighthouse]", titles(again).toString());
	}

	@Test
	public void deleteSelectedItemsAndFoldersByTheirArtworks() throws Exception {
		final StashActivity stash = signInAndOpen();
		clickRow(grid(stash), position(stash, "Sketchbook"));
		// A long press starts selection mode with Studies selected; later taps add to the
		// selection instead of opening.
		longPress(grid(stash), position(stash, "Studies"));
		clickRow(grid(stash), position(stash, "Night Train"));
		ActionMode mode = actionMode(stash);
		assertEquals("2 selected", mode.getTitle().toString());
		// Delete from the mode's menu sends the request; the title going back to 0 selected marks
		// it done.
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);

		waitFor(() -> "0 selected".equals(mode.getTitle().toString()));
		// Both the Studies folder and Night Train are gone from the shown folder.
		assertEquals("[Garden Gate, Morning Coffee]", titles(stash).toString());
		final StashActivity again = Robolectric.buildActivity(StashActivity.class, stash.getIntent()).setup().get();
		waitFor(() -> grid(again).getAdapter().getCount() > 0);
		// Reopening Sketchbook in a new activity shows the server kept the deletions.
		clickRow(grid(again), position(again, "Sketchbook"));
		assertEquals("[Garden Gate, Morning Coffee]", titles(again).toString());
	}
}
