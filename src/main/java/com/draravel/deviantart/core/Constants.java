/*
 * Holds shared keys and values: preference names, intent extra keys, sort codes, folder names,
 * display tuning numbers and the date format for item publication dates. DUMMY_LOADING is a single
 * placeholder item that MediaAdapter compares by identity to show a spinner instead of content.
 */
package com.draravel.deviantart.core;

import com.draravel.deviantart.model.MediaItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface Constants {

	public static final String TAG = "com.draravel.deviantart";
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	public static final String AMAZON_ID = "YOUR_AMAZON_APP_ID";

	public static final boolean DEBUG = false;

	public static final String PREF_USER = "pref_username";
	public static final String PREF_USER_ICON = "pref_user_icon";
	public static final String PREF_CATEGORY_SORT = "pref_category_sort";
	public static final String PREF_POPULAR_SORT = "pref_popular_sort";
	public static final String PREF_AUTHOR_SORT = "pref_author_sort";
	public static final String PREF_DOWNLOAD = "pref_download";
	// filter
	public static final String PREF_FILTER_SMALL = "pref_filter_small";
	/**
	 * These are the defaults for the filter preferences: small-image filtering is on and mature
	 * filtering is off.
	 */
	public static final boolean DEFAULT_SMALL = true;

	public static final String PREF_FILTER_MATURE = "pref_filter_mature";
	public static final boolean DEFAULT_MATURE = false;

	public static final String PREF_IAD_COUNT = "pref_interstitial";

	// access token
	public static final String PREF_ACCESS_TOKEN = "pref_access_token";
	public static final String PREF_REFRESH_TOKEN = "pref_refresh_token";
	public static final String PREF_EXPIRED_TIME = "pref_expired_time";

	public static final String AUTHOR = "param_author";
	public static final String AUTHOR_ICON = "param_author_icon";
	public static final String CODE = "param_code";
	public static final String CATEGORY_PATH = "param_category_path";
	public static final String KEYWORD = "param_keyword";
	public static final String FOLDER_ID = "param_folder_id";
	public static final String FOLDER_PATH = "param_folder_path";
	public static final String MEDIA = "param_media";
	public static final String MEDIA_INDEX = "param_media_index";
	public static final String MEDIA_LINK = "param_media_link";
	public static final String MEDIA_URI = "param_media_uri";

	/**
	 * The fade-in duration in milliseconds that MediaAdapter passes to FadeInBitmapDisplayer.
	 */
	public static final int FADEIN_INTERVAL = 200;
	public static final int DISPLAY_SPAN = 60;
	/**
	 * A size in bytes: 150 * 1024 = 153600.
	 */
	public static final int SMALL_LIMIT = 150 * 1024;

	/**
	 * MediaAdapter.bindView compares against this sentinel with ==, so only this exact instance
	 * shows the spinner. An equal but different MediaItem renders as normal content.
	 */
	public static final MediaItem DUMMY_LOADING = new MediaItem();

	/**
	 * The sort codes are consecutive ints from 0 to 6, and the two defaults below point into this
	 * range.
	 */
	public static final int SORT_NEWEST = 0;
	public static final int SORT_POPULAR_8H = 1;
	public static final int SORT_POPULAR_24H = 2;
	public static final int SORT_POPULAR_3D = 3;
	public static final int SORT_POPULAR_1W = 4;
	public static final int SORT_POPULAR_1M = 5;
	public static final int SORT_POPULAR_ALL = 6;

	public static final int DEFAULT_SORT_24 = SORT_POPULAR_24H;
	public static final int DEFAULT_SORT_ALL = SORT_POPULAR_ALL;

	public static final String FOLDER_TEMP = "temp";
	public static final String FOLDER_THUMBNAILS = "thumbnails";

	/**
	 * MediaAdapter uses this to parse MediaItem.pubDate. Locale.ENGLISH makes the day and month
	 * names match English text whatever the device locale.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
}
