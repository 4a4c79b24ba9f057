package com.draravel.deviantart;

/**
 * The screen that hosts SettingsFragment.
 */
public class SettingsActivity extends AdActionBarActivity {

	@Override
	protected int getLayoutRes() {
		return R.layout.settings;
	}
}
