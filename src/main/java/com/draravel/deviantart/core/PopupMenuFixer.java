/*
 * Factory that chooses a popup menu wrapper by platform version: API 11 and up gets
 * PopupMenuWrapper11, older versions get PopupMenuWrapper. Callers use either one only through
 * IPopupMenuWrapper and its own MenuItemClickListener, so they never depend on the platform
 * PopupMenu type.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class PopupMenuFixer {

	public static interface IPopupMenuWrapper {
		Menu getMenu();

		void inflate(int resId);

		void setOnMenuItemClickListener(MenuItemClickListener listener);

		void show();

		void dismiss();
	}

	public static interface MenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item);
	}

	public static IPopupMenuWrapper createPopupMenu(Context context, View anchor) {
		if (Build.VERSION.SDK_INT >= 11) {
			return new PopupMenuWrapper11(context, anchor);
		}

		return new PopupMenuWrapper(context, anchor);
	}

}
