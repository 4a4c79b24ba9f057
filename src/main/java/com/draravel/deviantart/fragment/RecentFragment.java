/*
 * Supplies one fixed URI, the same on every call, as this gallery's source.
 */
package com.draravel.deviantart.fragment;

import com.draravel.deviantart.network.UriConstants;

public class RecentFragment extends ContentFragment {

	@Override
	protected String getMediaUri() {
		return UriConstants.RECENT;
	}
}
