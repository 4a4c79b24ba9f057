package com.draravel.deviantart.fragment;

import android.preference.PreferenceManager;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.network.UriConstants;

public class PopularFragment extends ContentFragment {

	@Override
	protected String getMediaUri() {
		// Sort preference defaults to DEFAULT_SORT_24 and is read on each call.
		return UriConstants.getPopularUri(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(Constants.PREF_POPULAR_SORT, Constants.DEFAULT_SORT_24));
	}
}
