/*
 * Downloads a GIF from a URL off the main thread, decodes it into a Movie and hands it to a
 * GifMovieView on completion. Any failure during download, decode or display is swallowed, which
 * leaves the view unchanged. If Utils.toByteArray returns null, nothing is decoded and the result
 * is null.
 */
package com.draravel.deviantart.core;

import android.graphics.Movie;
import android.os.AsyncTask;

import com.draravel.deviantart.view.GifMovieView;

import java.io.InputStream;
import java.net.URL;

public class LoadGifTask extends AsyncTask<Void, Void, Movie> {

	private GifMovieView gifView;
	private String link;

	public LoadGifTask(GifMovieView gifView, String link) {
		super();
		this.gifView = gifView;
		this.link = link;
	}

	@Override
	protected final Movie doInBackground(Void... input) {
		InputStream is = null;

		try {
			URL url = new URL(link);
			is = url.openStream();

			byte[] array = Utils.toByteArray(is, this);

			if (array != null) {
				return Movie.decodeByteArray(array, 0, array.length);
			}
		} catch (Throwable t) {
			// ignore
		}

		return null;
	}

	@Override
	protected void onPostExecute(Movie result) {
		try {
			if (gifView != null && result != null) {
				gifView.setMovie(result);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

}
