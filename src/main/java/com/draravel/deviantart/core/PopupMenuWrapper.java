/*
 * Adapts the support-library PopupMenu to the IPopupMenuWrapper interface by passing each call to
 * the menu built in the constructor; the click listener is kept in a field and looked up only when
 * an item is clicked.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

class PopupMenuWrapper implements PopupMenuFixer.IPopupMenuWrapper {

	private PopupMenu popupMenu;

	private PopupMenuFixer.MenuItemClickListener listener;

	protected PopupMenuWrapper(Context context, View anchor) {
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
		popupMenu.inflate(menuRes);
	}

	@Override
	public void setOnMenuItemClickListener(final PopupMenuFixer.MenuItemClickListener listener) {
		// The forwarding listener reads this field at click time and returns false when it is
		// null, which leaves the click unhandled.
		this.listener = listener;
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (PopupMenuWrapper.this.listener != null) {
					return PopupMenuWrapper.this.listener.onMenuItemClick(item);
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
