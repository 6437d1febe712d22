package com.jalvolio.NPT.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;

import com.jalvolio.experiencemeprotest.R;

/**
 * A screen with the navigation drawer: picking a section opens the screen its dashboard button opens.
 */
public class BaseActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private static final String[] SECTION_SCRIPTS = { null, "CoverageTest.txt", "SpeedTest.txt", "FullTest.txt" };

	/** Puts the drawer's fragment into the layout's navigation_drawer container. */
	protected void setupDrawer() {
		getFragmentManager().beginTransaction().replace(R.id.navigation_drawer, new NavigationDrawerFragment()).commit();
	}

	/** Shows the section's name as the title. */
	protected void onSectionAttached(int number) {
		setTitle(getResources().getStringArray(R.array.drawer_sections)[number]);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
		Intent intent;
		if (position == 0) {
			intent = new Intent(this, DashboardActivity.class);
		} else if (position <= 3) {
			intent = new Intent(this, TestActivity.class);
			intent.putExtra("ScriptName", SECTION_SCRIPTS[position]);
		} else if (position == 4) {
			intent = new Intent(this, ScriptSelection.class);
			intent.putExtra("invokeTest", true);
		} else {
			intent = new Intent(this, ReportListActivity.class);
		}
		NavigationDrawerFragment.mCurrentSelectedPosition = position;
		onSectionAttached(position);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
