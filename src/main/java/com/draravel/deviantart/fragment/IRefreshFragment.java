/*
 * Declares refresh(), which CategoryFragment implements by reloading its current category.
 */
package com.draravel.deviantart.fragment;

public interface IRefreshFragment {

	void refresh();

}
