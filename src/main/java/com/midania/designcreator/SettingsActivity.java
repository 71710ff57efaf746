/*
 * Shows the preference screen from R.xml.preferences in a SettingsFragment and keeps the titles of
 * three list preferences in the form title: selected entry. The fragment sets these titles once on
 * creation. While the activity is resumed, it listens for preference changes and refreshes the
 * title of any list preference whose key changed. updateListPreferenceTitle only handles the keys
 * colorReduceStrength, exportOption and unsavedActions; other list preferences keep their titles.
 */
package com.midania.designcreator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Gravity;

public class SettingsActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/* The fragment instance of this activity that holds the preference screen. */
	private final SettingsFragment settingsFragment = new SettingsFragment();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// commitAllowingStateLoss lets the transaction go through even when the activity state has
		// already been saved.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commitAllowingStateLoss();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The listener is attached only while the activity is on the screen.
		settingsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		settingsFragment.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference gives null for keys not on the screen, and the instanceof check rejects
		// null as well.
		android.preference.Preference p = settingsFragment.findPreference(key);
		if (p instanceof ListPreference)
			updateListPreferenceTitle((ListPreference)p);
	}
	
	@SuppressWarnings("deprecation")
	public static class SettingsFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    addPreferencesFromResource(R.xml.preferences);
		    // Sets the initial titles, since the change listener only fires on later changes; each
		    // cast assumes the key names a ListPreference.
		    updateListPreferenceTitle((ListPreference) getPreferenceScreen().findPreference("colorReduceStrength"));
		    updateListPreferenceTitle((ListPreference) getPreferenceScreen().findPreference("exportOption"));
		    updateListPreferenceTitle((ListPreference) getPreferenceScreen().findPreference("unsavedActions"));
			// If texturedTiles is missing or of another type, the error is ignored and the screen
			// simply has no warning.
			try {
				android.preference.CheckBoxPreference texturedTiles = (android.preference.CheckBoxPreference) findPreference("texturedTiles");
				texturedTiles.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
		            @Override
		            public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
		            	DesignCreatorApplication.showToast(Gravity.CENTER, DesignCreatorApplication.getAppContext().getString(R.string.settings_textured_warning));
		                // Returning false rejects every change, so the checkbox keeps its stored
		                // value and the user only sees the warning toast.
		                return false;
		            }
		        });
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Sets the title of a list preference to include its selected entry
	 */
	private static void updateListPreferenceTitle(ListPreference lp) {
		if(lp.getKey().equals("colorReduceStrength"))
		lp.setTitle(lp.getContext().getString(R.string.color_reduction_title) + ": " + lp.getEntry());
		if(lp.getKey().equals("exportOption"))
		lp.setTitle(lp.getContext().getString(R.string.settings_external_data_title) + ": " + lp.getEntry());
		if(lp.getKey().equals("unsavedActions"))
		lp.setTitle(lp.getContext().getString(R.string.settings_unsaved_action_title) + ": " + lp.getEntry());
	}

}
