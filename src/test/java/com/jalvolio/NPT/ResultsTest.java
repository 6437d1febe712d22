/*
 * Runs the result-side screens end to end under Robolectric: My results with its session list and
 * report mode, operator rating with its offline queue, app data experience, report history and
 * licence request. Sessions come either from real script runs or from CSV written straight into
 * the Reports folder. Rows are opened by clicking adapter views and reading the intent that the
 * click started. The rating and licence checks switch between a reachable local server, a refusing
 * server and no network through offline(). ScriptRunnerService's static test list is reset by hand
 * wherever one screen's list must not carry into the next.
 */
package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant.TestType;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.controller.ControllerReports;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.NPT.services.ThroughputService;
import com.jalvolio.NPT.ui.ActivityExperience;
import com.jalvolio.NPT.ui.LicenseRequestActivity;
import com.jalvolio.NPT.ui.OperatorRatingActivity;
import com.jalvolio.NPT.ui.ReportHistoryActivity;
import com.jalvolio.NPT.ui.ReportListActivity;
import com.jalvolio.NPT.ui.ReviewDetails;
import com.jalvolio.NPT.ui.TestActivity;
import com.jalvolio.experiencemeprotest.R;
import com.tobishiba.snappingseekbar.library.views.SnappingSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Jobs 11 to 15: my results and report mode, operator rating, app experience, report history,
 * licence request.
 */
public class ResultsTest extends AppTestBase {

	/**
	 * Clears the active network in the connectivity shadow, so code that checks connectivity sees
	 * none.
	 */
	private void offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void myResultsListsTheSessionsAndOpensOneInReportMode() throws Exception {
		writeScript("Mine.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"));
		// A second custom script that scores apart, as a row finds its session by time and score.
		writeScript("Other.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"),
				cmd(TestType.HTTP_DOWNLOAD, "Source path", "http://127.0.0.1:9/1000", null, "File size", "1", "KB"));
		ActivityController<TestActivity> mine = openTestScreen("Mine.txt");
		// Each run finishes before the next screen opens, because both screens share
		// ScriptRunnerService's static test list.
		runToEnd(mine.get(), 10000);
		ActivityController<TestActivity> other = openTestScreen("Other.txt");
		runToEnd(other.get(), 10000);
		waitFor("two sessions", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits for the Other.txt row with repeat count 1 in sessionReport.csv, which can
				// land after runToEnd returns.
				return read(new java.io.File(sessionDir(), "sessionReport.csv")).contains(",Other.txt,1,");
			}
		}, 3000);

		ReportListActivity list = Robolectric.setupActivity(ReportListActivity.class);
		// The session list is the first child of the content view, not a view with its own id.
		ListView sessions = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, sessions.getAdapter().getCount()); // "Custom Test" section and two sessions
		java.util.Set<String> scripts = new java.util.HashSet<String>();
		Intent report = null;
		for (int position = 1; position <= 2; position++) { // each row opens its own session's script
			sessions.getAdapter().getView(position, null, sessions).performClick();
			report = shadowOf(app).getNextStartedActivity();
			assertEquals(TestActivity.class.getName(), report.getComponent().getClassName());
			// sessionDetail is the session's CSV row, with the session id at index 0 and the
			// script name at index 3, matching the header written in the next test.
			assertEquals(report.getStringArrayExtra("sessionDetail")[3], report.getStringExtra("ScriptName"));
			scripts.add(report.getStringExtra("ScriptName"));
		}
		// Two different names show that the rows did not both resolve to the same session.
		assertEquals(2, scripts.size());

		// The run screens end first: a scroll of their lists must not read the list reset here.
		mine.pause().stop().destroy();
		other.pause().stop().destroy();
		assertEquals(4, shadowOf(app).getUnboundServiceConnections().size()); // both screens let both services go
		// Clearing the static list makes report mode load the tests from the session's CSV instead
		// of reusing the last run's list.
		ScriptRunnerService.mTestList = null;
		// A last row cut short, as by a write that stopped: reading ends there and the list still shows.
		java.io.File csv = new java.io.File(NPTApplication.STORAGE_DIR, "NPT/Reports/" + report.getStringArrayExtra("sessionDetail")[0] + "/testReport.csv");
		String[] rows = read(csv).split("\n");
		java.io.FileOutputStream append = new java.io.FileOutputStream(csv, true);
		// Copies the last row's fields, keeping empty ones through the -1 limit, and cuts or pads
		// them to 30 fields, where padding joins as "null". They are written without a newline, so
		// the file ends mid-record.
		append.write(String.join(",", java.util.Arrays.copyOf(rows[rows.length - 1].split(",", -1), 30)).getBytes("UTF-8"));
		append.close();
		bindRealServices();
		final TestActivity shown = Robolectric.buildActivity(TestActivity.class, report).setup().get();
		waitFor("report loaded", new Callable<Boolean>() {
			public Boolean call() {
				// The report counts as loaded when the adapter exists, the first test has an
				// eighth output parameter that is set, and the first row is selected.
				return shown.mScriptListAdapter != null && ScriptRunnerService.mTestList.get(0).mOutputParams.size() > 7
						&& ScriptRunnerService.mTestList.get(0).mOutputParams.get(7) != null && shown.mScriptListAdapter.selectedIndex == 0;
			}
		}, 5000);
		// The eighth output read back from the CSV carries the unit dBm.
		assertEquals("dBm", ScriptRunnerService.mTestList.get(0).mOutputParams.get(7).getUnit());
		// In report mode the Start button is hidden.
		assertEquals(android.view.View.GONE, shown.findViewById(R.id.btnStart).getVisibility());
	}

	@Test
	public void aRowOpensTheSessionOfItsOwnDay() throws Exception {
		long now = System.currentTimeMillis();
		for (int day = 0; day < 2; day++) { // same time of day, same score, one day apart
			java.io.File csv = new java.io.File(NPTApplication.STORAGE_DIR, "NPT/Reports/day" + day + "/sessionReport.csv");
			csv.getParentFile().mkdirs();
			// Each file holds one row under the header. The start time is in ms since the epoch,
			// and the second day's row is 86,400,000 ms earlier, with a score of 80 in both.
			java.nio.file.Files.write(csv.toPath(), ("Session id,Start time,End time,Script name,Repeat count,Score,Location\nday" + day
					+ "," + (now - day * 24 * 3600 * 1000L) + ",0,Daily.txt,1,80,Here\n").getBytes("UTF-8"));
		}
		ListView sessions = (ListView) ((android.view.ViewGroup) Robolectric.setupActivity(ReportListActivity.class)
				.findViewById(android.R.id.content)).getChildAt(0);
		java.util.Set<String> opened = new java.util.HashSet<String>();
		for (int position = 1; position <= 2; position++) {
			sessions.getAdapter().getView(position, null, sessions).performClick();
			// Index 0 of sessionDetail is the session id, day0 or day1.
			opened.add(shadowOf(app).getNextStartedActivity().getStringArrayExtra("sessionDetail")[0]);
		}
		// Both rows match on time of day and score, so two distinct ids show that the date also
		// picks the session.
		assertEquals(2, opened.size());
	}

	@Test
	public void ratingIsStoredAndSentOrKeptWhenOfflineOrRefused() throws Exception {
		// The server's record of suggestion requests is cleared, so the counts below start at
		// zero.
		server.suggestions.clear();
		// The bar is then set to 4, which is sent as rate=4.
		OperatorRatingActivity rating = Robolectric.setupActivity(OperatorRatingActivity.class);
		((SnappingSeekBar) rating.findViewById(R.id.seekBar)).setProgress(4);
		rating.reportAnIssue(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_suggestion)).setText("More towers");
		dialog.findViewById(R.id.btn_ok).performClick();
		waitFor("suggestion sent", new Callable<Boolean>() {
			public Boolean call() {
				return server.suggestions.size() == 1;
			}
		}, 10000);
		// The body is form-encoded, so the space in the text is sent as +.
		assertTrue(server.suggestions.get(0), server.suggestions.get(0).contains("rate=4&suggestion=More+towers"));
		waitFor("stored one sent", new Callable<Boolean>() {
			public Boolean call() {
				// issueRatingArraySize counts stored ratings still to send, and it drops back to 0
				// once the sent one is removed.
				return Utils.getInt(app, "issueRatingArraySize", -1) == 0;
			}
		}, 5000);

		// A phone without an id, and a service that refuses: the rating is sent whole, kept, and not called submitted.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// The server answers the next suggestion with status 500.
		server.suggestionStatus = 500;
		rating = Robolectric.setupActivity(OperatorRatingActivity.class);
		rating.reportAnIssue(null);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_suggestion)).setText("No id");
		dialog.findViewById(R.id.btn_ok).performClick();
		waitFor("refusal shown", new Callable<Boolean>() {
			public Boolean call() {
				// The refusal is shown once the second request has reached the server and the
				// progress dialog is no longer the latest dialog.
				return server.suggestions.size() == 2 && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
			}
		}, 10000);
		server.suggestionStatus = 200;
		// A null device id is sent as an empty imei, and the untouched seek bar as rate=0.
		assertTrue(server.suggestions.get(1), server.suggestions.get(1).contains("imei=&rate=0&suggestion=No+id"));
		// The refused rating stays stored as one entry.
		assertEquals(1, Utils.getInt(app, "issueRatingArraySize", 0));
		// The refusal shows the same message as having no internet.
		assertEquals(rating.getString(R.string.cant_submit_rating_no_internet),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		offline();
		rating = Robolectric.setupActivity(OperatorRatingActivity.class);
		rating.reportAnIssue(null);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_suggestion)).setText("Kept");
		dialog.findViewById(R.id.btn_ok).performClick();
		// No request is made while offline; idle runs the queued main-thread work so the dialog
		// can show.
		idle();
		assertEquals(2, Utils.getInt(app, "issueRatingArraySize", 0));
		// The new rating is stored at index 1, after the refused one at index 0.
		assertTrue(Utils.getString(app, "issueRatingArray_1", "").contains("suggestion=Kept"));
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
		// The count is still two, because nothing reached the server while offline.
		assertEquals(2, server.suggestions.size());
	}

	@Test
	public void appExperienceShowsWhatTheThroughputServiceSaved() throws Exception {
		// An app described only by its package name and uid is added to NPTApplication.appInfo
		// before the service starts.
		ApplicationInfo youtube = new ApplicationInfo();
		youtube.packageName = "com.google.android.youtube";
		youtube.uid = 10123;
		NPTApplication.appInfo.add(youtube);
		Robolectric.buildService(ThroughputService.class).create();
		// Creating the service sets the static running flag.
		assertTrue(NPTApplication.isDataServiceRunning);
		// The pause gives the service time to save its figures before the screen reads them.
		Thread.sleep(500);

		ActivityExperience experience = Robolectric.setupActivity(ActivityExperience.class);
		ListView apps = (ListView) experience.findViewById(R.id.lv_apps_data);
		assertEquals(1, apps.getAdapter().getCount());
		android.view.View row = apps.getAdapter().getView(0, null, apps);
		assertEquals("com.google.android.youtube", ((TextView) row.findViewById(R.id.tv_exp_appname)).getText().toString());
		// The row shows the package name as the app name, and with no traffic the data reads 0.0
		// MB.
		assertEquals("0.0 MB", ((TextView) row.findViewById(R.id.tv_exp_data)).getText().toString());

	}

	@Test
	public void reportHistoryListsReportsAndOpensTheirDetails() throws Exception {
		ControllerReports reports = new ControllerReports(app);
		reports.open();
		reports.saveReportID("R-1", "Call drop", 3);
		reports.saveReportID("R-2", "No data", 5);
		reports.close();
		ReportHistoryActivity history = Robolectric.setupActivity(ReportHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.lv_report_main);
		// There is one row per saved report, in the order saved, so position 1 is R-2.
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("R-2", ((TextView) row.findViewById(R.id.tv_problem_id)).getText().toString());
		// The row's click starts ReviewDetails, which is then built from that intent.
		row.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		ReviewDetails review = Robolectric.buildActivity(ReviewDetails.class, details).setup().get();
		ListView values = (ListView) ((android.view.ViewGroup) review.findViewById(android.R.id.content)).getChildAt(0);
		// The screen lists the seven values of getAllValues, each labelled, with the status at 1
		// and the type at 6.
		assertEquals(7, values.getAdapter().getCount());
		assertEquals("Status: Submitted", values.getAdapter().getItem(1));
		assertEquals("Type: No data", values.getAdapter().getItem(6));
	}

	@Test
	public void licenceRequestTakesTheAccountsMailAndNeedsTheNetwork() throws Exception {
		// A Google account supplies the mail address that the form starts with.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@mail.example", "com.google"));
		final LicenseRequestActivity request = Robolectric.setupActivity(LicenseRequestActivity.class);
		assertEquals("user@mail.example", ((EditText) request.findViewById(R.id.editTextEmail)).getText().toString());
		((EditText) request.findViewById(R.id.editTextPhone)).setText("9876543210");
		request.findViewById(R.id.buttonRequestLicense).performClick();
		// The status changes to a waiting message at once, before the request finishes.
		assertTrue(((TextView) request.findViewById(R.id.textViewStatus)).getText().toString().startsWith("Please wait"));
		waitFor("request handed on", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(request).peekNextStartedActivity() != null;
			}
		}, 5000);
		// The started intent is a chooser, and the mail to send is wrapped in its EXTRA_INTENT.
		Intent mail = shadowOf(request).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("MEM - 1.0 : license request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The subject carries the version, and the body has the user name, phone number and the
		// device's IMEI on separate lines.
		assertEquals("User Name: user@mail.example\nPhone number: 9876543210\nIMEI: 356938035643809\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));

		offline();
		LicenseRequestActivity offlineRequest = Robolectric.setupActivity(LicenseRequestActivity.class);
		offlineRequest.findViewById(R.id.buttonRequestLicense).performClick();
		// With no network, a dialog is shown at once instead of starting the request.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Network error", shadowOf(dialog).getTitle());
		// The request button stays visible so it can be pressed again.
		assertEquals(android.view.View.VISIBLE, offlineRequest.findViewById(R.id.buttonRequestLicense).getVisibility());
	}
}
