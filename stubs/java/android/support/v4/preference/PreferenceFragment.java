/*
 * Shows a framework PreferenceScreen in a ListView inside a support Fragment; unlike the framework
 * PreferenceFragment, it never passes the fragment's stop, destroy or activity results on to its
 * PreferenceManager.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;

/**
 * Stand-in for the support-library class android.support.v4.preference.PreferenceFragment, which
 * no served library provides. It is a small replacement, not that class: a support Fragment that
 * shows a framework PreferenceScreen in a ListView. The framework PreferenceManager has no public
 * constructor, so one of its hidden ones is called through reflection; the manager it makes keeps
 * values in the default SharedPreferences. Only building the hierarchy in code is supported.
 */
@SuppressWarnings("deprecation")
public class PreferenceFragment extends Fragment {

	/**
	 * Request code base the hidden (Activity, int) constructor wants; nothing here starts
	 * activities for results.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;

	private PreferenceScreen preferenceScreen;

	private ListView listView;

	/**
	 * Created on first use, so call it only once the fragment is attached to an activity.
	 */
	public PreferenceManager getPreferenceManager() {
		if (preferenceManager == null) {
			preferenceManager = newPreferenceManager(getActivity());
		}
		return preferenceManager;
	}

	/**
	 * Tries the hidden (Activity, int) constructor, then the hidden (Context) one.
	 */
	private static PreferenceManager newPreferenceManager(Activity activity) {
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			return c.newInstance(activity, FIRST_REQUEST_CODE);
		} catch (Exception e) {
			try {
				Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Context.class);
				c.setAccessible(true);
				return c.newInstance(activity);
			} catch (Exception e2) {
				throw new IllegalStateException("Cannot create a PreferenceManager", e2);
			}
		}
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}

	/**
	 * Shows the screen at once when the list exists, otherwise when onCreateView makes it.
	 */
	public void setPreferenceScreen(PreferenceScreen screen) {
		preferenceScreen = screen;
		bindPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(inflater.getContext());
		listView.setId(android.R.id.list);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		bindPreferences();
		return listView;
	}

	@Override
	public void onDestroyView() {
		listView = null;
		super.onDestroyView();
	}

	/**
	 * PreferenceScreen.bind sets the list's adapter and routes row clicks to the preferences.
	 */
	private void bindPreferences() {
		if (listView != null && preferenceScreen != null) {
			preferenceScreen.bind(listView);
		}
	}
}
