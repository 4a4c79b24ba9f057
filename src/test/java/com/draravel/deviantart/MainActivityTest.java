package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.draravel.deviantart.fragment.CategoryFragment;
import com.draravel.deviantart.fragment.PopularFragment;
import com.draravel.deviantart.fragment.RecentFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void launchShowsThreePages() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Popular", pager.getAdapter().getPageTitle(0));
		assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PopularFragment);
		assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof RecentFragment);
		assertTrue(activity.getSupportFragmentManager().getFragments().get(2) instanceof CategoryFragment);
	}
}
