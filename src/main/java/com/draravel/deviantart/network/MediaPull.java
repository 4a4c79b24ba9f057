package com.draravel.deviantart.network;

import android.os.AsyncTask;

import com.draravel.deviantart.model.AuthorInfo;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaPull {

    /**
     * Filled by getMediaSet; a second call on the same instance would append to the same items.
     */
    private MediaSet mediaSet = new MediaSet();

    public MediaSet getMediaSet(XmlPullParser parser, AsyncTask<?, ?, ?> task) throws Exception {
        // Expects the parser on the root element, so the next tag must be channel or require
        // throws.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "channel");

        // Each child is fully consumed by a helper, so the first END_TAG seen here is the
        // channel's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // cancel the parse
            if (task != null && task.isCancelled()) {
                // Cancellation is checked once per channel child, not inside an item; the
                // exception ends the parse, and MediaClient turns it into a null result.
                throw new InterruptedException("Parse media task is canceled.");
            }

            String name = parser.getName();
            if ("atom:link".equals(name)) {
                parser.require(XmlPullParser.START_TAG, null, "atom:link");

                String rel = parser.getAttributeValue(null, "rel");
                if ("self".equals(rel))
                    mediaSet.link = parser.getAttributeValue(null, "href");
                else if ("next".equals(rel))
                    mediaSet.nextLink = parser.getAttributeValue(null, "href");

                // atom:link must be an empty element; nextTag throws if it holds text.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, "atom:link");
            } else if ("item".equals(name)) {
                MediaItem newItem = getMediaItem(parser);

                // Items that lack thumbnails or image content, or that getMediaItem returned as
                // null, are left out.
                if (newItem != null && newItem.thumbnails != null && newItem.content != null)
                    mediaSet.items.add(newItem);
            } else {
                skip(parser);
            }
        }

        return mediaSet;
    }

    private MediaItem getMediaItem(XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "item");

        MediaItem newItem = new MediaItem();
        // The loop stops at the item's END_TAG because each child element is consumed up to its
        // own end tag.
        for (int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            // Once a non-image content has set the item to null, its remaining children are
            // skipped and null is returned.
            if (newItem == null) {
                // the current item is invalid
                skip(parser);
            } else if (tagName.equals("title")) {
                newItem.title = readTag(parser, "title");
            } else if (tagName.equals("link")) {
                newItem.link = readTag(parser, "link");
            } else if (tagName.equals("pubDate")) {
                newItem.pubDate = readTag(parser, "pubDate");
            } else if (tagName.equals("media:category")) {
                newItem.category = readTag(parser, "media:category");
            } else if (tagName.equals("media:rating")) {
                String rating = readTag(parser, "media:rating");
                // Any rating other than exactly nonadult, including an empty one, marks the item
                // mature.
                newItem.mature = !"nonadult".equals(rating);
            } else if (tagName.equals("media:credit")) {
                if (newItem.author == null)
                    newItem.author = new AuthorInfo();

                String author = readTag(parser, "media:credit");
                if (author.startsWith("http://") || author.startsWith("https://"))
                    newItem.author.iconLink = author;
                else
                    newItem.author.name = author;
            } else if (tagName.equals("media:copyright")) {
                if (newItem.author == null)
                    newItem.author = new AuthorInfo();

                readCopyRight(parser, newItem.author);
            } else if (tagName.equals("media:description")) {
                if (newItem.description == null)
                    newItem.description = new DescriptionInfo();
                readDescription(parser, newItem.description);
            } else if (tagName.equals("media:thumbnail")) {
                ImageInfo image = new ImageInfo();

                parser.require(XmlPullParser.START_TAG, null, "media:thumbnail");
                // Dimensions are kept as attribute strings; a missing attribute gives null.
                image.height = parser.getAttributeValue(null, "height");
                image.width = parser.getAttributeValue(null, "width");
                image.link = parser.getAttributeValue(null, "url");
                if (newItem.thumbnails == null)
                    newItem.thumbnails = new ArrayList<ImageInfo>();
                newItem.thumbnails.add(image);

                // The thumbnail must be an empty element, otherwise nextTag throws.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, "media:thumbnail");
            } else if (tagName.equals("media:content")) {
                ImageInfo image = new ImageInfo();
                parser.require(XmlPullParser.START_TAG, null, "media:content");

                String medium = parser.getAttributeValue(null, "medium");
                // For example, a content element with medium video drops the whole item, even if
                // thumbnails were already read.
                if ("image".equals(medium)) {
                    image.height = parser.getAttributeValue(null, "height");
                    image.width = parser.getAttributeValue(null, "width");
                    image.link = parser.getAttributeValue(null, "url");

                    // only set the content when the medium type is image
                    newItem.content = image;
                } else {
                    // ignore the current media item
                    newItem = null;
                }

                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, "media:content");
            } else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, "item");

        return newItem;
    }

    private void readCopyRight(XmlPullParser parser, AuthorInfo author) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "media:copyright");

        // The url attribute is read before readText moves the parser off the start tag.
        author.copyrightLink = parser.getAttributeValue(null, "url");

        author.copyright = readText(parser);

        parser.require(XmlPullParser.END_TAG, null, "media:copyright");
    }

    private void readDescription(XmlPullParser parser, DescriptionInfo description) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "media:description");

        description.type = parser.getAttributeValue(null, "type");
        description.content = readText(parser);

        parser.require(XmlPullParser.END_TAG, null, "media:description");
    }

    private String readTag(XmlPullParser parser, String tag) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);

        return text;
    }

    /**
     * Returns the element's text and leaves the parser on its END_TAG. For an empty element, next
     * lands on the END_TAG directly, so the empty string is returned and nothing more is consumed.
     * If the element holds child elements, the caller's END_TAG require throws.
     */
    private String readText(XmlPullParser parser) throws Exception {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }

        return text;
    }

    /**
     * Starts on a START_TAG and counts depth so that nested elements are passed over whole. For
     * example, <a><b/></a> goes through depths 1, 2, 1, 0 and stops on a's END_TAG.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

}
