/*
 * Downloads an RSS feed over HTTP and hands its text to MediaPull, which parses it into a
 * MediaSet. getMediaSet reads the whole body into a string. pullParse then sets up a pull parser
 * on that string with namespace handling off. An optional AsyncTask is checked for cancellation
 * between these steps.
 */
package com.draravel.deviantart.network;

import android.os.AsyncTask;

import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.MediaSet;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaClient {

    public static final int STATUS_CODE_OK = 200;

    public static MediaSet getMediaSet(String link, AsyncTask<?, ?, ?> task) throws NetworkException {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(link);

            connection = (HttpURLConnection) url.openConnection();

            // A cancelled task makes the method return null before reading or parsing anything.
            if (task != null && task.isCancelled())
                return null;

            String resp = Utils.toString(connection.getInputStream(), task);

            if (task != null && task.isCancelled())
                return null;

            return pullParse(new StringReader(resp), task);

        } catch (Throwable e) {
            // NetworkException passes through unchanged. An InterruptedException from a cancelled
            // parse is swallowed, so the method returns null. Anything else is wrapped in a
            // NetworkException.
            if (e instanceof NetworkException)
                throw (NetworkException) e;
            else if (!(e instanceof InterruptedException))
                throw new NetworkException("Error when retrieve media set", e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable e2) {

                }
            }
        }

        return null;
    }

    static MediaSet pullParse(StringReader reader, AsyncTask<?, ?, ?> task) throws Exception {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // With namespace processing off, prefixes stay in tag names, which is why MediaPull
            // matches names such as atom:link and media:content.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // Moves to the document's root element; MediaPull then expects channel as its first
            // child.
            parser.nextTag();

            MediaPull pull = new MediaPull();
            return pull.getMediaSet(parser, task);
        } finally {
            reader.close();
        }
    }
}
