package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.MediaFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

public class AuthorActivityTest extends AppTestCase {

	@Test
	public void gallerySortsAndBookmarks() throws Exception {
		Intent intent = new Intent().putExtra("param_author", "Aurelle")
				.putExtra("param_author_icon", "https://a.deviantart.net/avatars/a/u/aurelle.png");
		AuthorActivity activity = Robolectric.buildActivity(AuthorActivity.class, intent).setup().get();
		assertEquals("Aurelle", ((TextView) activity.findViewById(R.id.author)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.authorGif).getVisibility());

		final MediaFragment gallery = (MediaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.uriFragment);
		waitFor(() -> gallery.hasContent());
		assertEquals(8, gallery.getAdapter().getCount());
		assertEquals("The Last Wizard", gallery.getAdapter().getItem(0).title);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_sort));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(R.id.popularall).isChecked());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.newest));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_author_sort", 6));
		waitFor(() -> gallery.hasContent() && "Dragon Of The Dawn".equals(gallery.getAdapter().getItem(0).title));

		DeviantDBHelper helper = new DeviantDBHelper(activity);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_bookmark));
		assertTrue(DeviantDAO.checkAuthorExist(helper, "Aurelle"));
		assertEquals("https://a.deviantart.net/avatars/a/u/aurelle.png", DeviantDAO.queryAuthors(helper).get(0).iconLink);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_bookmark));
		assertFalse(DeviantDAO.checkAuthorExist(helper, "Aurelle"));
		helper.close();
	}
}
