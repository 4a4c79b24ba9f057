/*
 * Shows the media items read from the local database in the media grid. loadData runs the query on
 * an AsyncTask. onPreExecute calls preTaskExecute, doInBackground opens a DeviantDBHelper, reads
 * the items through DeviantDAO and closes the helper in a finally block, and onPostExecute hides
 * the loading circle and gives the list to the adapter. Any error thrown by the query produces an
 * empty list instead of a failure.
 */
package com.draravel.deviantart.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravel.deviantart.R;
import com.draravel.deviantart.core.MediaAdapter;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class FavDeviationFragment extends MediaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content, null);

		onCreateGrid(v);

		return v;
	}

	public void loadData() {
		AsyncTask<Void, Void, List<MediaItem>> task = new AsyncTask<Void, Void, List<MediaItem>>() {

			@Override
			protected List<MediaItem> doInBackground(Void... params) {
				List<MediaItem> items;
				SQLiteOpenHelper helper = null;

				try {
					helper = new DeviantDBHelper(getActivity());
					items = DeviantDAO.queryMediaItems(helper);
				} catch (Throwable e) {
					items = new ArrayList<MediaItem>();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}

				return items;
			}

			@Override
			protected void onPostExecute(List<MediaItem> result) {
				hideLoadingCircle();

				MediaAdapter adapter = getAdapter();
				// The adapter may be null, for example if the grid was never created; the result
				// is then dropped.
				if (adapter != null) {
					adapter.setInput(result);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				preTaskExecute();
			}
		};

		task.execute();
	}
}
