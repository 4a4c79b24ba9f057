/*
 * Drives MainActivity under Robolectric against the StandInServer process: the three-page pager
 * and its paged loading, retrying after a failed page, the sort popup and its per-feed
 * preferences, walking the category tree with back, opening a category from an intent, and the
 * search dialog that starts SearchActivity. Each test launches its own activity and reaches
 * fragments by their index in the support fragment manager. Feeds load on background threads and
 * post back to the main looper, so results are polled for with waitFor rather than asserted at
 * once.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.fragment.CategoryFragment;
import com.draravel.deviantart.fragment.MediaFragment;
import com.draravel.deviantart.fragment.PopularFragment;
import com.draravel.deviantart.fragment.RecentFragment;
import com.draravel.deviantart.model.MediaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * waitFor, clickRow and openResults are neither declared nor imported here, so they come from
 * AppTestCase.
 */
public class MainActivityTest extends AppTestCase {

	@Test
	public void launchShowsPopularAndLoadsTheNextPage() throws Exception {
		// setupActivity takes the activity through create, start and resume, so the pager and its
		// fragments exist when it returns.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The fragment manager's list order is taken to match pager positions 0 to 2; the page
		// helper below relies on the same order.
		List<?> pages = activity.getSupportFragmentManager().getFragments();
		assertTrue(pages.get(0) instanceof PopularFragment);
		assertTrue(pages.get(1) instanceof RecentFragment);
		assertTrue(pages.get(2) instanceof CategoryFragment);

		final PopularFragment popular = (PopularFragment) pages.get(0);
		waitFor(() -> popular.hasContent());
		final List<MediaItem> items = popular.getAdapter().getItems();
		// The stand-in's most popular item of the last 24 hours comes first; more pages follow.
		assertEquals("Dragon Of The Dawn", items.get(0).title);
		// DUMMY_LOADING sits in the list as the loading row, marking that another page can still
		// be fetched.
		assertTrue(items.contains(Constants.DUMMY_LOADING));
		// firstPage counts that loading row too, so any growth past it means real items were
		// appended.
		final int firstPage = items.size();

		GridView grid = popular.getGridView();
		// The last position is the loading row; selecting it asks the grid for the next page.
		grid.setSelection(firstPage - 1);
		waitFor(() -> popular.getAdapter().getItems().size() > firstPage);
		// The list captured before scrolling is checked, so this relies on getItems handing back
		// the adapter's live list.
		assertEquals(-1, items.indexOf(Constants.DUMMY_LOADING));
	}

	/**
	 * Calls the grid's scroll listener as a scroll that brings the last item into view does.
	 */
	private static void scrollToEnd(MediaFragment page) throws Exception {
		GridView grid = page.getGridView();
		// mOnScrollListener is a private AbsListView field, read by reflection so the fragment's
		// listener can be called directly; a renamed field would throw NoSuchFieldException.
		Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		// With 21 rows the call is onScroll(grid, 20, 1, 21): first visible plus visible count
		// equals the total, the end of the list.
		int count = grid.getAdapter().getCount();
		((AbsListView.OnScrollListener) listener.get(grid)).onScroll(grid, count - 1, 1, count);
	}

	@Test
	public void loadMoreAsksAgainAfterAFailedPage() throws Exception {
		MainActivity activity = launch();
		final MediaFragment popular = page(activity, 0);
		final MediaFragment recent = page(activity, 1);
		// Both first pages must be in before the server goes down, so the failing request can only
		// be the next popular page.
		waitFor(() -> popular.hasContent() && recent.hasContent());
		final int firstPage = popular.getAdapter().getItems().size();

		StandInServer.stop();
		scrollToEnd(popular);
		// The toast shows the failure was handled, and the item count must stay at firstPage.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(firstPage, popular.getAdapter().getItems().size());

		StandInServer.start();
		// The scroll is repeated on every poll, since the test cannot tell when the fragment will
		// accept a new request after the failure.
		waitFor(() -> {
			scrollToEnd(popular);
			return popular.getAdapter().getItems().size() > firstPage;
		});
	}

	@Test
	public void screenStoppedWhileLoadingMoreLoadsOnReturn() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MediaFragment popular = page(controller.get(), 0);
		waitFor(() -> popular.hasContent());
		final int firstPage = popular.getAdapter().getItems().size();

		// No idle runs between the scroll and the stop, so the load cannot have delivered its page
		// before the screen goes away.
		scrollToEnd(popular);
		controller.pause().stop();
		controller.start().resume();
		waitFor(() -> {
			scrollToEnd(popular);
			return popular.getAdapter().getItems().size() > firstPage;
		});
	}

	private static MainActivity launch() {
		return Robolectric.setupActivity(MainActivity.class);
	}

	private static MediaFragment page(MainActivity activity, int position) {
		return (MediaFragment) activity.getSupportFragmentManager().getFragments().get(position);
	}

	/**
	 * Turns to the Categories page and waits for its tree.
	 */
	private static CategoryFragment showCategories(MainActivity activity) throws Exception {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		final CategoryFragment categories = (CategoryFragment) page(activity, 2);
		// getCurrentCategory stays null until the tree is built, so this wait guards every later
		// use of it.
		waitFor(() -> categories.getCurrentCategory() != null);
		return categories;
	}

	private static String firstTitle(MediaFragment page) {
		// An empty list throws IndexOutOfBoundsException, which is why the category waits test
		// hasContent first.
		return page.getAdapter().getItems().get(0).title;
	}

	/**
	 * Picks an entry of the sort popup that the sort action opened.
	 */
	private static void chooseSort(MainActivity activity, int itemId) {
		// clickMenuItem returns false when the activity does not handle the item, so a missing
		// sort action fails here.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_sort));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the wanted item, as a tap on that entry
		// would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	@Test
	public void sortPopupSavesTheChoiceAndReloads() throws Exception {
		MainActivity activity = launch();
		final MediaFragment popular = page(activity, 0);
		waitFor(() -> popular.hasContent());
		// No popup may be showing before the sort action, or the isShowing check after the choice
		// would prove nothing.
		assertTrue(ShadowPopupMenu.getLatestPopupMenu() == null || !shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());

		chooseSort(activity, R.id.popularall);
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
		// The default of 2 passed here would come back if nothing had been written.
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_popular_sort", 2));
		waitFor(() -> "The Last Wizard".equals(firstTitle(popular)));

		// Categories keep their own sort: newest first in Pixel Art.
		final CategoryFragment categories = showCategories(activity);
		categories.setInput(CategoryRegistry.findCategory(activity, "digitalart/pixelart"));
		waitFor(() -> categories.hasContent() && "Campfire Loop".equals(firstTitle(categories)));
		chooseSort(activity, R.id.newest);
		// Categories use the separate pref_category_sort key.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_category_sort", 6));
		// Pixel Knight replacing Campfire Loop at the top proves the category feed reloaded in the
		// new order.
		waitFor(() -> categories.hasContent() && "Pixel Knight".equals(firstTitle(categories)));
	}

	@Test
	public void categoriesWalkDownAndBackUp() throws Exception {
		MainActivity activity = launch();
		final CategoryFragment categories = showCategories(activity);
		View view = categories.getView();
		ListView list = (ListView) view.findViewById(R.id.listview);

		// The root leaves out the filtered top-level categories.
		assertEquals(3, list.getAdapter().getCount());
		TextView row = (TextView) clickRow(list, 0);
		// The row label adds a bracketed suffix that the breadcrumb below leaves out.
		assertEquals("Digital Art (2)", row.getText().toString());
		assertEquals("digitalart", categories.getCurrentCategory().key);
		LinearLayout breadcrumb = (LinearLayout) view.findViewById(R.id.categories);
		assertEquals("Categories", ((TextView) breadcrumb.getChildAt(0)).getText().toString());
		assertEquals("Digital Art", ((TextView) breadcrumb.getChildAt(2)).getText().toString());

		clickRow(list, 1);
		// Row 1 opens a category whose items are shown, so the list is hidden while the grid
		// fills.
		assertEquals(View.INVISIBLE, list.getVisibility());
		waitFor(() -> categories.hasContent());
		assertEquals("Campfire Loop", firstTitle(categories));

		// Back walks up one level and shows the list again; only at the root does it finish the
		// activity.
		activity.onBackPressed();
		assertEquals("digitalart", categories.getCurrentCategory().key);
		assertEquals(View.VISIBLE, list.getVisibility());
		activity.onBackPressed();
		assertTrue(categories.getCurrentCategory().isRoot());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void categoryPathFromDetailsOpensThatCategory() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final CategoryFragment categories = (CategoryFragment) page(controller.get(), 2);
		waitFor(() -> categories.getCurrentCategory() != null);

		// newIntent delivers the path to the running activity; the pager turns to the categories
		// page and the last path segment becomes the current category.
		controller.newIntent(new Intent().putExtra("param_category_path", "digitalart/paintings/fantasy"));

		assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
		assertEquals("fantasy", categories.getCurrentCategory().key);
		waitFor(() -> categories.hasContent() && "The Last Wizard".equals(firstTitle(categories)));
	}

	@Test
	public void searchDialogOpensTheResults() throws Exception {
		MainActivity activity = launch();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_search));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button search = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		EditText keyword = (EditText) dialog.findViewById(R.id.keyword);

		// The search button stays disabled for empty or whitespace-only text and enables once a
		// non-space character is typed.
		assertFalse(search.isEnabled());
		keyword.setText("   ");
		assertFalse(search.isEnabled());
		keyword.setText("dragon");
		assertTrue(search.isEnabled());
		((Spinner) dialog.findViewById(R.id.timescope)).setSelection(2);
		search.performClick();
		// Idling runs the work the button posted, so the activity start is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		// Timescope position 2 shows up as max_age:24h; the query is form-encoded, %3A for colons
		// and + for spaces.
		assertTrue(intent.getStringExtra("param_media_uri").endsWith("q=boost%3Apopular+dragon+max_age%3A24h&type=deviation"));

		MediaFragment grid = openResults(intent);
		assertEquals("dragon", grid.getActivity().getTitle().toString());
		assertEquals("Dragon Of The Dawn", firstTitle(grid));
	}

	@Test
	public void searchInTheShownCategory() throws Exception {
		MainActivity activity = launch();
		final CategoryFragment categories = showCategories(activity);
		categories.setInput(CategoryRegistry.findCategory(activity, "digitalart/paintings"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_search));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog reads the shown category when it opens, so no wait follows setInput; the
		// label joins parent and child names with an arrow.
		assertEquals("Digital Art -> Paintings & Airbrushing", ((TextView) dialog.findViewById(R.id.category)).getText().toString());
		((EditText) dialog.findViewById(R.id.keyword)).setText("dragon moss");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		// With a category shown the query gains an in: term with the encoded path and sort:time.
		assertTrue(intent.getStringExtra("param_media_uri").contains("q=boost%3Apopular+dragon+moss+in%3Adigitalart%2Fpaintings+sort%3Atime"));
		MediaFragment grid = openResults(intent);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Moss Dragon", firstTitle(grid));
	}
}
