package com.draravel.deviantart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravel.deviantart.R;

/**
 * A grid of one feed, whose address the subclass gives. refresh() loads it again, e.g. after the
 * sort changed.
 */
public abstract class ContentFragment extends MediaFragment implements IRefreshFragment {

	protected abstract String getMediaUri();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content, null);

		onCreateGrid(v);
		loadData(getMediaUri());

		return v;
	}

	@Override
	public void refresh() {
		loadData(getMediaUri());
	}
}
