package com.draravel.deviantart.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers shared by the screens: error toasts, the HTTP client, folders, grid sizing and
 * stream reading.
 */
public final class Utils {

	private static HttpClient httpClient;

	private Utils() {
	}

	/**
	 * Shows the message of resId followed by the error's message. Does nothing without a context,
	 * e.g. for a fragment that was detached while its task ran.
	 */
	public static void ToastError(Context context, int resId, Throwable error) {
		Log.e(Constants.TAG, "Error shown to the user", error);
		if (context == null) {
			return;
		}

		String message = context.getString(resId);
		if (error != null && error.getMessage() != null) {
			message = message + ": " + error.getMessage();
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * One client for the whole process. It pools connections, so tasks on several threads may share
	 * it, and it takes proxy and trust settings from the system properties.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.createSystem();
		}
		return httpClient;
	}

	/**
	 * True for links whose path ends with ".gif", whatever the case. A null link is not a GIF.
	 */
	public static boolean isGifLink(String link) {
		if (link == null) {
			return false;
		}

		int query = link.indexOf('?');
		String path = query == -1 ? link : link.substring(0, query);
		return path.toLowerCase(Locale.US).endsWith(".gif");
	}

	/**
	 * Runs the task on a thread of its own, so a slow image never waits behind another task.
	 */
	@SafeVarargs
	public static <P> void executeTaskOnExecutor(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(ThreadExecutor.THREAD_EXECUTOR, params);
	}

	/**
	 * The folder chosen in the settings, else the shared pictures folder.
	 */
	public static File getDownloadFolder(Context context) {
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PREF_DOWNLOAD, null);
		if (!TextUtils.isEmpty(path)) {
			return new File(path);
		}
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * A scratch folder in the external cache, readable by the app that receives a shared file.
	 */
	public static File getTempFolder(Context context) {
		File cache = context.getExternalCacheDir();
		if (cache == null) {
			cache = context.getCacheDir();
		}
		return new File(cache, Constants.FOLDER_TEMP);
	}

	public static int getGridDynamicColumnNumber(Configuration config) {
		if (Build.VERSION.SDK_INT >= 13) {
			return Layout13.getDynamicColumnNumber(config);
		}
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2;
	}

	/**
	 * The width in pixels of one grid cell at the current column count.
	 */
	public static int getGridWidth(Resources resources) {
		return resources.getDisplayMetrics().widthPixels / getGridDynamicColumnNumber(resources.getConfiguration());
	}

	/**
	 * The narrowest thumbnail at least as wide as the cell, else the widest one. Without
	 * thumbnails the full image is used.
	 */
	public static String getGridThumbnailLink(MediaItem item, int gridWidth) {
		ImageInfo best = null;
		float bestWidth = 0;
		if (item.thumbnails != null) {
			for (ImageInfo thumbnail : item.thumbnails) {
				float width = parseSize(thumbnail.width);
				// While the best so far is too narrow any wider one is better; once it fits, only a
				// narrower one that still fits is.
				if (best == null || (bestWidth < gridWidth ? width > bestWidth : width >= gridWidth && width < bestWidth)) {
					best = thumbnail;
					bestWidth = width;
				}
			}
		}
		return best != null ? best.link : item.content.link;
	}

	private static float parseSize(String size) {
		try {
			return Float.parseFloat(size);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The date format the user chose in the system settings, else the locale's short date.
	 */
	public static DateFormat getDateFormat(ContentResolver resolver) {
		String format = Settings.System.getString(resolver, Settings.System.DATE_FORMAT);
		if (!TextUtils.isEmpty(format)) {
			try {
				return new SimpleDateFormat(format, Locale.getDefault());
			} catch (IllegalArgumentException e) {
				Log.e(Constants.TAG, "Bad date format setting: " + format, e);
			}
		}
		return DateFormat.getDateInstance(DateFormat.SHORT);
	}

	/**
	 * Reads the stream to its end and closes it. Returns null as soon as the task is cancelled.
	 */
	public static byte[] toByteArray(InputStream in, AsyncTask<?, ?, ?> task) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				if (task != null && task.isCancelled()) {
					return null;
				}
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The stream read as UTF-8 text, or null when the task is cancelled.
	 */
	public static String toString(InputStream in, AsyncTask<?, ?, ?> task) throws IOException {
		byte[] bytes = toByteArray(in, task);
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	/**
	 * This tree is the Amazon-store build, so the content filters always apply.
	 */
	public static boolean isAmazonVersion() {
		return true;
	}
}
