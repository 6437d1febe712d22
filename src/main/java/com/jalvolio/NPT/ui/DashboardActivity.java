/*
 * Shows the home screen with the last stored score and starts the test, report-list and
 * operator-rating screens. onCreate builds the layout and drawer and stores the subscriber id in
 * preferences. onResume closes any open popup, resets the drawer selection to 0 and redraws the
 * score area from the "LAST_SCORE" preference. updateScoreSection picks the no-score or score view
 * and calls setThumb to place the marker on the bar. Most launchers write a position into the
 * shared static NavigationDrawerFragment.mCurrentSelectedPosition after starting their screen, and
 * the full test only starts from the continue button of a full-screen info popup.
 */
package com.jalvolio.NPT.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.experiencemeprotest.R;

public class DashboardActivity extends BaseActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	private static final String TAG = "DashboardActivity";
	/**
	 * Stays null until showInfoDialog first runs, which is why onResume and onBackPressed check
	 * for null before dismissing.
	 */
	private PopupWindow popupWindow; // test dialog

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard);

		super.setupDrawer();

		// saving subscriber id
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// Stored again under "subscriber_id" each time the activity is created; the value can be
		// null when the device reports no subscriber id.
		String subsciber_id = telephonyManager.getSubscriberId();
		Utils.saveString(this, "subscriber_id", subsciber_id);
	}

	@Override
	protected void onResume() {
		// A popup left open when a test was started is gone when the user comes back here.
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();

		// Overwrites whatever position a launcher set, so the drawer and title show the dashboard
		// entry after every resume.
		NavigationDrawerFragment.mCurrentSelectedPosition = 0;
		super.onSectionAttached(NavigationDrawerFragment.mCurrentSelectedPosition);
		updateScoreSection();

		super.onResume();
	}

	@SuppressWarnings("deprecation")
	public void setThumb(int score) {
		ImageView thumb = (ImageView) findViewById(R.id.thumb);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumb.getLayoutParams();

		lp.gravity = Gravity.CENTER_VERTICAL;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int mWidth = displaymetrics.widthPixels;

		// total distance on bar is 87.5%.
		// whose 0 position is 4.5% of total scresn width,
		// and again to move 1% positin on actual screen it is moved
		// by 0.875% of screen
		float offset = 4.5f + (score * 87.5f / 100.0f);
		Log.d(TAG, "offset=" + offset);
		// Example: score 60 gives offset 4.5 + 52.5 = 57.0; on a 1080-pixel-wide screen the margin
		// is 1080 × 57 / 100 = 615.6, cast to 615 pixels. Score 0 lands at 4.5% and score 100 at
		// 92%.
		float margin = (mWidth * offset / 100.0f);
		lp.setMargins((int) margin, 0, 0, 0);
		Log.d(TAG, "margin=" + margin);
		thumb.setLayoutParams(lp);
	}

	public void updateScoreSection() {
		// A stored 0, or no stored value, counts as "no score yet".
		int score = Utils.getInt(this, "LAST_SCORE", 0);
		if (score == 0) {
			// The thumb is still reset to the start of the bar, so it doesn't keep the spot an
			// earlier score gave it.
			setThumb(0);
			findViewById(R.id.noScoreUi).setVisibility(View.VISIBLE);
			findViewById(R.id.scoreUi).setVisibility(View.GONE);
		} else {
			findViewById(R.id.noScoreUi).setVisibility(View.GONE);
			findViewById(R.id.scoreUi).setVisibility(View.VISIBLE);
			TextView txtScore = (TextView) findViewById(R.id.txtScore);
			txtScore.setVisibility(View.VISIBLE);
			txtScore.setText(String.valueOf(score));

			setThumb(score);

			ImageView imgViewResultIcon = (ImageView) findViewById(R.id.imgViewResultIcon);
			TextView txtLastUpdated = (TextView) findViewById(R.id.txtLastUpdated);
			// Icon bands: below 40 is sad, 40 to 69 is flat, 70 and above is happy; for example 39
			// shows sad, 40 shows flat and 70 shows happy.
			if (score == 0)
				imgViewResultIcon.setImageResource(R.drawable.uncertain);
			else if (score < 40)
				imgViewResultIcon.setImageResource(R.drawable.sad);
			else if (score >= 40 && score < 70)
				imgViewResultIcon.setImageResource(R.drawable.flat);
			else
				imgViewResultIcon.setImageResource(R.drawable.happy);

			txtLastUpdated.setVisibility(View.GONE); // Hiding it currently
		}
	}

	/****************************************************
	 * For test start
	 **********************************************************/

	// begin custom test
	public void startCustomTest(View v) {
		// Opens script selection with "invokeTest" set to true and records drawer position 4.
		Intent intent = new Intent(this, ScriptSelection.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("invokeTest", true);
		startActivity(intent);
		NavigationDrawerFragment.mCurrentSelectedPosition = 4;
	}

	// begin coverage test
	public void startCoverageTest(View v) {
		// Coverage and speed tests go straight to startTest with their script file name; 1 and 2
		// are their drawer positions.
		startTest("CoverageTest.txt");
		NavigationDrawerFragment.mCurrentSelectedPosition = 1;
	}

	// begin speed test
	public void startSpeedTest(View v) {
		startTest("SpeedTest.txt");
		NavigationDrawerFragment.mCurrentSelectedPosition = 2;
	}

	// begin full test
	public void startFullTest(View v) {
		// The full test doesn't start here; it only starts from the continue button in the info
		// popup.
		showInfoDialog();
	}

	/****************************************************
	 * For test end
	 ***************************************************************/

	@SuppressWarnings("deprecation")
	private void showInfoDialog() {
		// Any exception while building the popup is printed, and the screen stays as it was.
		try {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.test_info_dialog,
					(ViewGroup) findViewById(R.id.dialog_root));

			// Sized to the whole display from the metrics above; the false argument makes it
			// non-focusable, so the back key still reaches onBackPressed, which closes it.
			popupWindow = new PopupWindow(popupView, metrics.widthPixels, metrics.heightPixels, false);
			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

			Button b = (Button) popupView.findViewById(R.id.btn_continue);
			ImageView img = (ImageView) popupView.findViewById(R.id.img_close);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup stays open while the test starts; onResume dismisses it when the
					// user returns.
					startTest("FullTest.txt");
					NavigationDrawerFragment.mCurrentSelectedPosition = 3;
				}
			});
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each test launch passes the script file name to TestActivity as the "ScriptName" extra.
	 */
	void startTest(String testType) {
		Intent intent = new Intent(this, TestActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ScriptName", testType);
		startActivity(intent);
	}

	public void showReportList(View v) {
		Intent intent = new Intent(this, ReportListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		NavigationDrawerFragment.mCurrentSelectedPosition = 5;
	}

	public void reportAnIssue(View v) {
	}

	public void askOperatorRating(View v) {
		Intent intent = new Intent(this, OperatorRatingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Position 0 is the same entry onResume sets.
		NavigationDrawerFragment.mCurrentSelectedPosition = 0;
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open popup; a later press leaves the activity.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
