/*
 * Robolectric test of ArtworkSet.restructureArtworks, which turns the flat folders map and items
 * list, linked by parent and folder ids, into a tree under set.root. It then checks the path and
 * parent lookups on that tree.
 */
package com.draravel.deviantart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtworkSetTest {

	/**
	 * Registers the folder in set.folders under its id; a parent of -1 puts it at the top level.
	 * size is set by hand to the folder's direct entries, e.g. Travel's 2 are artwork 10 and Alps.
	 */
	private static ArtworkFolder folder(ArtworkSet set, long id, long parent, int size, String title) {
		ArtworkFolder folder = new ArtworkFolder();
		folder.folderid = id;
		folder.parentid = parent;
		folder.size = size;
		folder.title = title;
		set.folders.append(id, folder);
		return folder;
	}

	private static Artwork artwork(ArtworkSet set, long stashid, long folderid) {
		Artwork artwork = new Artwork();
		artwork.stashid = stashid;
		artwork.folderid = folderid;
		artwork.title = "a" + stashid;
		set.items.add(artwork);
		return artwork;
	}

	@Test
	public void restructureBuildsTheFolderTree() {
		ArtworkSet set = new ArtworkSet();
		ArtworkFolder travel = folder(set, 1, -1, 2, "Travel");
		ArtworkFolder alps = folder(set, 2, 1, 2, "Alps");
		folder(set, 3, -1, 1, "Single");
		folder(set, 4, 2, 1, "Stack");
		Artwork inTravel = artwork(set, 10, 1);
		Artwork inAlps = artwork(set, 11, 2);
		Artwork alone = artwork(set, 12, 3);
		Artwork stacked = artwork(set, 13, 4);
		// Folder 99 does not exist, and since root ends up with two entries, this artwork is left
		// out of root.
		artwork(set, 14, 99);

		set.restructureArtworks();

		// A folder of one artwork is dropped and the artwork moves up to the folder's parent.
		assertEquals(2, set.root.contents.size());
		assertTrue(set.root.contents.contains(travel));
		assertTrue(set.root.contents.contains(alone));
		assertTrue(travel.contents.contains(inTravel));
		assertTrue(travel.contents.contains(alps));
		assertTrue(alps.contents.contains(inAlps));
		// Stack (size 1) is dissolved into Alps, so Alps holds artworks 11 and 13 but no folder.
		assertTrue(alps.contents.contains(stacked));
		assertEquals(2, alps.contents.size());

		assertEquals("Sta.sh/Travel/Alps", set.getFolderPath(alps));
		assertSame(travel, set.getParent(alps));
		assertSame(set.root, set.getParent(travel));
		assertNull(set.getParent(set.root));
	}
}
