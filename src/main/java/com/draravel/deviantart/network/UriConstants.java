/*
 * Holds the OAuth endpoints and builds RSS feed URLs for recent, popular, category and author
 * listings. The feed templates use MessageFormat placeholders. getAuthorUri and getCategoryUri
 * encode their argument with Uri.encode, and these two plus getPopularUri pick a template by sort
 * type. getMaxAge maps the timed popular sort types to a max_age value in hours.
 */
package com.draravel.deviantart.network;

import android.net.Uri;

import com.draravel.deviantart.core.Constants;

import java.text.MessageFormat;
import java.util.Locale;

public abstract class UriConstants {

    public static final String TOKEN_URI = "https://www.deviantart.com/oauth2/token";
    public static final String WHOAMI_URI = "https://www.deviantart.com/api/oauth2/user/whoami";
    /**
     * The sign-in page sends the browser here with the code; WebActivity catches it.
     */
    public static final String REDIRECT_URI = "com.draravel.deviantart://oauth2callback";
    /**
     * Built once at class load from the client id and the percent-encoded redirect URI, so the
     * callback travels as a single query value.
     */
    public static final String AUTHORIZE_URI = "https://www.deviantart.com/oauth2/authorize?response_type=code&scope=basic&client_id="
            + Constants.CLIENT_ID + "&redirect_uri=" + Uri.encode(REDIRECT_URI);
    public static String RECENT = "https://backend.deviantart.com/rss.xml?q=meta%3Aall+sort%3Atime&type=deviation";

    /**
     * These templates contain no single quotes, so MessageFormat substitutes only the numbered
     * placeholders and copies the rest as it stands.
     */
    private static String CATEGORY_NEWEST = "https://backend.deviantart.com/rss.xml?q=in%3A{0}+sort%3Atime&type=deviation";
    private static String CATEGORY_POPULAR_RANGE = "https://backend.deviantart.com/rss.xml?q=boost%3Apopular+in%3A{0}+max_age%3A{1}&type=deviation";
    private static String CATEGORY_POPULAR_ALL = "https://backend.deviantart.com/rss.xml?q=boost%3Apopular+in%3A{0}&type=deviation";
    private static String POPULAR_ALL = "https://backend.deviantart.com/rss.xml?q=boost%3Apopular+meta%3Aall&type=deviation";
    private static String POPULAR_RANGE = "https://backend.deviantart.com/rss.xml?q=boost%3Apopular+meta%3Aall+max_age%3A{0}&type=deviation";

    private static String AUTHOR_POPULAR_ALL = "https://backend.deviantart.com/rss.xml?type=deviation&q=boost%3Apopular+by%3A{0}";
    private static String AUTHOR_NEWEST = "https://backend.deviantart.com/rss.xml?type=deviation&q=sort%3Atime+by%3A{0}";

    public static String getAuthorUri(String author, int sortType) {
        String name = Uri.encode(author.toLowerCase(Locale.US));

        // Any sort type other than SORT_NEWEST, including the timed popular ones, gives the
        // all-time popular feed.
        if (sortType == Constants.SORT_NEWEST) {
            return MessageFormat.format(AUTHOR_NEWEST, name);
        } else {
            return MessageFormat.format(AUTHOR_POPULAR_ALL, name);
        }

    }

    public static String getCategoryUri(String category, int sortType) {
        // Encoded so that spaces or reserved characters in the category cannot break the query;
        // for example, SORT_POPULAR_1W fills the second placeholder with 168h.
        String cate = Uri.encode(category);
        if (sortType == Constants.SORT_NEWEST) {
            return MessageFormat.format(CATEGORY_NEWEST, cate);
        } else if (sortType == Constants.SORT_POPULAR_ALL) {
            return MessageFormat.format(CATEGORY_POPULAR_ALL, cate);
        } else {
            return MessageFormat.format(CATEGORY_POPULAR_RANGE, cate, getMaxAge(sortType));
        }
    }

    private static String getMaxAge(int sortType) {
        String range;

        // Any value that matches no case falls back to 24h, the same as SORT_POPULAR_24H.
        switch (sortType) {
        case Constants.SORT_POPULAR_8H:
            range = "8h";
            break;
        case Constants.SORT_POPULAR_3D:
            range = "72h";
            break;
        case Constants.SORT_POPULAR_1W:
            range = "168h";
            break;
        case Constants.SORT_POPULAR_1M:
            range = "744h";
            break;
        case Constants.SORT_POPULAR_24H:
        default:
            range = "24h";
            break;
        }

        return range;
    }

    public static String getPopularUri(int sortType) {
        // Timed sort types fill the placeholder with getMaxAge's hours, so SORT_POPULAR_8H gives
        // max_age 8h.
        if (sortType == Constants.SORT_POPULAR_ALL) {
            return POPULAR_ALL;
        } else {
            return MessageFormat.format(POPULAR_RANGE, getMaxAge(sortType));
        }
    }
}
