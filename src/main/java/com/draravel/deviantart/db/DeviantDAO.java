/*
 * Static helpers that move media items and authors between model objects and the two tables of
 * DBConstants through a caller-supplied SQLiteOpenHelper. A write flattens a MediaItem into one
 * deviations row: its author, image and description become columns, sizes become "width:height"
 * strings, up to three thumbnails fill fixed column pairs, and missing parts become empty strings;
 * createMediaItem reverses this. Rows are matched by author name or item link as SQL literals
 * escaped with DatabaseUtils.sqlEscapeString. Each query closes its cursor before returning.
 */
package com.draravel.deviantart.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.draravel.deviantart.model.Author;
import com.draravel.deviantart.model.AuthorInfo;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class DeviantDAO {

	/**
	 * SPLITTER joins width and height into one size column, so "800" and "600" are stored as
	 * "800:600"; createMediaItem splits on it and keeps the pair only when exactly two parts come
	 * back.
	 */
	private static final String SPLITTER = ":";

	/**
	 * Skips the insert when name or icon is null; it does not look for an existing row, so
	 * checkAuthorExist is the way to avoid storing the same name twice.
	 */
	public static void addAuthor(SQLiteOpenHelper helper, String name, String icon) {
		if (name != null && icon != null) {
			ContentValues cv = new ContentValues();
			cv.put(DBConstants.AuthorColumns.COLUMN_NAME, name);
			cv.put(DBConstants.AuthorColumns.COLUMN_ICON, icon);

			// insert
			helper.getWritableDatabase().insert(DBConstants.TABLE_DEVIANTS, DBConstants.AuthorColumns.COLUMN_ID, cv);
		}
	}

	/**
	 * A null item is ignored; the link is not checked against existing rows, so adding the same
	 * item twice stores two rows with that link.
	 */
	public static void addMediaItem(SQLiteOpenHelper helper, MediaItem item) {
		if (item != null) {
			ContentValues cv = new ContentValues();
			fillContentValues(item, cv);

			helper.getWritableDatabase().insert(DBConstants.TABLE_DEVIATIONS, DBConstants.MediaItemColumns.COLUMN_ID,
					cv);
		}
	}

	/**
	 * True when at least one deviants row has exactly this name; a null name returns false without
	 * opening the database.
	 */
	public static boolean checkAuthorExist(SQLiteOpenHelper helper, String name) {
		if (name != null) {
			Cursor cursor = helper.getReadableDatabase().query(DBConstants.TABLE_DEVIANTS,
					new String[] { DBConstants.AuthorColumns.COLUMN_ID },
					DBConstants.AuthorColumns.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(name), null, null,
					null, null);

			boolean flag = cursor.getCount() >= 1;

			cursor.close();

			return flag;
		}
		else {
			return false;
		}
	}

	/**
	 * Same test on the deviations table, keyed by link; a null item or a null link returns false.
	 */
	public static boolean checkMediaItemExist(SQLiteOpenHelper helper, MediaItem item) {
		if (item != null && item.link != null) {
			Cursor cursor = helper.getReadableDatabase().query(DBConstants.TABLE_DEVIATIONS,
					new String[] { DBConstants.MediaItemColumns.COLUMN_ID },
					DBConstants.MediaItemColumns.COLUMN_LINK + "=" + DatabaseUtils.sqlEscapeString(item.link), null,
					null, null, null);

			boolean flag = cursor.getCount() >= 1;

			cursor.close();

			return flag;
		}
		else {
			return false;
		}
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must already have moved the
	 * cursor there; columns are found by name, so their order in the table does not matter.
	 */
	private static MediaItem createMediaItem(Cursor cursor) {
		MediaItem item = new MediaItem();
		item.title = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_TITLE));
		item.link = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_LINK));
		item.category = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_CATEGORY));
		item.pubDate = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_PUBDATE));

		// The flag is stored inverted: 0 means mature, matching fillContentValues, which writes 0
		// for true and 1 for false.
		item.mature = cursor.getInt(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_MATURE)) == 0;

		// author
		AuthorInfo author = new AuthorInfo();
		author.name = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_AUTHOR_NAME));
		author.iconLink = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_AUTHOR_ICON_LINK));
		author.copyright = cursor.getString(cursor
				.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_AUTHOR_COPYRIGHT));
		author.copyrightLink = cursor.getString(cursor
				.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_AUTHOR_COPYRIGHT_LINK));

		item.author = author;

		// image
		ImageInfo image = new ImageInfo();
		image.link = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_IMAGE_LINK));
		// A stored "800:600" splits into width "800" and height "600"; the empty string written
		// for an unknown size splits into one element, so width and height stay unset.
		String[] size = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_IMAGE_SIZE)).split(
				SPLITTER);
		if (size.length == 2) {
			image.width = size[0];
			image.height = size[1];
		}
		item.content = image;

		// thumbnails
		item.thumbnails = new ArrayList<ImageInfo>();

		// thumbnail1
		String link = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_LINK));
		size = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_SIZE)).split(
				SPLITTER);
		// An empty link marks an unused slot, since fillContentValues writes "" there; slots are
		// read in order, so if slot 2 is empty but slot 3 is filled, slot 3 becomes the second
		// list entry.
		if (link != null && link.length() > 0 && size.length == 2) {
			image = new ImageInfo();
			image.link = link;
			image.width = size[0];
			image.height = size[1];

			item.thumbnails.add(image);
		}

		// thumbnail2
		link = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_LINK));
		size = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_SIZE)).split(
				SPLITTER);
		if (link != null && link.length() > 0 && size.length == 2) {
			image = new ImageInfo();
			image.link = link;
			image.width = size[0];
			image.height = size[1];

			item.thumbnails.add(image);
		}

		// thumbnail3
		link = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_LINK));
		size = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_SIZE)).split(
				SPLITTER);
		if (link != null && link.length() > 0 && size.length == 2) {
			image = new ImageInfo();
			image.link = link;
			image.width = size[0];
			image.height = size[1];

			item.thumbnails.add(image);
		}

		// description
		DescriptionInfo desc = new DescriptionInfo();
		desc.type = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_DESCRIPTION_TYPE));
		desc.content = cursor.getString(cursor.getColumnIndex(DBConstants.MediaItemColumns.COLUMN_DESCRIPTION_CONTENT));

		item.description = desc;

		return item;
	}

	/**
	 * Deletes every deviants row with this name, not only the first; a null name does nothing.
	 */
	public static void deleteAuthor(SQLiteOpenHelper helper, String name) {
		if (name != null) {
			helper.getWritableDatabase().delete(DBConstants.TABLE_DEVIANTS,
					DBConstants.AuthorColumns.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(name), null);
		}
	}

	/**
	 * Deletes every deviations row whose link matches the item's link; a null item or link does
	 * nothing.
	 */
	public static void deleteMediaItem(SQLiteOpenHelper helper, MediaItem item) {
		if (item != null && item.link != null) {
			helper.getWritableDatabase().delete(DBConstants.TABLE_DEVIATIONS,
					DBConstants.MediaItemColumns.COLUMN_LINK + "=" + DatabaseUtils.sqlEscapeString(item.link), null);
		}
	}

	/**
	 * Writes every column of the row, turning null nested objects or fields into empty strings so
	 * that reads find "" rather than NULL; thumbnail links are the exception and are copied as
	 * they are.
	 */
	private static void fillContentValues(MediaItem item, ContentValues cv) {
		cv.put(DBConstants.MediaItemColumns.COLUMN_TITLE, item.title);
		cv.put(DBConstants.MediaItemColumns.COLUMN_LINK, item.link);
		cv.put(DBConstants.MediaItemColumns.COLUMN_CATEGORY, item.category);
		cv.put(DBConstants.MediaItemColumns.COLUMN_PUBDATE, item.pubDate);
		// Inverted to match what createMediaItem reads: true is written as 0 and false as 1.
		cv.put(DBConstants.MediaItemColumns.COLUMN_MATURE, item.mature ? 0 : 1);

		// author
		cv.put(DBConstants.MediaItemColumns.COLUMN_AUTHOR_NAME,
				(item.author != null && item.author.name != null) ? item.author.name : "");
		cv.put(DBConstants.MediaItemColumns.COLUMN_AUTHOR_ICON_LINK,
				(item.author != null && item.author.iconLink != null) ? item.author.iconLink : "");
		cv.put(DBConstants.MediaItemColumns.COLUMN_AUTHOR_COPYRIGHT,
				(item.author != null && item.author.copyright != null) ? item.author.copyright : "");
		cv.put(DBConstants.MediaItemColumns.COLUMN_AUTHOR_COPYRIGHT_LINK,
				(item.author != null && item.author.copyrightLink != null) ? item.author.copyrightLink : "");

		// image
		cv.put(DBConstants.MediaItemColumns.COLUMN_IMAGE_LINK,
				(item.content != null && item.content.link != null) ? item.content.link : "");
		// A size is stored only when both width and height are present, so "800" and "600" give
		// "800:600"; if either one is missing the column is "".
		cv.put(DBConstants.MediaItemColumns.COLUMN_IMAGE_SIZE, (item.content != null && item.content.width != null
				&& item.content.height != null) ? item.content.width + SPLITTER + item.content.height : "");

		// thumbnails
		int thumbnailsSize = item.thumbnails == null ? 0 : item.thumbnails.size();
		if (thumbnailsSize >= 1) {
			ImageInfo thumbnail1 = item.thumbnails.get(0);

			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_LINK, thumbnail1.link);
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_SIZE,
					(thumbnail1.width != null && thumbnail1.height != null) ? thumbnail1.width + SPLITTER
							+ thumbnail1.height : "");
		}
		else {
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_LINK, "");
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_SIZE, "");
		}

		if (thumbnailsSize >= 2) {
			ImageInfo thumbnail2 = item.thumbnails.get(1);

			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_LINK, thumbnail2.link);
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_SIZE,
					(thumbnail2.width != null && thumbnail2.height != null) ? thumbnail2.width + SPLITTER
							+ thumbnail2.height : "");
		}
		else {
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_LINK, "");
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_SIZE, "");
		}

		if (thumbnailsSize >= 3) {
			ImageInfo thumbnail3 = item.thumbnails.get(2);

			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_LINK, thumbnail3.link);
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_SIZE,
					(thumbnail3.width != null && thumbnail3.height != null) ? thumbnail3.width + SPLITTER
							+ thumbnail3.height : "");
		}
		else {
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_LINK, "");
			cv.put(DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_SIZE, "");
		}

		// description
		cv.put(DBConstants.MediaItemColumns.COLUMN_DESCRIPTION_TYPE,
				(item.description != null && item.description.type != null) ? item.description.type : "");
		cv.put(DBConstants.MediaItemColumns.COLUMN_DESCRIPTION_CONTENT,
				(item.description != null && item.description.content != null) ? item.description.content : "");
	}

	/**
	 * Builds one Author per deviants row from its name and icon; with no ORDER BY the list follows
	 * SQLite's row order, and an empty table gives an empty list.
	 */
	public static List<Author> queryAuthors(SQLiteOpenHelper helper) {
		List<Author> authors = new ArrayList<Author>();

		Cursor cursor = helper.getReadableDatabase().query(DBConstants.TABLE_DEVIANTS, null, null, null, null, null,
				null);

		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(DBConstants.AuthorColumns.COLUMN_NAME));
			String icon = cursor.getString(cursor.getColumnIndex(DBConstants.AuthorColumns.COLUMN_ICON));

			authors.add(new Author(name, icon));
		}

		cursor.close();

		return authors;
	}

	/**
	 * Counts deviants rows by fetching only the _id column and reading the cursor's row count.
	 */
	public static int queryAuthorsCount(SQLiteOpenHelper helper) {
		Cursor cursor = helper.getReadableDatabase().query(DBConstants.TABLE_DEVIANTS,
				new String[] { DBConstants.AuthorColumns.COLUMN_ID }, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Turns every deviations row into a MediaItem through createMediaItem, moving the cursor one
	 * row at a time; an empty table gives an empty list.
	 */
	public static List<MediaItem> queryMediaItems(SQLiteOpenHelper helper) {
		List<MediaItem> items = new ArrayList<MediaItem>();

		Cursor cursor = helper.getReadableDatabase().query(DBConstants.TABLE_DEVIATIONS, null, null, null, null, null,
				null);

		while (cursor.moveToNext()) {
			items.add(createMediaItem(cursor));
		}

		cursor.close();

		return items;
	}

	/**
	 * Counts deviations rows the same way queryAuthorsCount does, fetching only _id.
	 */
	public static int queryMediaItemsCount(SQLiteOpenHelper helper) {
		Cursor cursor = helper.getReadableDatabase().query(DBConstants.TABLE_DEVIATIONS,
				new String[] { DBConstants.MediaItemColumns.COLUMN_ID }, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
