/*
 * Holds the string constants used as analytics event names. Callers pair a category with an action
 * and, where needed, a label, for example the Favorites category with an artist action and an Add
 * or Remove label.
 */
package com.draravel.deviantart.core;

public interface AnalyticsConstants {

	String CATEGORY_VIEW = "Browse Artworks";

	String CATEGORY_FAV = "Favorites";
	String ACTION_FAV_ARTIST = "Favorite Deviant";
	String ACTION_FAV_ARTWORK = "Favorite Deviation";

	/**
	 * The category and action share the same text here, as do the View Category pair below.
	 */
	String CATEGORY_SEARCH = "Search Keyword";
	String ACTION_SEARCH = "Search Keyword";

	String CATEGORY_CATEGORY = "View Category";
	String ACTION_CATEGORY = "View Category";

	String ACTION_VIEW_LOAD = "Load Artworks x100";
	String ACTION_VIEW_LOADMORE = "Load More Artworks x100";

	String CATEGORY_DETAILS = "Details Page";
	String LABEL_DETAILS = "Details Fragment x100";
	String ACTION_DETAILS = "Pager Index Change x100";

	String ACTION_DETAILS_DOWNLOAD = "Download Artwork";
	String ACTION_DETAILS_SETAS = "Set Artwork As";

	String CATEGORY_STASH = "Sta.sh";
	String ACTION_STASH_UPDATE = "Sta.sh Update";
	String ACTION_STASH_EDIT = "Sta.sh Edit";
	String ACTION_STASH_DELETE = "Sta.sh Delete";
	String ACTION_STASH_UPLOAD = "Sta.sh Upload";
	String ACTION_STASH_CREATE = "Sta.sh Create";
	String ACTION_STASH_RENAME = "Sta.sh Rename";

	String ACTION_VIEW_STASH = "Load Sta.sh Artworks";
	String ACTION_STASH_AUTH = "Sta.sh OAuth";

	/**
	 * These labels belong to the stash OAuth flow. The generic Start, Success, Failed and Canceled
	 * labels below carry the same outcomes without the OAuth prefix.
	 */
	String LABEL_STASH_START = "OAuth Start";
	String LABEL_STASH_SUCCESS = "OAuth Success";
	String LABEL_STASH_FAIL = "OAuth Failed";

	String LABEL_ADD = "Add";
	String LABEL_REMOVE = "Remove";

	String LABEL_START = "Start";
	String LABEL_SUCCESS = "Success";
	String LABEL_FAIL = "Failed";
	String LABEL_CANCELED = "Canceled";
}
