/*
 * Builds the settings screen in code rather than from XML: a download category whose single
 * preference opens a directory picker and writes the chosen path to shared preferences, then a
 * filter category of checkbox preferences whose keys MediaFragment's filter reads. The
 * mature-content checkbox is added only when Utils.isAmazonVersion() is false. onStop dismisses a
 * picker dialog left open.
 */
package com.draravel.deviantart.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;

import com.draravel.deviantart.R;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.DirectoryDialog;

import java.io.File;
import java.text.MessageFormat;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

	private Dialog directoryDialog;
	private Preference downloadPref;

	/**
	 * Keys and defaults must match what MediaFragment.filter reads.
	 */
	private Preference buildFilter(int title, int desc, String key, boolean defValue) {
		// The checkbox stores its boolean under the given key; defValue applies until the user
		// first changes it.
		CheckBoxPreference pref = new CheckBoxPreference(getActivity());

		pref.setTitle(title);
		pref.setSummary(desc);
		pref.setKey(key);
		pref.setDefaultValue(defValue);

		return pref;
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		// Download
		PreferenceCategory downloadCat = new PreferenceCategory(getActivity());
		downloadCat.setTitle(R.string.download);
		root.addPreference(downloadCat);

		{
			// Kept in a field so the dialog callback can rewrite its summary after a folder is
			// picked.
			downloadPref = new Preference(getActivity());
			downloadPref.setKey(Constants.PREF_DOWNLOAD);
			downloadPref.setTitle(R.string.downloadDir);
			// MessageFormat puts the current download folder's path into the string resource's
			// placeholder.
			final String summary = MessageFormat.format(getString(R.string.downloadDirDesc), Utils.getDownloadFolder(getActivity()).getPath());
			downloadPref.setSummary(summary);
			downloadPref.setDefaultValue(null);
			downloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A new dialog is built on each click and kept in directoryDialog so onStop
					// can dismiss it.
					directoryDialog = new DirectoryDialog(getActivity()) {

						@Override
						protected void onDirectorySelected(File dir) {
							String path = dir.getPath();
							// commit() writes synchronously, so the path is stored before the
							// summary changes.
							PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit().putString(Constants.PREF_DOWNLOAD, path).commit();
							final String summary = MessageFormat.format(SettingsFragment.this.getString(R.string.downloadDirDesc), path);
							downloadPref.setSummary(summary);
						}
					};

					directoryDialog.show();
					// Returning true marks the click as handled.
					return true;
				}
			});

			downloadCat.addPreference(downloadPref);
		}

		// filter
		PreferenceCategory filterCat = new PreferenceCategory(getActivity());
		filterCat.setTitle(R.string.filters);
		root.addPreference(filterCat);

		Preference filterSmall = buildFilter(R.string.smallImages, R.string.smallImagesDesc, Constants.PREF_FILTER_SMALL, Constants.DEFAULT_SMALL);
		filterCat.addPreference(filterSmall);

		// In that build MediaFragment's filter drops every mature item regardless, so no checkbox
		// is offered.
		if (!Utils.isAmazonVersion()) {
			Preference filterMature = buildFilter(R.string.matureContent, R.string.matureContentDesc, Constants.PREF_FILTER_MATURE, Constants.DEFAULT_MATURE);
			filterCat.addPreference(filterMature);
		}

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Build the preference hierarchy in code
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Null means the picker was never opened; only the most recent dialog is dismissed.
		if (directoryDialog != null) {
			directoryDialog.dismiss();
		}
	}

}
