package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvolio.NPT.common.TestConstant.TestType;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.NPT.tests.TestCommand;
import com.jalvolio.NPT.tests.YouTubeFragment;
import com.jalvolio.NPT.ui.TestActivity;
import com.jalvolio.experiencemeprotest.R;
import com.jalvolio.standin.StandInServer;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Job 8: each test type runs inside a script against the loopback stand-ins and gives its outputs,
 * or its error on a harmless mistake.
 */
public class TestTypesTest extends AppTestBase {

	/**
	 * Gives null both for an unfilled slot and for a parameter without a value.
	 */
	private static String output(int test, int slot) {
		Param param = ScriptRunnerService.mTestList.get(test).mOutputParams.get(slot);
		return param == null ? null : param.getValue();
	}

	/**
	 * Every run overwrites the same Types.txt, and the run must end within 30 seconds.
	 */
	private TestActivity run(String... commands) throws Exception {
		writeScript("Types.txt", commands);
		TestActivity activity = openTestScreen("Types.txt").get();
		runToEnd(activity, 30000);
		return activity;
	}

	/**
	 * webView1 exists only while a test's own fragment is on screen, so the wait also needs the
	 * runner to have reached that test's index.
	 */
	private WebView webViewOfTest(final TestActivity activity, final int index) throws Exception {
		waitFor("page of test " + index, new Callable<Boolean>() {
			public Boolean call() {
				return ScriptRunnerService.mCurrTestIndex == index && activity.findViewById(R.id.webView1) != null;
			}
		}, 10000);
		return (WebView) activity.findViewById(R.id.webView1);
	}

	@Test
	public void waitAveragesTheSignalAndScoresItByTechnology() throws Exception {
		// mRssi is static and set before the run, so every sample of the 1500 ms wait reads -90.
		// setUpPhone sets the network to LTE, so the LTE band decides the score.
		com.jalvolio.NPT.services.NetworkService.mRssi = -90;
		run(cmd(TestType.WAIT, "Timeout", "1500", "ms"));
		assertEquals("-90.0", output(0, 7));
		assertEquals(84, ScriptRunnerService.mTestList.get(0).getScore()); // LTE: -111..-86 dBm
	}

	@Test
	public void httpDownloadAndUploadGiveTheirOutputs() throws Exception {
		run(cmd(TestType.HTTP_DOWNLOAD, "Source path", server.baseUrl() + "/500000", null, "File size", "500", "KB"),
				cmd(TestType.HTTP_UPLOAD, "Target path", server.baseUrl() + "/up/file", null, "File size", "50", "KB"));
		assertTrue(Float.parseFloat(output(0, 7)) > 0);
		assertTrue(Integer.parseInt(output(0, 8)) >= 0);
		assertTrue(Float.parseFloat(output(0, 10)) > 0);
		assertEquals(500000, new File(com.jalvolio.NPT.common.NPTApplication.STORAGE_DIR, "NPT/TestFiles/httpDownTestFile").length());
		assertTrue(server.uploads.toString(), server.uploads.contains("/up/file_356938035643809.txt " + 50 * 1024));
	}

	@Test
	public void capacityDownloadsOverHttpsWithSeveralThreads() throws Exception {
		// Two threads with a 20-second transfer timeout. The run must end with no error and a
		// positive value in slot 7.
		run(cmd(TestType.CAPACITY_DL, "Source path", "https://localhost/300000", null, "File size", "300", "KB",
				"Thread count", "2", null, "Transfer timeout", "20", "sec"));
		assertEquals(null, output(0, 5));
		assertTrue(output(0, 7), Float.parseFloat(output(0, 7)) > 0);
	}

	@Test
	public void webPageLoadReportsItsLatency() throws Exception {
		// No Timeout is given, so the test's default applies. Start is clicked directly rather
		// than through runToEnd, because the page loads only when the test plays its callbacks.
		writeScript("Types.txt", cmd(TestType.WEBPAGE_LOAD, "URL", "https://www.google.co.in/maps/place/x", null)); // default timeout
		TestActivity activity = openTestScreen("Types.txt").get();
		activity.findViewById(R.id.btnStart).performClick();
		WebView page = webViewOfTest(activity, 0);
		assertEquals("https://www.google.co.in/maps/place/x", shadowOf(page).getLastLoadedUrl());
		// The callbacks are played in order: start, half progress, a 100 ms pause, then finish. So
		// the latency in slot 7 must be at least 100 ms.
		shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.google.co.in/maps/place/x", null);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
		Thread.sleep(100);
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.google.co.in/maps/place/x");
		// mCurrTestIndex goes back to -1 once the script has ended.
		waitFor("run end", () -> ScriptRunnerService.mCurrTestIndex == -1, 10000);
		assertEquals(null, output(0, 5)); // no timeout
		assertTrue(Long.parseLong(output(0, 7)) >= 100);
		assertEquals("NAVIGATION", output(0, 11));
		assertTrue(read(new File(sessionDir(), "testReport.csv")).contains(",3,3,100,"));
	}

	@Test
	public void youTubeReportsThePlayersEvents() throws Exception {
		writeScript("Types.txt", cmd(TestType.YOUTUBE, "VideoId", "abc123", null, "Width", "320", null,
				"Height", "240", null, "Timeout", "20", "sec"));
		TestActivity activity = openTestScreen("Types.txt").get();
		activity.findViewById(R.id.btnStart).performClick();
		WebView page = webViewOfTest(activity, 0);
		// The player is a bundled asset page, and the video id and size are passed in its query
		// string.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/youtube.htm?videoid=abc123&width=320"));
		// The handler is the object the fragment exposes to the page as "MyHandler". Event times
		// are offsets from t, so the expected outputs depend only on the gaps between the events,
		// not on the clock.
		YouTubeFragment.JavaScriptHandler handler = (YouTubeFragment.JavaScriptHandler) shadowOf(page).getJavascriptInterface("MyHandler");
		long t = System.currentTimeMillis();
		handler.sendEvent("ReadyToPlay", t, "");
		handler.setDuration(2);
		handler.sendEvent("BufferStart", t + 100, "1");
		handler.sendEvent("Buffering", t + 500, "100");
		handler.sendEvent("BufferingEnd", t + 900, "900");
		handler.sendEvent("VideoEnd", t + 2600, "2600,320x240");
		waitFor("run end", () -> ScriptRunnerService.mCurrTestIndex == -1, 10000);
		assertEquals("600", output(0, 7));
		assertEquals("100", output(0, 8));
		assertEquals("320x240", output(0, 12));
	}

	@Test
	public void emailIsSentWithItsAttachmentAndItsErrorsAreReported() throws Exception {
		// Port 0 lets GreenMail take a free port when it starts, so the port is read back
		// afterwards and passed to the script.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			mail.setUser("tester@standin.example", "secret");
			String port = String.valueOf(mail.getSmtp().getPort());
			// Five sends in one script. The first is valid and carries a 10 KB attachment. The
			// second has a wrong password, and the third has a From without a domain and no
			// password. The fourth has the port "none", and the fifth has no attachment size. Only
			// the first may arrive.
			run(cmd(TestType.EMAIL_SEND, "From", "tester@standin.example", null, "From password", "secret", null,
					"To", "friend@standin.example", null, "Subject", "Hello", null, "Body", "Test body", null,
					"Send host", "127.0.0.1", null, "Send port", port, null, "Send protocol", "smtp", null,
					"Attachment size", "10", "KB", "Transfer timeout", "20", "sec"),
					cmd(TestType.EMAIL_SEND, "From", "tester@standin.example", null, "From password", "wrong", null,
							"To", "friend@standin.example", null, "Subject", "Again", null, "Body", "x", null,
							"Send host", "127.0.0.1", null, "Send port", port, null, "Send protocol", "smtp", null,
							"Attachment size", "1", "KB", "Transfer timeout", "20", "sec"),
					cmd(TestType.EMAIL_SEND, "From", "tester", null, "To", "friend@standin.example", null,
							"Send host", "127.0.0.1", null, "Send port", port, null, "Send protocol", "smtp", null,
							"Attachment size", "1", "KB", "Transfer timeout", "20", "sec"),
					cmd(TestType.EMAIL_SEND, "From", "tester@standin.example", null, "Send port", "none", null,
							"Attachment size", "1", "KB", "Transfer timeout", "20", "sec"),
					// No attachment name: the attachment path is the folder itself, which can't be written.
					cmd(TestType.EMAIL_SEND, "From", "tester@standin.example", null, "Send port", port, null,
							"Transfer timeout", "20", "sec"));
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("Hello", received[0].getSubject());
			MimeMultipart parts = (MimeMultipart) received[0].getContent();
			assertEquals("Test body", GreenMailUtil.getBody(parts.getBodyPart(0)));
			assertEquals("10KB.txt", parts.getBodyPart(1).getFileName());
			// The attachment holds 10 * 1024 = 10240 bytes, matching the 10 KB asked for.
			assertEquals(10 * 1024, com.jalvolio.NPT.common.Utils.getBytes(parts.getBodyPart(1).getInputStream()).length);
			assertTrue(Integer.parseInt(output(0, 7)) >= 0);
			assertTrue(output(1, 5), output(1, 5).contains("AuthenticationFailedException"));
			assertTrue(output(2, 5) != null && output(3, 5).contains("NumberFormatException"));
			assertEquals(null, output(3, 7)); // a failed send has no latency
			assertTrue(output(4, 5), output(4, 5).contains("Unable to auto create attachment file"));
			// Every log line is checked so the password never appears in the output.
			for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
				assertTrue(item.msg, !item.msg.contains("secret")); // the password stays out of the log
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			mail.stop();
		}
	}

	@Test
	public void facebookTestsSignInFirstThenPostAndRead() throws Exception {
		// One friend is added so the friends test has something to read. Login comes first, so the
		// later tests run in an open session.
		server.facebookFriends.add("Friend One");
		writeScript("Types.txt", cmd(TestType.FACEBOOK_LOGIN, "Timeout", "10000", "ms"),
				cmd(TestType.FACEBOOK_STATUS, "Message", "hello from the test", null, "Timeout", "10000", "ms"),
				cmd(TestType.FACEBOOK_PHOTO, "Image Path", "img", null, "Timeout", "10000", "ms"),
				cmd(TestType.FACEBOOK_FEEDS, "Timeout", "10000", "ms"),
				cmd(TestType.FACEBOOK_FRIENDS, "Timeout", "10000", "ms"));
		final TestActivity activity = openTestScreen("Types.txt").get();
		activity.findViewById(R.id.btnStart).performClick();
		// Unlike runToEnd, the wait asks only for the Restart label and the idle state, not for a
		// shown score, and it allows 60 seconds.
		waitFor("run end", () -> activity.getString(R.string.restart_test).equals(
				((android.widget.Button) activity.findViewById(R.id.btnStart)).getText().toString())
				&& ScriptRunnerService.mScriptState == com.jalvolio.NPT.common.TestConstant.TestState.IDLE, 60000);
		assertTrue(server.facebookPosts.toString(), server.facebookPosts.get(server.facebookPosts.size() - 1).endsWith(" : hello from the test"));
		for (int i = 0; i < 5; i++) {
			assertEquals("test " + i + " " + output(i, 5), null, output(i, 5));
		}
	}

	@Test
	public void facebookTestsWithoutTheirPermissionFailAndScoreNothing() throws Exception {
		// The session is opened with only public_profile, so the status, photo and friends tests
		// lack the permissions they need.
		android.app.Activity activity = org.robolectric.Robolectric.setupActivity(com.jalvolio.NPT.ui.LoginActivity.class);
		com.facebook.Session.openActiveSession(activity, true, java.util.Arrays.asList("public_profile"),
				new com.facebook.Session.StatusCallback() {
					public void call(com.facebook.Session session, com.facebook.SessionState state, Exception e) {
					}
				});
		int posts = server.facebookPosts.size();
		// With a 1000 ms timeout, the status test reports the timeout text, puts "2000" in slot 7,
		// adds no post and scores 0.
		TestCommand status = started(new com.jalvolio.NPT.tests.FacebookStatusTest(activity,
				command(cmd(TestType.FACEBOOK_STATUS, "Message", "not allowed", null, "Timeout", "1000", "ms")), 0));
		assertEquals(activity.getString(R.string.test_timeout), status.mOutputParams.get(5).getValue());
		assertEquals("2000", status.mOutputParams.get(7).getValue());
		assertEquals(posts, server.facebookPosts.size());
		assertEquals(0, status.getScore());

		TestCommand friends = started(new com.jalvolio.NPT.tests.FacebookFriendsTest(activity, command(cmd(TestType.FACEBOOK_FRIENDS)), 0));
		assertEquals("facebook friend permission not present", friends.mOutputParams.get(5).getValue());
		assertEquals(0, friends.getScore());

		// No Timeout given: the photo test must still end, with its cause.
		final TestCommand photo = new com.jalvolio.NPT.tests.FacebookPhotoPostTest(activity, command(cmd(TestType.FACEBOOK_PHOTO)), 0);
		// The photo test runs on its own thread, since it has no timeout and could block. If it is
		// still alive after 5 seconds, stop() ends it before the assertion fails.
		Thread post = new Thread(() -> started(photo));
		post.start();
		post.join(5000);
		boolean ended = !post.isAlive();
		if (!ended) {
			photo.stop();
		}
		assertTrue("the photo test ends", ended);
		assertEquals("facebook publish permission not present", photo.mOutputParams.get(5).getValue());
		assertEquals(0, photo.getScore());
	}

	/**
	 * Parses the same JSON that cmd() builds into a Command through Gson.
	 */
	private static com.jalvolio.NPT.model.Command command(String json) {
		return new com.google.gson.Gson().fromJson(json, com.jalvolio.NPT.model.Command.class);
	}

	/**
	 * A listener that does nothing is registered before start. The callers read the outputs as
	 * soon as start() returns.
	 */
	private static TestCommand started(TestCommand test) {
		test.register(result -> { });
		test.start();
		return test;
	}

	@Test
	public void twitterTimeoutScoresNothingAndKeepsItsResult() throws Exception {
		server.twitterDelayMs = 2500; // answers come after the 1 ms timeout
		try {
			for (TestCommand test : new TestCommand[] {
					new com.jalvolio.NPT.tests.TwitterHomeTimeline(app, command(cmd(TestType.TWITTER_LOAD_HOME_TIMELINE, "Timeout", "1", "ms")), 0),
					new com.jalvolio.NPT.tests.TwitterSearchTest(app, command(cmd(TestType.TWITTER_SEARCH_TWEET, "Timeout", "1", "ms")), 0) }) {
				started(test);
				assertEquals(app.getString(R.string.test_timeout), test.mOutputParams.get(5).getValue());
				Thread.sleep(2500); // the late answer arrives
				assertEquals("1001", test.mOutputParams.get(7).getValue());
				assertEquals(0, test.getScore());
			}
		} finally {
			// The server is shared across tests, so its delay is reset even if an assertion fails.
			server.twitterDelayMs = 0;
		}
	}

	@Test
	public void twitterTestsRunAgainstTheStandIn() throws Exception {
		run(cmd(TestType.TWITTER_LOGIN, "Timeout", "10000", "ms"),
				cmd(TestType.TWITTER_POST_TXT, "Timeout", "10000", "ms"),
				cmd(TestType.TWITTER_POST_PIC, "Timeout", "10000", "ms"),
				cmd(TestType.TWITTER_LOAD_HOME_TIMELINE, "Timeout", "10000", "ms"),
				cmd(TestType.TWITTER_LOAD_USER_TIMELINE, "Timeout", "10000", "ms"),
				cmd(TestType.TWITTER_SEARCH_TWEET, "Timeout", "10000", "ms"));
		for (int i = 0; i < 6; i++) {
			assertEquals("test " + i + " " + output(i, 5), null, output(i, 5));
		}
		assertTrue(server.tweets.size() >= 2);
	}

	@Test
	public void dropboxUploadsAndDownloadsAndRefusesAWrongToken() throws Exception {
		String api = server.baseUrl() + "/dropbox";
		run(cmd(TestType.DROPBOX_FILE_UPLOAD, "URL", api, null, "Target path", "/tests/img.jpg", null, "Password", StandInServer.DROPBOX_TOKEN, null),
				cmd(TestType.DROPBOX_FILE_DOWNLOAD, "URL", api, null, "Source path", "/tests/img.jpg", null, "Password", StandInServer.DROPBOX_TOKEN, null),
				cmd(TestType.DROPBOX_FILE_DOWNLOAD, "URL", api, null, "Source path", "/tests/img.jpg", null, "Password", "wrong", null));
		assertEquals(null, output(0, 5));
		assertEquals(null, output(1, 5));
		assertTrue(output(1, 7), Float.parseFloat(output(1, 7)) > 0);
		byte[] image = server.dropboxFiles.get("/tests/img.jpg");
		assertEquals(image.length, new File(com.jalvolio.NPT.common.NPTApplication.STORAGE_DIR, "NPT/TestFiles/img.jpg").length());
		// The wrong token's error text begins with the HTTP status 401.
		assertTrue(output(2, 5), output(2, 5).startsWith("401"));
	}
}
