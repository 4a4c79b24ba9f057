/*
 * Base for screens with an up-enabled action bar: onCreate sets the logo only below Honeycomb,
 * then inflates the layout that each subclass returns from getLayoutRes().
 */
package com.draravel.deviantart;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.amazon.device.ads.AdLayout;

public abstract class AdActionBarActivity extends BaseActionBarActivity {
	private AdLayout adView;

	protected abstract int getLayoutRes();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(getLayoutRes());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home (up) button closes the screen; every other item is reported as unhandled.
		case android.R.id.home:
			finish();
			return true;
		}

		return false;
	}
}
