package com.jalvolio.NPT.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalvolio.experiencemeprotest.R;

/**
 * Settings screen: "scriptRepeatCount", stored as a string in the default preferences.
 */
public class SettingsPrefActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
