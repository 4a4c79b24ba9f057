/*
 * Two-way mapping between sort menu item ids and the Constants sort values, held in one static
 * SparseIntArray that is filled once when the class loads.
 */
package com.draravel.deviantart.core;

import android.util.SparseIntArray;

import com.draravel.deviantart.R;

public abstract class SortHelper {
	private static SparseIntArray menuToSort = new SparseIntArray();

	static {
		menuToSort.put(R.id.newest, Constants.SORT_NEWEST);
		menuToSort.put(R.id.popular8hours, Constants.SORT_POPULAR_8H);
		menuToSort.put(R.id.popular24hours, Constants.SORT_POPULAR_24H);
		menuToSort.put(R.id.popular3days, Constants.SORT_POPULAR_3D);
		menuToSort.put(R.id.popular1week, Constants.SORT_POPULAR_1W);
		menuToSort.put(R.id.popular1month, Constants.SORT_POPULAR_1M);
		menuToSort.put(R.id.popularall, Constants.SORT_POPULAR_ALL);
	}

	public static int getItemId(int sortValue) {
		try {
			// indexOfValue returns -1 for a value that is not in the map, and keyAt(-1) throws, so
			// the catch turns any unmapped sort value into -1.
			int index = menuToSort.indexOfValue(sortValue);
			return menuToSort.keyAt(index);
		} catch (Throwable t) {
			return -1;
		}
	}

	public static int getSortValue(int menuId) {
		// Unknown ids fall back to DEFAULT_SORT_24, the value for popular24hours.
		return menuToSort.get(menuId, Constants.DEFAULT_SORT_24);
	}
}
