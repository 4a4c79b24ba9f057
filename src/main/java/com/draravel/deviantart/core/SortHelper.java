package com.draravel.deviantart.core;

import android.util.SparseIntArray;

import com.draravel.deviantart.R;

/**
 * Maps sort menu item ids to sort values 0 to 6.
 */
public abstract class SortHelper {
	private static SparseIntArray menuToSort = new SparseIntArray();

	static {
		menuToSort.put(R.id.newest, 0);
		menuToSort.put(R.id.popular8hours, 1);
		menuToSort.put(R.id.popular24hours, 2);
		menuToSort.put(R.id.popular3days, 3);
		menuToSort.put(R.id.popular1week, 4);
		menuToSort.put(R.id.popular1month, 5);
		menuToSort.put(R.id.popularall, 6);
	}

	public static int getItemId(int sortValue) {
		// Any failure in the reverse lookup yields -1.
		try {
			int index = menuToSort.indexOfValue(sortValue);
			return menuToSort.keyAt(index);
		} catch (Throwable t) {
			return -1;
		}
	}

	public static int getSortValue(int menuId) {
		// Unknown ids fall back to 2, the value for popular24hours.
		return menuToSort.get(menuId, 2);
	}
}
