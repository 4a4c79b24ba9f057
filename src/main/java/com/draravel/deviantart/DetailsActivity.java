/*
 * Pages through a list of MediaItems with one DetailsFragment per item, and offers bookmark,
 * share, download, full-image view and set-as actions on the item currently shown. The list is
 * handed over through the static `items` field together with an index in the intent; onCreate
 * consumes it and clears it. After recreation only the single item saved in the instance state is
 * restored. Bookmark state is re-read from the local database through DeviantDAO whenever a page
 * is selected or the menu is prepared. Download and set-as fetch the bitmap synchronously inside a
 * ProgressTask, write it as a PNG file, and pass a Pair of either the file or the error to the UI
 * step.
 */
package com.draravel.deviantart;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.amazon.device.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.ProgressTask;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.DetailsFragment;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.network.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DetailsActivity extends AdActionBarActivity {

	/**
	 * Request code passed with the set-as chooser.
	 */
	private static final int REQUEST_SETAS = 1;

	/**
	 * A hand-off list rather than an intent extra; it is read once in onCreate and then set back
	 * to null.
	 */
	public static List<MediaItem> items = null;

	/**
	 * Bundle key for the one item kept across recreation.
	 */
	private static final String STATE_MEDIA = "state_media";

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private SQLiteOpenHelper helper;

	private InterstitialAd iAd;
	private boolean iAdLoaded = false;

	/**
	 * For title "Sky", author name "Ann" and link L, this yields "Sky" in quotes, followed by "by
	 * Ann #deviantART L".
	 */
	private String buildShareContent(MediaItem item) {
		return MessageFormat.format("\"{0}\" by {1} #deviantART {2}", item.title, item.author.name, item.link);
	}

	/**
	 * Returns null when the pager, adapter or list is not ready; any exception, such as an index
	 * out of range, is swallowed and also gives null.
	 */
	private MediaItem getCurrentItem() {
		if (mPager != null && mPagerAdapter != null && mPagerAdapter.items != null) {
			try {
				return mPagerAdapter.items.get(mPager.getCurrentItem());
			} catch (Throwable t) {
			}
		}

		return null;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.detail_pager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DeviantDBHelper(this);

		mPager = (ViewPager) findViewById(R.id.pager);
		// Refreshes the bookmark icon for the newly shown page, but only once the options menu
		// exists (bookmarkMenuItem is non-null).
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				MediaItem item = mPagerAdapter.getMediaItem(position);
				if (item != null && bookmarkMenuItem != null) {
					boolean exists = DeviantDAO.checkMediaItemExist(helper, item);
					bookmarkMenuItem.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
				}
			}

		});

		// -1 marks a missing index.
		int position = getIntent().getIntExtra(Constants.MEDIA_INDEX, -1);

		// The static list takes precedence over saved state. Because the list is cleared below, a
		// recreation finds it null unless it was set again, and falls back to the saved single
		// item. If neither branch applies, no adapter is set.
		if (items != null && items.size() > 0 && position != -1) {
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), items);
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(position, false);
		} else if (savedInstanceState != null) {
			MediaItem media = savedInstanceState.getParcelable(STATE_MEDIA);
			if (media != null) {
				List<MediaItem> newItems = new ArrayList<MediaItem>();
				newItems.add(media);
				mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), newItems);
				mPager.setAdapter(mPagerAdapter);
				mPager.setCurrentItem(0, false);
			}
		}
		// Cleared so the list is not held after the hand-off and is not reused by a later launch.
		items = null;
	}

	/**
	 * Assigned in onCreateOptionsMenu; it stays null until then, which the page listener and
	 * onPrepareOptionsMenu check for.
	 */
	private MenuItem bookmarkMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details_menu, menu);

		bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);

		return true;
	}

	@Override
	protected void onDestroy() {
		if (helper != null) {
			helper.close();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_bookmark: {
			MediaItem media = null;
			boolean exists = false;
			// State is re-read from the database for the current page on each press. The toast and
			// icon use the state before the toggle, so an item that was bookmarked shows
			// bookmarkRemoved and the unselected icon.
			if (null != (media = mPagerAdapter.getMediaItem(mPager.getCurrentItem()))) {
				exists = DeviantDAO.checkMediaItemExist(helper, media);
			}
			if (exists) {
				DeviantDAO.deleteMediaItem(helper, media);
			} else {
				DeviantDAO.addMediaItem(helper, media);
			}
			Toast.makeText(this, exists ? R.string.bookmarkRemoved : R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			item.setIcon(!exists ? R.drawable.act_selected : R.drawable.act_unselected);
		}
			break;
		case R.id.menu_share: {
			MediaItem media = getCurrentItem();
			if (media != null) {
				// Shares plain text, with the title as subject and the built line as body, through
				// a chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, media.title);
				intent.putExtra(Intent.EXTRA_TEXT, buildShareContent(media));

				startActivity(Intent.createChooser(intent, getText(R.string.shareUsing)));
			}
		}
			break;
		case R.id.menu_download: {
			MediaItem media = getCurrentItem();
			// Requires a content link, because the background step loads item.content.link.
			if (media != null && media.content != null) {
				new ProgressTask<MediaItem, Pair<File, Throwable>>(this, true) {

					@Override
					protected Pair<File, Throwable> doInBackground(MediaItem... params) {
						try {
							MediaItem item = params[0];
							String link = item.content.link;

							// A blocking load is acceptable here because it runs in the background
							// step.
							Bitmap bitmap = ImageLoader.getInstance().loadImageSync(link);
							if (bitmap == null) {
								throw new NetworkException("Load bitmap failed.");
							}

							File downloadFolder = Utils.getDownloadFolder(DetailsActivity.this);
							if (!downloadFolder.exists()) {
								downloadFolder.mkdirs();
							}

							// For a link ending in "/pic.jpg" this gives name "pic" and extension
							// "jpg"; if pic.jpg exists, pic-1.jpg, pic-2.jpg and so on are tried
							// until a free name is found. A file name without a dot makes the
							// substring throw, and the outer catch returns that error.
							String fileName = link.substring(link.lastIndexOf('/') + 1);

							int dot = fileName.lastIndexOf('.');
							String name = fileName.substring(0, dot);
							String extension = fileName.substring(dot + 1);
							File saveFile = new File(downloadFolder, fileName);

							int num = 0;
							while (saveFile.exists()) {
								num++;
								fileName = name + "-" + num + "." + extension;
								saveFile = new File(downloadFolder, fileName);
							}

							OutputStream stream = null;
							try {
								saveFile.createNewFile();
								stream = new FileOutputStream(saveFile);

								bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							} catch (IOException e) {
								saveFile.delete();
								saveFile = null;
								return new Pair<File, Throwable>(null, e);
							} finally {
								if (stream != null) {
									// Errors on close are ignored.
									try {
										stream.close();
									} catch (Throwable t) {
									}
								}
							}

							return new Pair<File, Throwable>(saveFile, null);
						} catch (Throwable t) {
							return new Pair<File, Throwable>(null, t);
						}
					}

					@Override
					protected void doPostExecute(Pair<File, Throwable> result) {
						if (result.first != null) {
							// The media scanner broadcast makes the new file visible to gallery
							// apps.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(result.first)));

							Toast.makeText(DetailsActivity.this, R.string.download_successful, Toast.LENGTH_LONG).show();
						} else {
							Utils.ToastError(DetailsActivity.this, R.string.detailsError, result.second);
						}
					}

				}.execute(media);

			}
		}
			break;
		case R.id.menu_view: {
			MediaItem media = getCurrentItem();
			if (media != null && media.content != null) {
				Intent intent = new Intent();
				intent.setClass(this, ImageActivity.class);
				// Only the link is passed; ImageActivity loads the image itself.
				intent.putExtra(Constants.MEDIA_LINK, media.content.link);
				startActivity(intent);
			}
		}
			break;
		case R.id.menu_setas: {
			MediaItem media = getCurrentItem();
			if (media != null && media.content != null) {
				new ProgressTask<MediaItem, Pair<File, Throwable>>(this, true) {

					@Override
					protected Pair<File, Throwable> doInBackground(MediaItem... params) {
						try {
							MediaItem item = params[0];
							String link = item.content.link;

							Bitmap bitmap = ImageLoader.getInstance().loadImageSync(link);
							if (bitmap == null) {
								throw new NetworkException("Load bitmap failed.");
							}

							// Unlike download, the temp file keeps the link's file name without
							// numbering, so a later set-as of the same name overwrites it.
							File tempFolder = Utils.getTempFolder(DetailsActivity.this);
							if (!tempFolder.exists()) {
								tempFolder.mkdirs();
							}

							String fileName = link.substring(link.lastIndexOf('/') + 1);

							File saveFile = new File(tempFolder, fileName);

							OutputStream stream = null;
							try {
								if (!saveFile.exists()) {
									saveFile.createNewFile();
								}
								stream = new FileOutputStream(saveFile);

								bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							} catch (IOException e) {
								saveFile.delete();
								saveFile = null;
								return new Pair<File, Throwable>(null, e);
							} finally {
								if (stream != null) {
									try {
										stream.close();
									} catch (Throwable t) {
									}
								}
							}

							return new Pair<File, Throwable>(saveFile, null);
						} catch (Throwable t) {
							return new Pair<File, Throwable>(null, t);
						}
					}

					@Override
					protected void doPostExecute(Pair<File, Throwable> result) {
						if (result.first != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

							// The mime type is looked up from the saved file name's extension, for
							// example "jpg" gives image/jpeg, and is sent both as the intent type
							// and as a "mimeType" extra.
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(result.first.getName().substring(result.first.getName().lastIndexOf('.') + 1));

							intent.setDataAndType(Uri.fromFile(result.first), mimeType);
							intent.putExtra("mimeType", mimeType);

							startActivityForResult(Intent.createChooser(intent, DetailsActivity.this.getText(R.string.setas)), REQUEST_SETAS);
						} else {
							Utils.ToastError(DetailsActivity.this, R.string.detailsError, result.second);
						}
					}

				}.execute(media);

			}
		}
			break;

		// Unhandled ids return false so the framework can process them.
		default:
			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mPagerAdapter != null && mPager != null) {
			// Same icon sync as the page listener, run whenever the menu is invalidated.
			MediaItem media = mPagerAdapter.getMediaItem(mPager.getCurrentItem());
			if (media != null && bookmarkMenuItem != null) {
				boolean exists = DeviantDAO.checkMediaItemExist(helper, media);
				bookmarkMenuItem.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the current page's item is saved, so the rest of the list is lost on recreation;
		// any failure while saving is swallowed.
		try {
			MediaItem item;
			if (null != (item = getCurrentItem())) {
				outState.putParcelable(STATE_MEDIA, item);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Builds one DetailsFragment per item and passes the item in the Constants.MEDIA argument.
	 */
	public static class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The list passed in is kept and used both for paging and for getMediaItem lookups.
		 */
		private List<MediaItem> items;

		public PagerAdapter(FragmentManager fm, List<MediaItem> items) {
			super(fm);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment with the item as a Parcelable argument; FragmentStatePagerAdapter may
			// destroy pages and call this again for them.
			Fragment fragment = new DetailsFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable(Constants.MEDIA, items.get(position));

			fragment.setArguments(bundle);
			return fragment;
		}

		public MediaItem getMediaItem(int position) {
			// Positions at or past the count, or a null list, give null instead of throwing.
			return items != null && position < getCount() ? items.get(position) : null;
		}

	}

}
