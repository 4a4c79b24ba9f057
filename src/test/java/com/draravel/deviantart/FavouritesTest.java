package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.FavDeviationFragment;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.network.MediaClient;
import com.draravel.deviantart.network.UriConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class FavouritesTest extends AppTestCase {

	@Test
	public void favouriteDeviantsOpenSelectAndDelete() throws Exception {
		DeviantDBHelper helper = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		DeviantDAO.addAuthor(helper, "Aurelle", "https://a.deviantart.net/avatars/a/u/aurelle.png");
		DeviantDAO.addAuthor(helper, "LensLark", "https://a.deviantart.net/avatars/l/e/lenslark.png");
		DeviantDAO.addAuthor(helper, "Quillon", "https://a.deviantart.net/avatars/q/u/quillon.png");

		FavDeviantActivity activity = Robolectric.setupActivity(FavDeviantActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());

		clickRow(list, 1);
		Intent author = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("LensLark", author.getStringExtra("param_author"));

		longPress(list, 0);
		ActionMode mode = actionMode(activity);
		assertEquals("1 selected", mode.getTitle().toString());
		clickRow(list, 2);
		assertEquals("2 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.menu_select, 0);
		assertEquals("3 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.menu_select, 0);
		assertEquals("0 selected", mode.getTitle().toString());
		clickRow(list, 0);
		clickRow(list, 2);
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);

		assertEquals("0 selected", mode.getTitle().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("LensLark", DeviantDAO.queryAuthors(helper).get(0).name);
		assertEquals(1, DeviantDAO.queryAuthorsCount(helper));
		helper.close();
	}

	@Test
	public void favouriteDeviationsOpenSelectAndDelete() throws Exception {
		DeviantDBHelper helper = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		List<MediaItem> feed = MediaClient.getMediaSet(UriConstants.getPopularUri(2), null).items;
		for (MediaItem item : feed.subList(0, 3)) {
			DeviantDAO.addMediaItem(helper, item);
		}

		FavDeviationActivity activity = Robolectric.setupActivity(FavDeviationActivity.class);
		final FavDeviationFragment fragment = (FavDeviationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.favFragment);
		waitFor(() -> fragment.hasContent());
		GridView grid = fragment.getGridView();
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(feed.get(0).title, ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.title)).getText().toString());

		clickRow(grid, 1);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("param_media_index", -1));

		longPress(grid, 1);
		ActionMode mode = actionMode(activity);
		assertEquals("1 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.menu_select, 0);
		assertEquals("3 selected", mode.getTitle().toString());
		clickRow(grid, 0);
		assertEquals("2 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);

		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(feed.get(0).title, DeviantDAO.queryMediaItems(helper).get(0).title);
		helper.close();
	}
}
