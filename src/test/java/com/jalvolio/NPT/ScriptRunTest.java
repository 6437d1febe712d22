/*
 * Runs scripts on the test screen under Robolectric and checks what a run leaves behind. That
 * includes the score shown and saved, testReport.csv and sessionReport.csv in the session folder,
 * and the upload screen started at the end. Scripts are written as files, opened with
 * openTestScreen, and driven with runToEnd or the Start button, while the tests poll
 * ScriptRunnerService's static fields mCurrTestIndex, mScriptState, mSessionId and mTestList.
 * Scoring is checked apart from any run by calling the service's private score method through
 * reflection. Menu, settings, script selection, the network service and the share button are
 * covered from the same screen.
 */
package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvolio.NPT.common.TestConstant.TestType;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.ui.ReportUploadActivity;
import com.jalvolio.NPT.ui.TestActivity;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Button;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.services.MonitoringService;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.NPT.tests.FixedScore;
import com.jalvolio.NPT.tests.TestCommand;
import com.jalvolio.NPT.ui.AboutActivity;
import com.jalvolio.NPT.ui.ReportListActivity;
import com.jalvolio.NPT.ui.ScriptSelection;
import com.jalvolio.NPT.ui.SettingsPrefActivity;
import com.jalvolio.experiencemeprotest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Job 7: a script runs from Start to its score on the test screen, with its reports.
 */
public class ScriptRunTest extends AppTestBase {

	@Test
	public void scriptRunsToItsScoreAndReports() throws Exception {
		// The download names a 200 KB file on the local server and the upload sends 100 KB to it,
		// so both tests succeed.
		writeScript("Mine.txt",
				cmd(TestType.WAIT, "Timeout", "1000", "ms"),
				cmd(TestType.HTTP_DOWNLOAD, "Source path", server.baseUrl() + "/200000", null, "File size", "200", "KB"),
				cmd(TestType.HTTP_UPLOAD, "Target path", server.baseUrl() + "/upload", null, "File size", "100", "KB"));
		TestActivity activity = openTestScreen("Mine.txt").get();
		runToEnd(activity, 20000);
		// The fallback of -5 would show only if no score had been saved.
		assertEquals(String.valueOf(Utils.getInt(app, "LAST_SCORE", -5)),
				((TextView) activity.findViewById(R.id.txtScore)).getText().toString());
		// Once the score is shown, the subtitle is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.txtSubTitle).getVisibility());

		String report = read(new java.io.File(sessionDir(), "testReport.csv"));
		// The report's header begins with the location columns.
		assertTrue(report, report.startsWith("lat,lng"));
		// Each of the three commands leaves one ",3,100," field run, counted as the split pieces
		// less one.
		assertEquals(report, 3, report.split(",3,100,").length - 1);
		final File session = new File(sessionDir(), "sessionReport.csv");
		waitFor("final session row", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The final session row records repeat count 1.
				return read(session).contains(",Mine.txt,1,");
			}
		}, 3000);
		assertTrue(Utils.getInt(app, "LAST_SCORE", -5) >= 0);
		// The end of the run starts the upload screen.
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportUploadActivity.class.getName(), upload.getComponent().getClassName());

		ReportUploadActivity uploadScreen = Robolectric.buildActivity(ReportUploadActivity.class, upload).setup().get();
		// The flag is set while the upload dialog is up and cleared after its positive button.
		assertTrue(com.jalvolio.NPT.common.NPTApplication.isUploadDialogShown);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts a chooser that wraps a multi-file send.
		Intent share = shadowOf(uploadScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// At least two report streams are attached.
		assertTrue(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() >= 2);
		assertTrue(!com.jalvolio.NPT.common.NPTApplication.isUploadDialogShown);
	}

	@Test
	public void aScriptWhoseLastTestFailsStillEnds() throws Exception {
		// The download goes to an address whose connection is refused, so the last test fails.
		writeScript("Fails.txt", cmd(TestType.WAIT, "Timeout", "500", "ms"),
				cmd(TestType.HTTP_DOWNLOAD, "Source path", "http://127.0.0.1:9/1000", null, "File size", "1", "KB"));
		TestActivity activity = openTestScreen("Fails.txt").get();
		runToEnd(activity, 15000);
		String[] rows = read(new File(sessionDir(), "testReport.csv")).split("\n");
		String last = rows[rows.length - 1];
		// The failed last test still writes its row, with the refusal in it.
		assertTrue(last, last.contains(",2,3,100,") && last.contains("refused"));
		runToEnd(activity, 15000); // Restart is accepted: the run ended
	}

	@Test
	public void abortStopsTheRunAndRestartRunsItAgain() throws Exception {
		// A 30 s wait keeps the run going long enough to abort it mid-test.
		writeScript("Long.txt", cmd(TestType.WAIT, "Timeout", "30000", "ms"));
		final TestActivity activity = openTestScreen("Long.txt").get();
		final Button start = (Button) activity.findViewById(R.id.btnStart);
		start.performClick();
		waitFor("running", new Callable<Boolean>() {
			public Boolean call() {
				// The run counts as running when the first test has started and the script state
				// is RUNNING.
				return ScriptRunnerService.mCurrTestIndex == 0 && ScriptRunnerService.mScriptState == TestConstant.TestState.RUNNING;
			}
		}, 5000);
		new MonitoringServiceRun().check();
		// While the script runs, the Start button reads Abort.
		assertEquals(activity.getString(R.string.abort_test), start.getText().toString());
		// A second click aborts the run, after which the button reads Restart.
		start.performClick();
		waitFor("aborted", new Callable<Boolean>() {
			public Boolean call() {
				return start.getText().toString().equals(activity.getString(R.string.restart_test));
			}
		}, 5000);
		// The aborted test's row records User Aborted.
		assertTrue(read(new File(sessionDir(), "testReport.csv")).contains("User Aborted"));
		String firstSession = ScriptRunnerService.mSessionId;
		// The script file is rewritten as a 500 ms wait before the restart, which then runs to its
		// end within the limit.
		writeScript("Long.txt", cmd(TestType.WAIT, "Timeout", "500", "ms"));
		runToEnd(activity, 10000);
		// The restart opens a new session with its own id and a new testReport.csv in its folder.
		assertTrue(!firstSession.equals(ScriptRunnerService.mSessionId) && new File(sessionDir(), "testReport.csv").exists());
	}

	/** While the run's report file is named, MonitoringService writes the radio rows there. */
	private class MonitoringServiceRun {
		/**
		 * Starts MonitoringService while a run is going, waits for at least three lines in its
		 * file, and then checks that a row names 4G and LTE.
		 */
		void check() throws Exception {
			final File rf = new File(MonitoringService.FILE_PATH, MonitoringService.FILE_NAME);
			Robolectric.buildService(MonitoringService.class).create();
			waitFor("rfReport rows", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return rf.exists() && read(rf).split("\n").length >= 3;
				}
			}, 5000);
			assertTrue(read(rf).contains(",4G,LTE,"));
		}
	}

	@Test
	public void repeatCountAndTechVariantAreUsed() throws Exception {
		// The repeat count is stored in preferences as text.
		Utils.saveString(app, "scriptRepeatCount", "2");
		writeScript("Mine.txt", cmd(TestType.WAIT, "Timeout", "30000", "ms"));
		// There are two variants of the same script: a plain file with one 30 s wait and a #4G
		// file with two short waits.
		writeScript("Mine#4G.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"), cmd(TestType.WAIT, "Timeout", "300", "ms"));
		TestActivity activity = openTestScreen("Mine.txt").get();
		assertEquals(2, ScriptRunnerService.mTestList.size());
		runToEnd(activity, 15000);
		final File session = new File(sessionDir(), "sessionReport.csv");
		waitFor("final session row", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The final session row records repeat count 2.
				return read(session).contains(",Mine.txt,2,");
			}
		}, 3000);
		String report = read(new File(sessionDir(), "testReport.csv"));
		// Four rows means the #4G variant's two tests each ran twice, where Mine.txt's single test
		// run twice would give two.
		assertEquals(4, report.split(",3,100,").length - 1);
	}

	/**
	 * Builds a bare ScriptRunnerService, sets its private script name and the static test list by
	 * reflection, and returns what the private getCalculatedScore gives for them, without running
	 * anything.
	 */
	private int score(String scriptName, TestCommand... tests) throws Exception {
		ScriptRunnerService runner = Robolectric.buildService(ScriptRunnerService.class).create().get();
		Field name = ScriptRunnerService.class.getDeclaredField("mScriptName");
		name.setAccessible(true);
		name.set(runner, scriptName);
		ScriptRunnerService.mTestList = new ArrayList<TestCommand>(java.util.Arrays.asList(tests));
		Method score = ScriptRunnerService.class.getDeclaredMethod("getCalculatedScore");
		score.setAccessible(true);
		return (Integer) score.invoke(runner);
	}

	@Test
	public void scoreRulesOfTheThreeKindsOfScript() throws Exception {
		// The full-test rule gives 65 for these seven results.
		assertEquals(65, score("FullTest.txt", new FixedScore(TestType.WAIT, 80, ""),
				new FixedScore(TestType.HTTP_DOWNLOAD, 100, ""), new FixedScore(TestType.HTTP_UPLOAD, 50, ""),
				new FixedScore(TestType.WEBPAGE_LOAD, 60, "http://a.example"), new FixedScore(TestType.WEBPAGE_LOAD, 100, "http://b.example"),
				new FixedScore(TestType.WEBPAGE_LOAD, 40, "https://www.google.co.in/maps/x"), new FixedScore(TestType.YOUTUBE, 70, "id")));
		// A full test that holds only a wait scores 0.
		assertEquals(0, score("FullTest.txt", new FixedScore(TestType.WAIT, 80, "")));
		// SpeedTest.txt scores 85 from download 100, upload 50 and a wait at 100, whereas the
		// plain mean of the three would be 83.
		assertEquals(85, score("SpeedTest.txt", new FixedScore(TestType.HTTP_DOWNLOAD, 100, ""),
				new FixedScore(TestType.HTTP_UPLOAD, 50, ""), new FixedScore(TestType.WAIT, 100, "")));
		// A custom script gives 80 for 80, 60 and 90, not their mean of 76.7.
		assertEquals(80, score("Mine.txt", new FixedScore(TestType.WAIT, 80, ""), new FixedScore(TestType.WAIT, 60, ""),
				new FixedScore(TestType.WAIT, 90, "")));
		// An empty test list gives -1.
		assertEquals(-1, score("Mine.txt"));
	}

	@Test
	public void menuOpensItsScreensAndChangesTheScript() throws Exception {
		writeScript("Mine.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"));
		writeScript("Other.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"), cmd(TestType.WAIT, "Timeout", "300", "ms"));
		TestActivity activity = openTestScreen("Mine.txt").get();
		ShadowActivity shadow = shadowOf(activity);
		Menu menu = shadow.getOptionsMenu();
		// Change script is the first menu item.
		assertEquals(R.id.action_change_script, menu.getItem(0).getItemId());
		shadow.clickMenuItem(R.id.action_settings);
		Intent settings = shadow.getNextStartedActivity();
		SettingsPrefActivity prefs = Robolectric.buildActivity(SettingsPrefActivity.class, settings).setup().get();
		((android.preference.EditTextPreference) prefs.findPreference("scriptRepeatCount")).setText("3");
		// The preference is stored as text and read back as the int 3.
		assertEquals(3, Utils.getStringAsInt(app, "scriptRepeatCount", 1));
		shadow.clickMenuItem(R.id.action_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadow.getNextStartedActivity()).setup().get();
		assertTrue(((android.widget.TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0))
				.getText().toString().endsWith("Version 1.0"));
		shadow.clickMenuItem(R.id.action_upload_report);
		// Upload report starts the upload screen directly.
		assertEquals(ReportUploadActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.action_change_script);
		// Only change script is started for a result, and it waits for the pick.
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(ScriptSelection.class.getName(), pick.intent.getComponent().getClassName());

		ScriptSelection selection = Robolectric.buildActivity(ScriptSelection.class, pick.intent).setup().get();
		// Item 1 in the list is Other.txt.
		shadowOf(selection.getListView()).performItemClick(1);
		Intent result = shadowOf(selection).getResultIntent();
		// The pick comes back under scriptName, while a run is started with ScriptName.
		assertEquals("Other.txt", result.getStringExtra("scriptName"));
		// With invokeTest set, a pick starts the test screen itself instead of returning a result.
		ScriptSelection custom = Robolectric.buildActivity(ScriptSelection.class, new Intent(app, ScriptSelection.class)
				.putExtra("invokeTest", true)).setup().get();
		shadowOf(custom.getListView()).performItemClick(0);
		assertEquals("Mine.txt", shadowOf(custom).getNextStartedActivity().getStringExtra("ScriptName"));
		// Delivering the result makes the screen load Other.txt, whose two tests fill the list.
		shadow.receiveResult(pick.intent, android.app.Activity.RESULT_OK, result);
		waitFor("other script loaded", new Callable<Boolean>() {
			public Boolean call() {
				return ScriptRunnerService.mTestList.size() == 2;
			}
		}, 5000);
	}

	/** Presses the score section's Share button, which must have room to be pressed. */
	private void pressShare(TestActivity activity) {
		idle(); // a layout pass
		ViewGroup score = (ViewGroup) activity.findViewById(R.id.linearLayoutCityScore);
		// Share is the last child of the score section.
		View share = score.getChildAt(score.getChildCount() - 1);
		assertTrue(share.isShown() && share.getWidth() > 0);
		while (shadowOf(activity).getNextStartedActivity() != null);
		// Earlier starts were drained just above, so the next start read is this click's chooser.
		share.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	}

	@Test
	public void networkServiceRecordsOnACdmaCell() throws Exception {
		org.robolectric.android.controller.ServiceController<com.jalvolio.NPT.services.NetworkService> network =
				Robolectric.buildService(com.jalvolio.NPT.services.NetworkService.class).create();
		// The service is reached through the Messenger that its binder returns.
		new android.os.Messenger(network.get().onBind(null)).send(android.os.Message.obtain(null,
				com.jalvolio.NPT.services.NetworkService.MSG_REGISTER_CLIENT)); // recording on
		idle();
		// A CDMA cell location is pushed in, and the test passes if handling it and destroying the
		// service throw nothing.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setCellLocation(new android.telephony.cdma.CdmaCellLocation());
		network.destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as it is drawn, so a squeezed button shows
	public void shareResultWritesThePictureAndOpensTheChooser() throws Exception {
		writeScript("Mine.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"));
		ActivityController<TestActivity> run = openTestScreen("Mine.txt");
		TestActivity activity = run.get();
		runToEnd(activity, 10000);
		// Sharing writes report.png to external storage, and deleting it first makes the size
		// check prove a fresh write.
		File picture = new File(android.os.Environment.getExternalStorageDirectory(), "report.png");
		picture.delete();
		pressShare(activity);
		assertTrue(picture.length() > 0);

		// In report mode (My results, then a row) the operator texts leave the button its width.
		ListView sessions = (ListView) ((ViewGroup) Robolectric.setupActivity(ReportListActivity.class)
				.findViewById(android.R.id.content)).getChildAt(0);
		// Row 1 is the session just run, and its click starts the test screen in report mode.
		sessions.getAdapter().getView(1, null, sessions).performClick();
		run.pause().stop().destroy(); // so that no scroll of its list reads the list reset here
		ScriptRunnerService.mTestList = null;
		bindRealServices();
		// The report-mode screen is built from the intent that click started, and then its Share
		// button is pressed.
		pressShare(Robolectric.buildActivity(TestActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
	}
}
