/*
 * Shows the app name and its version in one padded text view built in code. If the package lookup
 * fails, the stack trace is printed and the version stays empty, so the text ends in "Version ".
 */
package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvolio.experiencemeprotest.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(getString(R.string.app_name) + "\nVersion " + version);
		setContentView(text);
	}
}
