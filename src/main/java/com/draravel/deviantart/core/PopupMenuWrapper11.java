/*
 * Same adapter over the framework android.widget.PopupMenu, marked for Honeycomb (API 11) and
 * later; calls pass straight to the wrapped menu, and clicks reach the stored listener or return
 * false when none is set.
 */
package com.draravel.deviantart.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class PopupMenuWrapper11 implements PopupMenuFixer.IPopupMenuWrapper {

	private PopupMenu popupMenu;

	private PopupMenuFixer.MenuItemClickListener listener;

	/**
	 * The anchor is the view that the menu is positioned against when show is called.
	 */
	protected PopupMenuWrapper11(Context context, View anchor) {
		popupMenu = new PopupMenu(context, anchor);
	}

	@Override
	public void dismiss() {
		popupMenu.dismiss();
	}

	@Override
	public Menu getMenu() {
		return popupMenu.getMenu();
	}

	@Override
	public void inflate(int menuRes) {
		// Inflates through getMenuInflater into getMenu rather than calling
		// PopupMenu.inflate(int), which the framework class gains only in API 14.
		popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
	}

	@Override
	public void setOnMenuItemClickListener(final PopupMenuFixer.MenuItemClickListener listener) {
		this.listener = listener;
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (PopupMenuWrapper11.this.listener != null) {
					return PopupMenuWrapper11.this.listener.onMenuItemClick(item);
				}
				else {
					return false;
				}
			}
		});
	}

	@Override
	public void show() {
		popupMenu.show();
	}
}
