/*
 * Robolectric tests that write media items and authors through DeviantDAO, read them back and
 * delete them again, all on one DeviantDBHelper built on the test application. Each test checks
 * existence before and after adding, which fields survive the round trip, and the counts after
 * deleting.
 */
package com.draravel.deviantart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draravel.deviantart.model.AuthorInfo;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviantDAOTest {

	/**
	 * JUnit makes a new instance for every test method, so each test gets its own helper, which
	 * tearDown closes.
	 */
	private final DeviantDBHelper helper = new DeviantDBHelper(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		helper.close();
	}

	private static ImageInfo image(String link, String width, String height) {
		ImageInfo image = new ImageInfo();
		image.link = link;
		image.width = width;
		image.height = height;
		return image;
	}

	@Test
	public void mediaItemRoundTrip() {
		MediaItem item = new MediaItem();
		item.title = "Sky";
		// The apostrophe here and in "O'Neil" below means the DAO must store and match text that
		// contains a quote.
		item.link = "https://h/art/O'Sky-1";
		item.category = "a/b";
		item.pubDate = "Mon, 14 Dec 2026 10:00:00 GMT";
		item.mature = true;
		item.author = new AuthorInfo();
		item.author.name = "Ann";
		item.author.iconLink = "https://a/ann.png";
		item.content = image("https://i/full.png", "800", "600");
		item.thumbnails = new ArrayList<ImageInfo>();
		item.thumbnails.add(image("https://i/1.png", "150", "113"));
		item.thumbnails.add(image("", "300", "225"));
		item.thumbnails.add(image("https://i/3.png", "600", "450"));
		item.thumbnails.add(image("https://i/4.png", "900", "675"));
		item.description = new DescriptionInfo();
		item.description.type = "html";
		item.description.content = "<p>x</p>";

		assertFalse(DeviantDAO.checkMediaItemExist(helper, item));
		DeviantDAO.addMediaItem(helper, item);
		assertTrue(DeviantDAO.checkMediaItemExist(helper, item));

		List<MediaItem> items = DeviantDAO.queryMediaItems(helper);
		assertEquals(1, items.size());
		MediaItem read = items.get(0);
		assertEquals("Sky", read.title);
		assertTrue(read.mature);
		assertEquals("Ann", read.author.name);
		assertEquals("", read.author.copyright);
		assertEquals("800", read.content.width);
		assertEquals("600", read.content.height);
		// Three thumbnails are kept; the one with an empty link is skipped.
		assertEquals(2, read.thumbnails.size());
		// Of the four thumbnails added, 4.png is never stored, and with the empty link gone 3.png
		// comes back at index 1.
		assertEquals("https://i/3.png", read.thumbnails.get(1).link);
		assertEquals("<p>x</p>", read.description.content);

		// Deleting the copy that was read back must remove the stored row, leaving a count of 0.
		DeviantDAO.deleteMediaItem(helper, read);
		assertEquals(0, DeviantDAO.queryMediaItemsCount(helper));
	}

	@Test
	public void authorsAreMatchedByName() {
		DeviantDAO.addAuthor(helper, "O'Neil", "https://a/o.png");
		// An author with a null icon link is expected not to be stored at all: it does not exist
		// and the count stays 1.
		DeviantDAO.addAuthor(helper, "NoIcon", null);

		assertTrue(DeviantDAO.checkAuthorExist(helper, "O'Neil"));
		assertFalse(DeviantDAO.checkAuthorExist(helper, "NoIcon"));
		assertEquals(1, DeviantDAO.queryAuthorsCount(helper));
		assertEquals("https://a/o.png", DeviantDAO.queryAuthors(helper).get(0).iconLink);

		DeviantDAO.deleteAuthor(helper, "O'Neil");
		assertFalse(DeviantDAO.checkAuthorExist(helper, "O'Neil"));
	}
}
