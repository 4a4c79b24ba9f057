/*
 * Fills the detail layout from the MediaItem in the arguments. The main image loads on a
 * background task: LoadGifTask for GIF links, and otherwise an AsyncTask using ImageLoader's
 * synchronous load. Both paths hide the progress view when they finish and fall back to the
 * loaderror drawable on failure. Breadcrumb clicks send the category path to MainActivity and
 * finish the host activity, author views open AuthorActivity, and links open in WebActivity,
 * including links tapped inside the HTML description, except mailto and tel, which go to the
 * system. onDestroy cancels unfinished tasks and recycles the bitmaps held by the main and author
 * image views.
 */
package com.draravel.deviantart.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.draravel.deviantart.AuthorActivity;
import com.draravel.deviantart.ImageActivity;
import com.draravel.deviantart.MainActivity;
import com.draravel.deviantart.R;
import com.draravel.deviantart.WebActivity;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.core.CategorySelectedListener;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.LoadGifTask;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.view.GifMovieView;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one media item passed in the Constants.MEDIA argument: image or GIF, category breadcrumb,
 * size, date, author and description.
 */
public class DetailsFragment extends Fragment {

	/**
	 * Static and shared by every instance; it supplies the time part that is appended after the
	 * locale's date format.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	/**
	 * Set from the arguments in onCreateView; the click listeners read it later, when the user
	 * taps.
	 */
	private MediaItem item;

	/**
	 * Kept in a field so onDestroy can cancel it if it has not finished.
	 */
	private AsyncTask<String, Void, Bitmap> loadImageTask;

	/**
	 * Kept in a field for cancellation in onDestroy; it stays null for non-GIF items.
	 */
	private LoadGifTask loadGifTask;

	private View progressView;

	private ImageView imageView;

	private GifMovieView gifImageView;

	private ImageView authorIcon;

	private GifMovieView authorGif;

	/**
	 * Only bitmap drawables are recycled. The view is cleared first so it never draws a recycled
	 * bitmap. The error image is set as the view's own bitmap, never the resource's shared one.
	 */
	private void cleanImageView(ImageView view) {
		if (view != null && view.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
			// recycle bitmap before closing activity
			view.setImageDrawable(null);
			bitmap.recycle();
		}
	}

	/**
	 * Null or empty content leaves both views as the layout inflated them. The "html" type renders
	 * in the WebView; any other type goes to the plain TextView.
	 */
	private void decorateDescription(DescriptionInfo descriptionInfo, View v) {
		TextView descriptionText = (TextView) v.findViewById(R.id.description);
		WebView webView = (WebView) v.findViewById(R.id.webView);

		String description = descriptionInfo.content;

		if (description == null || description.length() == 0) {
			// do nothing here
		} else if ("html".equals(descriptionInfo.type)) {

			if (description != null) {
				// Strips a leading CDATA marker and a trailing "]]>" so the markup renders as HTML.
				if (description.startsWith("<![CDATA[")) {
					// For example "<![CDATA[<b>Hi</b>]]>" ends up as "<b>Hi</b>"; each marker is
					// removed on its own, so a string with only one of them loses just that one.
					description = description.substring("<![CDATA[".length());
				}
				if (description.endsWith("]]>")) {
					description = description.substring(0, description.length() - 3);
				}

				webView.setVisibility(View.VISIBLE);
				descriptionText.setVisibility(View.GONE);

				// A transparent background lets the layout show through behind the rendered
				// description.
				webView.setBackgroundColor(0x00000000);
				webView.getSettings().setDefaultFontSize(12);
				// The description is loaded as an in-memory UTF-8 HTML string with no base URL.
				webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
			}
		} else {
			webView.setVisibility(View.GONE);
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(description);
		}
	}

	private void installAuthorListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click does nothing when the item or its author is missing.
				if (item != null && item.author != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), AuthorActivity.class);
					intent.putExtra(Constants.AUTHOR, item.author.name);
					intent.putExtra(Constants.AUTHOR_ICON, item.author.iconLink);
					startActivity(intent);
				}
			}
		});
	}

	private void installLinkListener(View view, final String url) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLink(url);
			}
		});
	}

	private void openImage(MediaItem item) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ImageActivity.class);
		intent.putExtra(Constants.MEDIA_LINK, item.content.link);
		startActivity(intent);
	}

	private void openLink(String url) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WebActivity.class);
		intent.putExtra(Constants.MEDIA, url);
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detail_info, null);

		// Without a MEDIA argument it returns the bare layout: no view is filled and no task
		// starts, so the fields checked in onDestroy stay null.
		item = getArguments().getParcelable(Constants.MEDIA);
		if (item == null) {
			return v;
		}

		imageView = (ImageView) v.findViewById(R.id.image);
		gifImageView = (GifMovieView) v.findViewById(R.id.gif);
		gifImageView.setScalable(false);
		progressView = v.findViewById(R.id.progress);

		String source = item.content.link;
		// The link alone decides between GIF playback and a static bitmap; the unused view is
		// hidden.
		if (Utils.isGifLink(source)) {
			imageView.setVisibility(View.GONE);
			loadGifTask = new LoadGifTask(gifImageView, source) {
				@Override
				protected void onPostExecute(Movie result) {
					// Only a null Movie counts as failure here; it swaps in the static error
					// image.
					super.onPostExecute(result);
					// Throwable is swallowed so a result arriving after the fragment has detached,
					// when getResources throws, cannot crash the app.
					try {
						if (result == null) {
							gifImageView.setVisibility(View.GONE);
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loaderror));
						}

						if (progressView != null) {
							progressView.setVisibility(View.GONE);
						}
					} catch (Throwable e) {
					}
				}
			};
			Utils.executeTaskOnExecutor(loadGifTask);

			gifImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openImage(item);
				}
			});
		} else {

			// hide gif view
			gifImageView.setVisibility(View.GONE);

			loadImageTask = new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					Bitmap bm = null;
					try {
						// Disc caching lets the image be reused from the cache on a later load of
						// the same URI.
						DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
						bm = ImageLoader.getInstance().loadImageSync(params[0], options);
					} catch (Throwable e) {
						Log.e(Constants.TAG, "Error when loading image:", e);
					}
					return bm;
				}

				// A bitmap that arrives after cancellation has no view to go to, so it is recycled
				// here.
				@Override
				protected void onCancelled(Bitmap result) {
					if (result != null) {
						result.recycle();
					}
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					try {
						if (imageView != null) {
							// A recycled bitmap is treated like a failed load and replaced by the
							// error image.
							if (result == null || result.isRecycled()) {
								imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loaderror));
							} else {
								// Wrapped in a BitmapDrawable so that cleanImageView can find and
								// recycle it on destroy.
								imageView.setImageDrawable(new BitmapDrawable(getResources(), result));
							}
						}

						if (progressView != null) {
							progressView.setVisibility(View.GONE);
						}
					} catch (Throwable e) {
					}
				}
			};
			Utils.executeTaskOnExecutor(loadImageTask, source);

			// add on click listener
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openImage(item);
				}
			});
		}

		// title
		((TextView) v.findViewById(R.id.title)).setText(item.title);

		// build categories
		LinearLayout categories = (LinearLayout) v.findViewById(R.id.categories);
		// item.category is looked up as a path; if no category matches, the breadcrumb row is
		// hidden.
		Category category = CategoryRegistry.findCategory(getActivity(), item.category);
		if (category == null) {
			categories.setVisibility(View.GONE);
		} else {
			CategoryRegistry.buildCategoriesDetailsView(inflater, categories, category, new CategorySelectedListener() {

				@Override
				public void onSelected(Category category) {
					// return to MainActivity and show the category
					Intent intent = new Intent(getActivity(), MainActivity.class);
					// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
					// a new one, and finish() then closes the activity hosting this fragment.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(Constants.CATEGORY_PATH, CategoryRegistry.getCategoryPath(category));

					getActivity().startActivity(intent);
					getActivity().finish();
				}
			});
		}

		// resolution
		TextView resolutionText = (TextView) v.findViewById(R.id.resolution);
		StringBuilder builder = new StringBuilder();
		// Each dimension is rounded to the nearest integer by adding 0.5 and truncating, so 799.6
		// by 600.2 is shown as "800✕600".
		builder.append((int) (Double.valueOf(item.content.width) + 0.5)).append('\u2715')
				.append((int) (Double.valueOf(item.content.height) + 0.5));
		resolutionText.setText(builder.toString());

		// date
		TextView dateText = (TextView) v.findViewById(R.id.date);
		try {
			// The date shows in the system date format followed by HH:mm:ss; if parsing fails, the
			// date view is hidden.
			Date date = Constants.DateFormat.parse(item.pubDate);
			dateText.setText(Utils.getDateFormat(getActivity().getContentResolver()).format(date) + " "
					+ timeFormat.format(date));
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when parsing pub date: " + item.pubDate, e);
			dateText.setVisibility(View.GONE);
		}

		// copyright
		((TextView) v.findViewById(R.id.copyright)).setText(item.author.copyright);

		// description
		decorateDescription(item.description, v);

		// icon
		authorIcon = (ImageView) v.findViewById(R.id.authorIcon);
		authorGif = (GifMovieView) v.findViewById(R.id.authorGif);
		String authorIconLink = item.author.iconLink;
		// A GIF icon plays in authorGif and is clickable at once. A static icon loads through
		// ImageLoader in RGB_565 and becomes clickable only after loading completes, so a failed
		// load leaves it unclickable.
		if (Utils.isGifLink(authorIconLink)) {
			authorIcon.setVisibility(View.GONE);
			installAuthorListener(authorGif);
			Utils.executeTaskOnExecutor(new LoadGifTask(authorGif, authorIconLink));
		} else {
			authorGif.setVisibility(View.GONE);
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(authorIconLink, authorIcon, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					installAuthorListener(view);
				}
			});
		}

		// name
		TextView authorText = (TextView) v.findViewById(R.id.author);
		authorText.setText(item.author.name);
		// The author name is clickable whether or not the icon loaded.
		installAuthorListener(authorText);

		// CopyRight text
		TextView copyrightLinkView = (TextView) v.findViewById(R.id.authorLink);
		// Wrapping the URL in <u> makes Html.fromHtml render it underlined; the click handler
		// still receives the raw URL.
		String copyrightLink = MessageFormat.format("<u>{0}</u>", item.author.copyrightLink);
		copyrightLinkView.setText(Html.fromHtml(copyrightLink));
		copyrightLinkView.setTextColor(getResources().getColor(R.color.link_color));
		installLinkListener(copyrightLinkView, item.author.copyrightLink);

		// link text
		TextView linkTextView = (TextView) v.findViewById(R.id.link);
		String link = MessageFormat.format("<u>{0}</u>", item.link);
		linkTextView.setText(Html.fromHtml(link));
		linkTextView.setTextColor(getResources().getColor(R.color.link_color));
		installLinkListener(linkTextView, item.link);

		// The same WebView that shows an HTML description, so this client handles links tapped
		// inside the description.
		WebView webView = (WebView) v.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The site's outgoing-redirect prefix is stripped, so what remains after it is
				// opened directly as the target.
				if (url.startsWith("http://www.deviantart.com/users/outgoing?")) {
					url = url.replace("http://www.deviantart.com/users/outgoing?", "");
				}

				// The scheme check is case-insensitive through Locale.US lowercasing. mailto and
				// tel go to ACTION_VIEW, and a toast is shown when no app can handle them.
				if (url.toLowerCase(Locale.US).startsWith("mailto:") || url.toLowerCase(Locale.US).startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(view.getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					openLink(url);
				}

				// Returning true means the WebView never navigates by itself; every URL is handled
				// above.
				return true;
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		// Pending and running tasks are cancelled; finished ones are left as they are.
		if (loadImageTask != null && loadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) also interrupts a task that is already running.
			loadImageTask.cancel(true);
		}

		if (loadGifTask != null && loadGifTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadGifTask.cancel(true);
		}

		// need to call this after receiving destroy event
		cleanImageView(imageView);
		cleanImageView(authorIcon);

		// super.onDestroy runs last, after the tasks are cancelled and the bitmaps are released.
		super.onDestroy();
	}

}
