/*
 * Drives the dashboard under Robolectric, checking which score panel it shows for the saved
 * LAST_SCORE and which screen each button and drawer entry starts. Each action's result is read
 * with next(), which pops the activity the dashboard started last. The drawer selection is checked
 * through NavigationDrawerFragment's static mCurrentSelectedPosition, which the buttons also set.
 */
package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.ui.DashboardActivity;
import com.jalvolio.NPT.ui.NavigationDrawerFragment;
import com.jalvolio.NPT.ui.OperatorRatingActivity;
import com.jalvolio.NPT.ui.ReportListActivity;
import com.jalvolio.NPT.ui.ScriptSelection;
import com.jalvolio.NPT.ui.TestActivity;
import com.jalvolio.experiencemeprotest.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 6: the dashboard shows the last score and opens the tests, the results and the rating,
 * from its buttons and from its drawer.
 */
public class DashboardTest extends AppTestBase {

	/**
	 * Pops the next activity start the dashboard made, so each call sees exactly one start;
	 * Robolectric returns null when none is queued.
	 */
	private Intent next(DashboardActivity dashboard) {
		return shadowOf(dashboard).getNextStartedActivity();
	}

	@Test
	public void showsTheNoScorePanelOrTheLastScore() {
		// Nothing is saved under LAST_SCORE yet, so the no-score panel shows and the score panel
		// is gone.
		DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.noScoreUi).getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.scoreUi).getVisibility());

		Utils.saveInt(app, "LAST_SCORE", 80);
		// The dashboard is built again so it starts with the score of 80 already saved.
		dashboard = Robolectric.setupActivity(DashboardActivity.class);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.scoreUi).getVisibility());
		assertEquals("80", ((TextView) dashboard.findViewById(R.id.txtScore)).getText().toString());
		// A score of 80 shows the happy icon.
		assertEquals(R.drawable.happy, shadowOf(((ImageView) dashboard.findViewById(R.id.imgViewResultIcon)).getDrawable()).getCreatedFromResId());
		int width = dashboard.getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams thumb = (FrameLayout.LayoutParams) dashboard.findViewById(R.id.thumb).getLayoutParams();
		// The thumb sits at 4.5% of the screen width plus the score's share of 87.5%. For 80 that
		// is 4.5 + 70 = 74.5%, so a 480 px screen gives a left margin of 357 (357.6 truncated by
		// the int cast).
		assertEquals((int) (width * (4.5f + 80 * 87.5f / 100f) / 100f), thumb.leftMargin);
	}

	@Test
	public void buttonsOpenTheirScreens() {
		DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		// The click handlers are called directly with a null View.
		dashboard.startCoverageTest(null);
		assertEquals("CoverageTest.txt", next(dashboard).getStringExtra("ScriptName"));
		// The coverage test also moves the drawer selection to 1. The speed test's drawer entry is
		// 2 and the full test's is 3.
		assertEquals(1, NavigationDrawerFragment.mCurrentSelectedPosition);
		dashboard.startSpeedTest(null);
		assertEquals("SpeedTest.txt", next(dashboard).getStringExtra("ScriptName"));
		dashboard.startCustomTest(null);
		Intent custom = next(dashboard);
		assertEquals(ScriptSelection.class.getName(), custom.getComponent().getClassName());
		// The custom test goes to script selection with invokeTest set, so a pick there starts the
		// run itself instead of returning a result.
		assertTrue(custom.getBooleanExtra("invokeTest", false));
		dashboard.showReportList(null);
		assertEquals(ReportListActivity.class.getName(), next(dashboard).getComponent().getClassName());
		dashboard.askOperatorRating(null);
		assertEquals(OperatorRatingActivity.class.getName(), next(dashboard).getComponent().getClassName());

		dashboard.startFullTest(null);
		// The full test first shows an information popup, and nothing starts until its Continue
		// button is clicked.
		PopupWindow info = shadowOf(app).getLatestPopupWindow();
		info.getContentView().findViewById(R.id.btn_continue).performClick();
		Intent full = next(dashboard);
		assertEquals(TestActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("FullTest.txt", full.getStringExtra("ScriptName"));
		assertEquals(3, NavigationDrawerFragment.mCurrentSelectedPosition);
	}

	@Test
	public void drawerSectionsOpenTheSameScreens() {
		DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		// The drawer's list is the first child of the navigation_drawer frame, not a view with its
		// own id.
		ListView drawer = (ListView) ((FrameLayout) dashboard.findViewById(R.id.navigation_drawer)).getChildAt(0);
		// There are six entries: position 2 is the speed test, 4 the custom test and 5 My results.
		assertEquals(6, drawer.getCount());
		shadowOf(drawer).performItemClick(2);
		assertEquals("SpeedTest.txt", next(dashboard).getStringExtra("ScriptName"));
		assertEquals(2, NavigationDrawerFragment.mCurrentSelectedPosition);
		shadowOf(drawer).performItemClick(4);
		assertTrue(next(dashboard).getBooleanExtra("invokeTest", false));
		shadowOf(drawer).performItemClick(5);
		assertEquals(ReportListActivity.class.getName(), next(dashboard).getComponent().getClassName());
	}
}
