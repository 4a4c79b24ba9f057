package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.fragment.CategoryFragment;
import com.draravel.deviantart.fragment.PopularFragment;
import com.draravel.deviantart.fragment.RecentFragment;
import com.draravel.deviantart.model.MediaItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void launchShowsPopularAndLoadsTheNextPage() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		List<?> pages = activity.getSupportFragmentManager().getFragments();
		assertTrue(pages.get(0) instanceof PopularFragment);
		assertTrue(pages.get(1) instanceof RecentFragment);
		assertTrue(pages.get(2) instanceof CategoryFragment);

		final PopularFragment popular = (PopularFragment) pages.get(0);
		StandInServer.waitFor(() -> popular.hasContent());
		final List<MediaItem> items = popular.getAdapter().getItems();
		// The stand-in's most popular item of the last 24 hours comes first; more pages follow.
		assertEquals("Dragon Of The Dawn", items.get(0).title);
		assertTrue(items.contains(Constants.DUMMY_LOADING));
		final int firstPage = items.size();

		GridView grid = popular.getGridView();
		grid.setSelection(firstPage - 1);
		StandInServer.waitFor(() -> popular.getAdapter().getItems().size() > firstPage);
		assertEquals(-1, items.indexOf(Constants.DUMMY_LOADING));
	}
}
