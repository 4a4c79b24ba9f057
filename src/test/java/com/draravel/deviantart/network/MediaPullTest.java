/*
 * Robolectric tests of MediaClient.pullParse on RSS text built in memory. They check that the
 * channel's self and next atom links land in the MediaSet, that items whose content medium is not
 * image are dropped, and which media elements fill each MediaItem.
 */
package com.draravel.deviantart.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class MediaPullTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
			+ "<channel><title>t</title><atom:link rel=\"self\" href=\"https://h/rss.xml?q=a\"/>";

	/**
	 * Every item carries two author credits (name first, icon URL second), two thumbnails and one
	 * content element whose medium the caller chooses.
	 */
	private static String item(String title, String rating, String medium) {
		return "<item><title>" + title + "</title><link>https://h/art/" + title + "</link>"
				+ "<pubDate>Mon, 14 Dec 2026 10:00:00 GMT</pubDate>"
				+ "<media:rating>" + rating + "</media:rating>"
				+ "<media:category label=\"F\">digitalart/paintings/fantasy</media:category>"
				+ "<media:credit role=\"author\">Ann</media:credit>"
				+ "<media:credit role=\"author\">https://a/ann.png</media:credit>"
				+ "<media:copyright url=\"https://h/ann\">Copyright Ann</media:copyright>"
				+ "<media:description type=\"html\"><![CDATA[<p>hi</p>]]></media:description>"
				+ "<media:thumbnail url=\"https://i/150.png\" height=\"113\" width=\"150\"/>"
				+ "<media:thumbnail url=\"https://i/300.png\" height=\"225\" width=\"300\"/>"
				+ "<media:content url=\"https://i/full.png\" height=\"768\" width=\"1024\" medium=\"" + medium + "\"/>"
				+ "</item>";
	}

	@Test
	public void parsesItemsLinksAndDropsNonImages() throws Exception {
		// The escaped &amp; in the next href must come back as a plain & in nextLink.
		String xml = HEAD + "<atom:link rel=\"next\" href=\"https://h/rss.xml?q=a&amp;offset=10\"/>"
				+ item("One", "nonadult", "image") + item("Clip", "nonadult", "video") + item("Two", "adult", "image")
				+ "</channel></rss>";

		MediaSet set = MediaClient.pullParse(new StringReader(xml), null);

		assertEquals("https://h/rss.xml?q=a", set.link);
		assertEquals("https://h/rss.xml?q=a&offset=10", set.nextLink);
		// Three items go in and the video one is dropped, leaving One and Two in feed order.
		assertEquals(2, set.items.size());

		MediaItem one = set.items.get(0);
		assertEquals("One", one.title);
		// A nonadult rating reads as not mature, and adult reads as mature.
		assertFalse(one.mature);
		assertTrue(set.items.get(1).mature);
		assertEquals("digitalart/paintings/fantasy", one.category);
		assertEquals("Ann", one.author.name);
		assertEquals("https://a/ann.png", one.author.iconLink);
		assertEquals("https://h/ann", one.author.copyrightLink);
		assertEquals("html", one.description.type);
		// The CDATA wrapper is removed and the HTML inside is kept as text.
		assertEquals("<p>hi</p>", one.description.content);
		assertEquals(2, one.thumbnails.size());
		assertEquals("300", one.thumbnails.get(1).width);
		assertEquals("https://i/full.png", one.content.link);
		assertEquals("768", one.content.height);
	}

	@Test
	public void lastPageHasNoNextLink() throws Exception {
		// Without a rel=next link, nextLink stays null, and a channel with no items gives an empty
		// list, not null.
		MediaSet set = MediaClient.pullParse(new StringReader(HEAD + "</channel></rss>"), null);

		assertNull(set.nextLink);
		assertTrue(set.items.isEmpty());
	}
}
