package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.MediaFragment;
import com.draravel.deviantart.model.MediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DetailsActivityTest extends AppTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Opens the details of the Popular page's first item by tapping it, as a user does.
	 */
	private static DetailsActivity openFirstPopular() throws Exception {
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, tapFirstPopular()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return details;
	}

	private static Intent tapFirstPopular() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final MediaFragment popular = (MediaFragment) main.getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> popular.hasContent());
		clickRow(popular.getGridView(), 0);

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static View pageView(DetailsActivity details, String title) {
		for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
			MediaItem item = fragment.getArguments().getParcelable("param_media");
			if (item.title.equals(title)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("No page for " + title);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTheItemAndOpenAuthorAndLinks() throws Exception {
		DetailsActivity details = openFirstPopular();
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		assertTrue(pager.getAdapter().getCount() > 5);

		View page = pageView(details, "Dragon Of The Dawn");
		assertEquals("1024\u2715768", text(page, R.id.resolution));
		assertEquals("Aurelle", text(page, R.id.author));
		assertEquals(View.VISIBLE, page.findViewById(R.id.date).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.webView).getVisibility());
		LinearLayout breadcrumb = (LinearLayout) page.findViewById(R.id.categories);
		assertEquals("Digital Art", ((TextView) breadcrumb.getChildAt(0)).getText().toString());
		assertEquals("Fantasy", ((TextView) breadcrumb.getChildAt(4)).getText().toString());
		waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);

		page.findViewById(R.id.author).performClick();
		Intent author = shadowOf(details).getNextStartedActivity();
		assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("Aurelle", author.getStringExtra("param_author"));

		page.findViewById(R.id.link).performClick();
		Intent link = shadowOf(details).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("https://www.deviantart.com/Aurelle/art/Dragon-Of-The-Dawn-300001", link.getStringExtra("param_media"));

		breadcrumb.getChildAt(2).performClick();
		Intent category = shadowOf(details).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("digitalart/paintings", category.getStringExtra("param_category_path"));
		assertTrue(details.isFinishing());

		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Red Fox", text(pageView(details, "Red Fox"), R.id.title));
	}

	@Test
	public void failedImageShowsTheErrorImageAndClosingKeepsTheSharedOneDrawable() throws Exception {
		Intent intent = tapFirstPopular();
		DetailsActivity.items.get(0).content.link = "https://img.deviantart.net/999999/1024x768/missing.png";
		ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
		final View page = pageView(controller.get(), "Dragon Of The Dawn");
		waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());

		Drawable shared = controller.get().getResources().getDrawable(R.drawable.loaderror);
		controller.pause().stop().destroy();
		assertFalse(((BitmapDrawable) shared).getBitmap().isRecycled());
	}

	@Test
	public void webActivityShowsTheLink() {
		Intent intent = new Intent().putExtra("param_media", "https://www.deviantart.com/Aurelle");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

		WebView webView = (WebView) web.findViewById(R.id.webView);
		assertEquals("https://www.deviantart.com/Aurelle", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void detailsMenuBookmarksSharesDownloadsViewsAndSetsAs() throws Exception {
		File downloads = folder.newFolder("downloads");
		DetailsActivity details = openFirstPopular();
		PreferenceManager.getDefaultSharedPreferences(details).edit().putString("pref_download", downloads.getPath()).commit();
		MediaItem item = currentItem(details);
		DeviantDBHelper helper = new DeviantDBHelper(details);

		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_bookmark));
		assertTrue(DeviantDAO.checkMediaItemExist(helper, item));
		assertEquals(details.getString(R.string.bookmarkAdded), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_bookmark));
		assertFalse(DeviantDAO.checkMediaItemExist(helper, item));
		helper.close();

		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_share));
		Intent chooser = shadowOf(details).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("\"Dragon Of The Dawn\" by Aurelle #deviantART " + item.link, share.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_download));
		final File saved = new File(downloads, "dragon-of-the-dawn.png");
		waitFor(() -> details.getString(R.string.download_successful).equals(ShadowToast.getTextOfLatestToast()));
		Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(1024, bitmap.getWidth());
		assertEquals(768, bitmap.getHeight());

		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_view));
		Intent view = shadowOf(details).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(item.content.link, view.getStringExtra("param_media_link"));

		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_setas));
		final Intent[] chosen = new Intent[1];
		waitFor(() -> (chosen[0] = shadowOf(details).getNextStartedActivity()) != null);
		Intent setAs = chosen[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals("image/png", setAs.getType());
		assertTrue(new File(setAs.getData().getPath()).length() > 0);
	}

	private static MediaItem currentItem(DetailsActivity details) {
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		return ((DetailsActivity.PagerAdapter) pager.getAdapter()).getMediaItem(pager.getCurrentItem());
	}
}
