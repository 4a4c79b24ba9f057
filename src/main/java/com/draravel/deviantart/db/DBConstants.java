/*
 * Names shared by the database code: the database file, the deviations and deviants tables, and
 * their columns. DeviantDBHelper uses them to create the tables, and DeviantDAO uses them to read
 * and write rows.
 */
package com.draravel.deviantart.db;

import android.provider.BaseColumns;

interface DBConstants {
	interface MediaItemColumns {
		/**
		 * BaseColumns._ID is the conventional "_id" key name that Android's cursor adapters
		 * expect.
		 */
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_TITLE = "title";
		String COLUMN_LINK = "link";
		String COLUMN_CATEGORY = "category";
		String COLUMN_PUBDATE = "pubDate";
		String COLUMN_MATURE = "mature";

		// AUTHOR
		String COLUMN_AUTHOR_NAME = "authorName";
		String COLUMN_AUTHOR_ICON_LINK = "authorIcon";
		String COLUMN_AUTHOR_COPYRIGHT = "authorCopyright";
		String COLUMN_AUTHOR_COPYRIGHT_LINK = "authorCopyrightLink";

		// IMAGE
		String COLUMN_IMAGE_LINK = "imageLink";
		/**
		 * Width and height are stored together as one "width:height" text value.
		 */
		String COLUMN_IMAGE_SIZE = "imageSize";

		// THUMBNAIL
		String COLUMN_THUMBNAIL1_LINK = "thumbnail1Link";
		String COLUMN_THUMBNAIL1_SIZE = "thumbnail1Size";
		String COLUMN_THUMBNAIL2_LINK = "thumbnail2Link";
		String COLUMN_THUMBNAIL2_SIZE = "thumbnail2Size";
		String COLUMN_THUMBNAIL3_LINK = "thumbnail3Link";
		String COLUMN_THUMBNAIL3_SIZE = "thumbnail3Size";

		// DESCRIPTION
		String COLUMN_DESCRIPTION_TYPE = "descType";
		String COLUMN_DESCRIPTION_CONTENT = "descContent";
	}

	interface AuthorColumns {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_NAME = "name";
		String COLUMN_ICON = "icon";
	}

	String TABLE_DEVIATIONS = "deviations";

	String TABLE_DEVIANTS = "deviants";

	String DATABASE_NAME = "deviantart.db";
}
