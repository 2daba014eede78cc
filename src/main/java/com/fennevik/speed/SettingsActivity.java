package com.fennevik.speed;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen; its list settings are stored in the default shared preferences. */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
