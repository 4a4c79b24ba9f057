package com.draravel.deviantart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of one feed, whose address the subclass gives. refresh() loads it again, e.g. after the
 * sort changed.
 */
public abstract class ContentFragment extends URIFragment implements IRefreshFragment {

	protected abstract String getMediaUri();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		loadUri(getMediaUri());
		return v;
	}

	@Override
	public void refresh() {
		loadUri(getMediaUri());
	}
}
