package com.draravel.deviantart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravel.deviantart.R;

/**
 * A grid of whatever feed the hosting activity hands to loadUri, such as a search or an author's
 * gallery.
 */
public class URIFragment extends MediaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content, null);

		onCreateGrid(v);

		return v;
	}

	/**
	 * Needs the view, so call it once the fragment's layout is inflated.
	 */
	public void loadUri(String uri) {
		loadData(uri);
	}
}
