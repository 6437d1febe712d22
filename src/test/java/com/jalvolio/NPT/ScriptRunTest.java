package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvolio.NPT.common.TestConstant.TestType;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.ui.ReportUploadActivity;
import com.jalvolio.NPT.ui.TestActivity;

import org.junit.Test;

/**
 * Job 7: a script runs from Start to its score on the test screen, with its reports.
 */
public class ScriptRunTest extends AppTestBase {

	@Test
	public void scriptRunsToItsScoreAndReports() throws Exception {
		writeScript("Mine.txt",
				cmd(TestType.WAIT, "Timeout", "1000", "ms"),
				cmd(TestType.HTTP_DOWNLOAD, "Source path", server.baseUrl() + "/200000", null, "File size", "200", "KB"),
				cmd(TestType.HTTP_UPLOAD, "Target path", server.baseUrl() + "/upload", null, "File size", "100", "KB"));
		TestActivity activity = openTestScreen("Mine.txt").get();
		runToEnd(activity, 20000);

		String report = read(new java.io.File(sessionDir(), "testReport.csv"));
		assertTrue(report, report.startsWith("lat,lng"));
		assertEquals(report, 3, report.split(",3,100,").length - 1);
		assertTrue(read(new java.io.File(sessionDir(), "sessionReport.csv")).contains(",Mine.txt,1,"));
		assertTrue(Utils.getInt(app, "LAST_SCORE", -5) >= 0);
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportUploadActivity.class.getName(), upload.getComponent().getClassName());
	}
}
