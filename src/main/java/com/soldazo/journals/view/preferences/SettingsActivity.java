package com.soldazo.journals.view.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.soldazo.jouunknown.R;

/**
 * Debug settings screen opened by JUWebView. The preferences are stored in the default shared
 * preferences, where JUWebView reads them back.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
