package com.draravel.deviantart.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draravel.deviantart.DetailsActivity;
import com.draravel.deviantart.R;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.ContentFilter;
import com.draravel.deviantart.core.MediaAdapter;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;
import com.draravel.deviantart.network.MediaClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base fragment displaying a gallery of media items in a grid.
 */
public abstract class MediaFragment extends Fragment {

	/**
	 * The key in the bundle to read and write the next link from previous load
	 * more result.
	 */
	private static final String STORE_NEXTLINK = "media_nextLink";

	/**
	 * The key in the bundle to read and write the array list when the fragment
	 * state saves and restores.
	 */
	private static final String STORE_ITEMS = "media_items";

	/**
	 * The datasource to the grid view
	 */
	private MediaAdapter adapter;

	/**
	 * A frame layout holding the grid view.
	 */
	private FrameLayout gridFrame;

	/**
	 * The grid view to display the gallery.
	 */
	private GridView gridView;

	/**
	 * The width of the grid view
	 */
	private int gridWidth;

	/**
	 * The AsyncTask for gallery loading background job
	 */
	private AsyncTask<String, Void, Pair<MediaSet, Throwable>> mTask;

	/**
	 * A link retrieved from the last result for the next set of result pages.
	 */
	private String nextLink = null;

	/**
	 * A {@link ProgressBar} displayed while data is being loading
	 */
	private ProgressBar progressView;

	/**
	 * A flag set while more results are being loaded.
	 */
	private boolean loadingMore = false;

	/**
	 * Holds the stored items of the grid view for fragment state management.
	 */
	private List<MediaItem> storedItems;

	/**
	 * Removes, in place, the items the user's filter settings exclude and returns the same set. A
	 * null set passes through unchanged. An item whose check throws is logged and kept.
	 */
	private final MediaSet filter(MediaSet ms) {
		if (ms == null)
			return ms;

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final boolean mature = sp.getBoolean(Constants.PREF_FILTER_MATURE, Constants.DEFAULT_MATURE);
		final boolean small = sp.getBoolean(Constants.PREF_FILTER_SMALL, Constants.DEFAULT_SMALL);

		final Iterator<MediaItem> iter = ms.items.iterator();
		while (iter.hasNext()) {
			try {
				MediaItem item = iter.next();

				// With small false, 400 x 300 (120000) is dropped and 400 x 400 (160000) is kept.
				// A width or height that won't parse throws, so the item stays.
				if (ignoreMediaItem(item, mature)) {
					iter.remove();
				} else {
					// remove image smaller than 320 * 480
					if (!small && Float.parseFloat(item.content.height) * Float.parseFloat(item.content.width) < Constants.SMALL_LIMIT) {
						iter.remove();
					}
				}
			} catch (Throwable ex) {
				Log.e(Constants.TAG, "Error when filter the items.", ex);
			}
		}

		return ms;
	}

	/**
	 * In the Amazon build, mature items are always dropped whatever the preference says. Other
	 * items are dropped there if the category ends with a filtered key or the title fails the
	 * keyword check. Elsewhere, mature items are dropped only while the mature preference is off.
	 */
	private final boolean ignoreMediaItem(MediaItem item, boolean mature) {
		if (Utils.isAmazonVersion()) {
			if (!item.mature) {
				final String category = item.category;
				for (String key : ContentFilter.FILTERED_KEYS) {
					if (category.endsWith(key)) {
						return true;
					}
				}

				return ContentFilter.hasInvalidKeyword(item.title);
			}

			return true;
		}

		if (!mature) {
			return item.mature;
		}

		return false;
	}

	/**
	 * load more gallery data back ground
	 */
	private void loadMore() {
		// Does nothing once nextLink is null, i.e. there are no more pages. loadingMore is set
		// before the task starts so further scroll callbacks don't queue the same page again. It
		// is cleared when the task ends: a page arrives, the request fails or the task is
		// cancelled, so a later scroll asks again.
		if (nextLink != null) {
			loadingMore = true;
			mTask = new AsyncTask<String, Void, Pair<MediaSet, Throwable>>() {

				@Override
				protected Pair<MediaSet, Throwable> doInBackground(String... params) {
					try {
						// Runs off the UI thread, so filtering and its preference reads happen
						// here too.
						return new Pair<MediaSet, Throwable>(filter(MediaClient.getMediaSet(params[0], mTask)), null);
					} catch (Exception e) {
						return new Pair<MediaSet, Throwable>(null, e);
					}
				}

				@Override
				protected void onPostExecute(Pair<MediaSet, Throwable> result) {
					// A cancelled task's result is dropped so it can't touch the adapter.
					if (!mTask.isCancelled()) {
						if (result.first == null) {
							Utils.ToastError(getActivity(), R.string.mediaError, result.second);
							loadingMore = false;
						} else {
							MediaSet data = result.first;
							List<MediaItem> items = adapter.getItems();

							// remove the DUMMY_LOADING
							items.remove(Constants.DUMMY_LOADING);
							items.addAll(data.items);
							nextLink = data.nextLink;

							if (nextLink != null) {
								items.add(Constants.DUMMY_LOADING);
							}

							adapter.notifyDataSetChanged();
							loadingMore = false;
						}
					}
				}

				@Override
				protected void onCancelled() {
					loadingMore = false;
				}
			};

			mTask.execute(nextLink);
		}
	}

	/**
	 * Shows the grid frame while emptying it, unlike hideGridViewAndLoadingCircle.
	 */
	public void clearGridView() {
		gridFrame.setVisibility(View.VISIBLE);
		adapter.getItems().clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Return the adapter of the content view.
	 */
	public final MediaAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Provides access to the {@link GridView} (rather than the horrid
	 * findViewById) in case extending classes need a reference.
	 * 
	 * @return The primary {@link GridView} from the Android resources.
	 */
	public final GridView getGridView() {
		return gridView;
	}

	/**
	 * Handles click events for the {@link GridView} and loads the details
	 * activity unless the loading placeholder item is clicked.
	 * 
	 * @param parent
	 *            The parent widget.
	 * @param position
	 *            Which element was clicked.
	 */
	public final void handleItemClick(AdapterView<?> parent, int position) {
		MediaItem curItem = (MediaItem) parent.getItemAtPosition(position);

		// Null or the loading placeholder means nothing to open.
		if (curItem == null || curItem == Constants.DUMMY_LOADING) {
			// the loading placeholder, ignored.
			return;
		}

		Intent intent = new Intent();
		intent.setClass(getActivity(), DetailsActivity.class);

		// The placeholder is always last, so this index is the same in the copy below, which lacks
		// it.
		intent.putExtra(Constants.MEDIA_INDEX, adapter.getItems().indexOf(curItem));

		List<MediaItem> items = new ArrayList<MediaItem>(adapter.getItems());
		items.remove(Constants.DUMMY_LOADING);
		// The list goes to the details screen through this static field, not the intent. It must
		// be set before the activity starts.
		DetailsActivity.items = items;

		startActivityForResult(intent, 0);
	}

	/**
	 * return true if it has loaded gallery data
	 */
	public final boolean hasContent() {
		// False before onCreateGrid has created the adapter.
		return adapter != null && adapter.getItems().size() > 0;
	}

	/**
	 * hide grid view and loading circle
	 */
	protected void hideGridViewAndLoadingCircle() {
		gridFrame.setVisibility(FrameLayout.INVISIBLE);
		adapter.getItems().clear();
		adapter.notifyDataSetChanged();
		progressView.setVisibility(View.INVISIBLE);
	}

	/**
	 * hide loading circle but display grid view
	 */
	protected void hideLoadingCircle() {
		if (gridFrame != null) {
			gridFrame.setVisibility(FrameLayout.VISIBLE);
		}
		if (progressView != null) {
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * load data back ground
	 * 
	 * @param mediaUri
	 */
	protected void loadData(final String mediaUri) {
		// Saved items are used once, then cleared, so a later call fetches again. The placeholder
		// is put back because onSaveInstanceState stored the list without it.
		if (storedItems != null) {
			// restore stored items if they exist.
			if (nextLink != null) {
				storedItems.add(Constants.DUMMY_LOADING);
			}

			adapter.setInput(storedItems);
			adapter.notifyDataSetChanged();
			storedItems = null;
		} else {
			// Only a running task is cancelled here; one not yet started is just replaced.
			if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}

			mTask = new AsyncTask<String, Void, Pair<MediaSet, Throwable>>() {

				@Override
				protected Pair<MediaSet, Throwable> doInBackground(String... params) {
					try {
						return new Pair<MediaSet, Throwable>(filter(MediaClient.getMediaSet(params[0], mTask)), null);
					} catch (Exception e) {
						return new Pair<MediaSet, Throwable>(null, e);
					}
				}

				@Override
				protected void onPostExecute(Pair<MediaSet, Throwable> result) {
					// Called even on failure or cancel so the progress bar never stays up.
					hideLoadingCircle();

					if (!mTask.isCancelled()) {
						if (result.first == null) {
							Utils.ToastError(getActivity(), R.string.mediaError, result.second);
						} else {
							MediaSet data = result.first;
							nextLink = data.nextLink;

							if (nextLink != null) {
								List<MediaItem> items = new ArrayList<MediaItem>(data.items);
								// A next link with an empty page is cleared so scrolling doesn't
								// keep requesting empty pages.
								if (data.items.size() > 0) {
									items.add(Constants.DUMMY_LOADING);
								} else {
									nextLink = null;
								}
								adapter.setInput(items);
							} else {
								adapter.setInput(data.items);
							}

							adapter.notifyDataSetChanged();
						}
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// onPreExecute runs on the UI thread, so the spinner shows before the fetch
					// begins.
					preTaskExecute();
				}
			};

			mTask.execute(mediaUri);
		}
	}

	/**
	 * reset grid view column count
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (gridView != null) {
			final int columns = Utils.getGridDynamicColumnNumber(newConfig);
			gridView.setNumColumns(columns);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onCreateGrid, which passes it to the adapter.
		gridWidth = Utils.getGridWidth(getResources());

		if (savedInstanceState != null) {
			// Kept until loadData restores the list instead of reloading it.
			nextLink = savedInstanceState.getString(STORE_NEXTLINK);
			storedItems = savedInstanceState.getParcelableArrayList(STORE_ITEMS);
		}
	}

	/**
	 * Called by the parent on create and passed the root view for the loaded
	 * layout.
	 * 
	 * @param view
	 */
	protected void onCreateGrid(View view) {
		gridFrame = (FrameLayout) view.findViewById(R.id.gridFrame);
		// Get view, set adapter
		gridView = (GridView) view.findViewById(R.id.gridview);

		// Column count follows the current configuration; onConfigurationChanged keeps it updated.
		final Configuration config = getActivity().getResources().getConfiguration();
		final int columns = Utils.getGridDynamicColumnNumber(config);
		gridView.setNumColumns(columns);

		progressView = (ProgressBar) view.findViewById(R.id.progress);
		adapter = new MediaAdapter(getActivity(), R.layout.griditem, new ArrayList<MediaItem>(), gridWidth);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last item is visible. That includes a grid shorter than the
				// screen, and an empty one, where 0 + 0 == 0.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// load more data.
					if (!loadingMore) {
						loadMore();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				handleItemClick(parent, position);
			}
		});

		gridView.setLongClickable(false);

		TextView emptyText = (TextView) view.findViewById(R.id.emptyView);
		if (emptyText != null) {
			emptyText.setText(R.string.noImage);
			gridView.setEmptyView(emptyText);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		// Nothing is saved while empty, so a recreated fragment fetches afresh.
		if (hasContent()) {
			// Remove the loading button and store the adapter data
			ArrayList<MediaItem> media = new ArrayList<MediaItem>(adapter.getItems());
			// DUMMY_LOADING is a shared constant, not real data. loadData adds it back when
			// nextLink is set.
			media.remove(Constants.DUMMY_LOADING);

			outstate.putParcelableArrayList(STORE_ITEMS, media);

			// and store our nextPage link.
			if (nextLink != null)
				outstate.putString(STORE_NEXTLINK, nextLink);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Make sure to halt any async data loading background threads.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
	}

	/**
	 * display loading circle, hide grid view
	 */
	protected final void preTaskExecute() {
		if (gridFrame != null) {
			gridFrame.setVisibility(FrameLayout.INVISIBLE);
		}
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * display loading circle, hide grid view
	 */
	protected void showLoadingCircle() {
		// Switches only while a task runs and the grid is showing, so repeated calls do nothing.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING && gridFrame.getVisibility() == View.VISIBLE && progressView.getVisibility() == View.INVISIBLE) {
			gridFrame.setVisibility(FrameLayout.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
		}
	}
}
