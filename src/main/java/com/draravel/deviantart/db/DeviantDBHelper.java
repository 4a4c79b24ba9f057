/*
 * Opens the local database file named in DBConstants and creates its two tables on first use;
 * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when
 * DATABASE_VERSION is higher than the stored version.
 */
package com.draravel.deviantart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviantDBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file; onCreate does not
	 * run again, so tables that already exist keep their old columns.
	 */
	private static final int DATABASE_VERSION = 1;

	public DeviantDBHelper(Context context) {
		super(context, DBConstants.DATABASE_NAME, null, DATABASE_VERSION);
	}

	private void createDeviantsTable(SQLiteDatabase db) {
		// Authors are keyed by an INTEGER PRIMARY KEY, which aliases the rowid; name has no UNIQUE
		// constraint, so repeated inserts of one name give separate rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.TABLE_DEVIANTS + " (" + DBConstants.AuthorColumns.COLUMN_ID
				+ " INTEGER PRIMARY KEY,"

				+ DBConstants.AuthorColumns.COLUMN_NAME + " TEXT," + DBConstants.AuthorColumns.COLUMN_ICON + " TEXT)");
	}

	private void createDeviationsTable(SQLiteDatabase db) {
		// Every deviations column is TEXT except mature, which holds 0 or 1; sizes are the
		// "width:height" strings that DeviantDAO writes, and the three thumbnails take fixed pairs
		// of link and size columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.TABLE_DEVIATIONS + " (" + DBConstants.MediaItemColumns.COLUMN_ID
				+ " INTEGER PRIMARY KEY,"

				+ DBConstants.MediaItemColumns.COLUMN_TITLE + " TEXT," + DBConstants.MediaItemColumns.COLUMN_LINK + " TEXT,"
				+ DBConstants.MediaItemColumns.COLUMN_CATEGORY + " TEXT," + DBConstants.MediaItemColumns.COLUMN_PUBDATE
				+ " TEXT," + DBConstants.MediaItemColumns.COLUMN_MATURE + " INTEGER," + "" +

				DBConstants.MediaItemColumns.COLUMN_AUTHOR_NAME + " TEXT," + DBConstants.MediaItemColumns.COLUMN_AUTHOR_ICON_LINK
				+ " TEXT," + DBConstants.MediaItemColumns.COLUMN_AUTHOR_COPYRIGHT + " TEXT,"
				+ DBConstants.MediaItemColumns.COLUMN_AUTHOR_COPYRIGHT_LINK + " TEXT," +

				DBConstants.MediaItemColumns.COLUMN_IMAGE_LINK + " TEXT," + DBConstants.MediaItemColumns.COLUMN_IMAGE_SIZE
				+ " TEXT," +

				DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_LINK + " TEXT," + DBConstants.MediaItemColumns.COLUMN_THUMBNAIL1_SIZE
				+ " TEXT," + DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_LINK + " TEXT,"
				+ DBConstants.MediaItemColumns.COLUMN_THUMBNAIL2_SIZE + " TEXT," + DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_LINK
				+ " TEXT," + DBConstants.MediaItemColumns.COLUMN_THUMBNAIL3_SIZE + " TEXT," +

				DBConstants.MediaItemColumns.COLUMN_DESCRIPTION_TYPE + " TEXT," + DBConstants.MediaItemColumns.COLUMN_DESCRIPTION_CONTENT
				+ " TEXT)");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDeviationsTable(db);
		createDeviantsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
