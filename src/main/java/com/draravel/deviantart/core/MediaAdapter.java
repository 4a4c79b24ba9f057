/*
 * Grid adapter for MediaItem lists built on POJOListAdapter. newView caches a cell's child views
 * in a ViewHolder tag. bindView fills the cell either as a spinner for the DUMMY_LOADING sentinel,
 * or with the title, rounded size, device-formatted date and an asynchronously loaded thumbnail.
 * An optional MediaSelectDetector turns the text of selected items yellow. The ImageView's tag
 * records which thumbnail link the cell was last asked to show, so a recycled cell is not reloaded
 * for the same image.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.draravel.deviantart.R;
import com.draravel.deviantart.model.MediaItem;

import java.text.DateFormat;
import java.util.List;

public class MediaAdapter extends POJOListAdapter<MediaItem> {

	/**
	 * Optional; while it is null, no item is drawn as selected.
	 */
	private MediaSelectDetector detector;
	private final DateFormat dateFormat;
	private final int gridWidth;

	public MediaAdapter(Context context, int resource, List<MediaItem> source, int gridWidth) {
		super(context, resource, source);
		// The device date format, fetched once per adapter instance.
		this.dateFormat = Utils.getDateFormat(context.getContentResolver());
		this.gridWidth = gridWidth;
	}

	@Override
	protected void bindView(View view, Context context, final MediaItem item) {
		// Relies on newView having stored a ViewHolder as the cell's tag.
		ViewHolder holder = (ViewHolder) view.getTag();

		if (item == Constants.DUMMY_LOADING) {
			holder.loadingCircle.setVisibility(View.VISIBLE);
			holder.textArea.setVisibility(View.INVISIBLE);
			holder.imageView.setVisibility(View.INVISIBLE);
		} else {
			holder.loadingCircle.setVisibility(View.INVISIBLE);
			holder.textArea.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);

			boolean isSelected = detector != null && detector.isSelected(item);
			holder.nameText.setText(item.title);
			holder.nameText
					.setTextColor(isSelected ? Color.YELLOW : Color.WHITE);

			StringBuilder builder = new StringBuilder();
			// Rounds half up by adding 0.5 before truncating, so a width of 799.6 shows as 800,
			// giving "800✕600" for a 600 height.
			builder.append((int) (Double.valueOf(item.content.width) + 0.5))
					.append('\u2715')
					.append((int) (Double.valueOf(item.content.height) + 0.5));
			// A parse failure is logged and only the date is left out; the size text is still
			// shown.
			if (item.pubDate != null) {
				try {
					builder.append("  ").append(
							dateFormat.format(Constants.DateFormat
									.parse(item.pubDate)));
				} catch (Exception e) {
					Log.e(Constants.TAG, "Error when handling data formatting on " + item.pubDate, e);
				}
			}

			holder.descText.setText(builder.toString());
			holder.descText.setTextColor(isSelected ? Color.YELLOW
					: Color.WHITE);

			String thumb = Utils.getGridThumbnailLink(item, gridWidth);

			// If the tag already equals this link, the cell keeps its current image, so rebinding
			// the same item while scrolling neither flickers nor reloads.
			Object tag = holder.imageView.getTag();
			if (!thumb.equals(tag)) {

				// reset tag to prevent other images loading
				holder.imageView.setTag(thumb);
				// Clearing the drawable stops a recycled cell from briefly showing the previous
				// item's thumbnail.
				holder.imageView.setImageDrawable(null);

				// The options cache to disk, decode at RGB_565 (two bytes per pixel instead of
				// four for ARGB_8888) and subsample by an integer factor to limit memory use.
				FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(
						Constants.FADEIN_INTERVAL);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.displayer(displayer).build();

				try {
					ImageLoader.getInstance().displayImage(
							thumb,
							holder.imageView,
							options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									// An out-of-memory cause prompts a garbage-collection hint
									// before the error drawable replaces the image.
									if (failReason != null
											&& failReason.getCause() instanceof OutOfMemoryError) {
										System.gc();
									}
									try {
										if (view instanceof ImageView) {
											((ImageView) view)
													.setImageResource(R.drawable.loaderror);
										}
									} catch (Throwable t) {
										// ignore
									}
								}
							});
				} catch (OutOfMemoryError e) {
					// An out-of-memory error thrown directly by displayImage gets the same
					// collection hint and error drawable as an asynchronous failure.
					System.gc();
					try {
						holder.imageView.setImageResource(R.drawable.loaderror);
					} catch (Throwable t) {
						// ignore
					}
				}

			}
		}
	}

	@Override
	protected View newView(ViewGroup parent, int position) {
		View view = super.newView(parent, position);

		// The child views are looked up once per inflated cell, so bindView avoids repeated
		// findViewById calls.
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.title);
		holder.descText = (TextView) view.findViewById(R.id.description);
		holder.imageView = (ImageView) view.findViewById(R.id.image);
		holder.textArea = view.findViewById(R.id.textArea);
		holder.loadingCircle = (ProgressBar) view.findViewById(R.id.progress);
		view.setTag(holder);
		return view;
	}

	public void setMediaSelectDetector(MediaSelectDetector detector) {
		this.detector = detector;
	}

	final class ViewHolder {
		TextView nameText;
		TextView descText;
		ImageView imageView;

		ProgressBar loadingCircle;
		View textArea;
	}

}
