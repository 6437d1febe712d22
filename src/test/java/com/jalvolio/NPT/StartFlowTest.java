/*
 * Drives the start-up screens (login, splash, the phone check with its code, the verify screen and
 * the boot receiver) through clicks and typed text. Each test reads the outcome from the latest
 * toast, the next started activity or service, and flags stored through Utils. Inbox stands in for
 * the phone's SMS store, and its static address decides which number the screens find there.
 * AppTestBase's setUpPhone runs before each test and resets the shared state.
 */
package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.RMABootCompletedReceiver;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.services.MonitoringService;
import com.jalvolio.NPT.services.ThroughputService;
import com.jalvolio.NPT.ui.ActivityOTP;
import com.jalvolio.NPT.ui.ActivityVerify;
import com.jalvolio.NPT.ui.DashboardActivity;
import com.jalvolio.NPT.ui.LoginActivity;
import com.jalvolio.NPT.ui.SplashActivity;
import com.jalvolio.experiencemeprotest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Jobs 1 to 5: log in, splash, the first-run phone check, the check for a caller, boot.
 */
public class StartFlowTest extends AppTestBase {

	/** The host's SMS inbox: its first row's address is the given one; no address, no rows. */
	public static class Inbox extends ContentProvider {
		/**
		 * Static, so it is shared by every provider instance. Each query reads it afresh, so
		 * changing it between two clicks changes what the next check finds.
		 */
		static String address;

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The columns are the ones the caller asks for. addRow needs exactly one value per
			// column, so a query must request four columns, and the address lands in the second.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (address != null) {
				// The timestamp is the current time, so the row always looks recent.
				cursor.addRow(new Object[] { 1, address, System.currentTimeMillis(), "code" });
			}
			return cursor;
		}

		/**
		 * Writes and type lookups do nothing and report that nothing changed.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Sets the text directly, with no key events, as if the user had typed it.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so a second call gives the
	 * following start, or null when nothing more was started.
	 */
	private static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * A wrong password gives a toast, empties the username field and starts nothing. The right
	 * pair then opens the splash screen.
	 */
	@Test
	public void loginOpensSplashOnlyWithTheRightCredentials() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.etUsername, "exp");
		type(login, R.id.etPassword, "wrong");
		login.findViewById(R.id.btlogin).performClick();
		assertEquals("Username/Password incorrect", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
		assertNull(nextStarted(login));

		type(login, R.id.etUsername, "exp");
		type(login, R.id.etPassword, "jalvolio");
		login.findViewById(R.id.btlogin).performClick();
		assertEquals(SplashActivity.class.getName(), nextStarted(login));
	}

	@Test
	public void splashInstallsTheShippedScriptsWithoutOverwriting() throws Exception {
		// A user's own SpeedTest.txt with a single WAIT command is written first. Afterwards it
		// must still be that file, keeping its Timeout and gaining no Source path, while the other
		// shipped scripts appear.
		File mine = writeScript("SpeedTest.txt", cmd(com.jalvolio.NPT.common.TestConstant.TestType.WAIT, "Timeout", "1", "ms"));
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		for (String name : new String[] { "CoverageTest.txt", "FullTest.txt", "defaultScript.txt" }) {
			assertTrue(name, new File(NPTApplication.STORAGE_DIR, "NPT/Scripts/" + name).exists());
		}
		assertTrue(read(mine).contains("\"Timeout\""));
		assertFalse(read(mine).contains("Source path"));
		// Once the scripts are installed, the splash screen moves on to the phone check and
		// finishes itself.
		assertEquals(ActivityOTP.class.getName(), nextStarted(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void phoneCheckSendsACodeAndContinuesWithIt() {
		// A five-digit number is refused and a ten-digit one is accepted. The sent code is then
		// read back from the otp_code preference and must have four digits.
		ActivityOTP otp = Robolectric.setupActivity(ActivityOTP.class);
		type(otp, R.id.edt_phone, "98765");
		otp.findViewById(R.id.btn_send_otp).performClick();
		assertEquals(otp.getString(R.string.please_check_phone), ShadowToast.getTextOfLatestToast());

		type(otp, R.id.edt_phone, "9876543210");
		otp.findViewById(R.id.btn_send_otp).performClick();
		assertEquals(otp.getString(R.string.sending_sms), ShadowToast.getTextOfLatestToast());
		int code = Utils.getInt(otp, "otp_code", 0);
		assertTrue(code >= 1000 && code <= 9999);

		// The inbox is registered under the "sms" authority before Continue is clicked, and it
		// holds the typed number with a country prefix, so only the code can fail this check.
		Robolectric.setupContentProvider(Inbox.class, "sms");
		Inbox.address = "+919876543210";
		// The wrong code is one more than the right one, wrapped so that it stays four digits. For
		// example, 4321 becomes 4322, and 9999 becomes 1000.
		type(otp, R.id.edt_otp, String.valueOf(code == 9999 ? 1000 : code + 1));
		otp.findViewById(R.id.btnContinue).performClick();
		assertEquals(otp.getString(R.string.otp_mismatch), ShadowToast.getTextOfLatestToast());

		type(otp, R.id.edt_otp, String.valueOf(code));
		otp.findViewById(R.id.btnContinue).performClick();
		// getNextStartedService also pops in start order, so the monitoring service must have been
		// started before the throughput service.
		assertEquals(DashboardActivity.class.getName(), nextStarted(otp));
		assertEquals(MonitoringService.class.getName(), shadowOf(otp).getNextStartedService().getComponent().getClassName());
		assertEquals(ThroughputService.class.getName(), shadowOf(otp).getNextStartedService().getComponent().getClassName());
		assertTrue(Utils.getBoolean(otp, "is_verified", false));
		assertTrue(Utils.getBoolean(otp, "PASSIVE_LOGGING", false));
	}

	@Test
	public void phoneCheckRefusesEmptyNumberShortCodeExpiredCodeAndOtherPhone() {
		ActivityOTP otp = Robolectric.setupActivity(ActivityOTP.class);
		type(otp, R.id.edt_otp, "1234");
		otp.findViewById(R.id.btnContinue).performClick();
		assertEquals(otp.getString(R.string.enter_number_first), ShadowToast.getTextOfLatestToast());

		type(otp, R.id.edt_phone, "9876543210");
		type(otp, R.id.edt_otp, "12");
		otp.findViewById(R.id.btnContinue).performClick();
		assertEquals(otp.getString(R.string.enter_4_otp), ShadowToast.getTextOfLatestToast());

		// otp_time is kept in seconds and acts as a deadline. One second in the past makes the
		// matching code expired. Set 900 seconds ahead later, the check goes on to the inbox.
		Utils.saveInt(otp, "otp_code", 1234);
		Utils.saveLongValue(otp, "otp_time", System.currentTimeMillis() / 1000 - 1);
		type(otp, R.id.edt_otp, "1234");
		otp.findViewById(R.id.btnContinue).performClick();
		assertEquals(otp.getString(R.string.otp_expired), ShadowToast.getTextOfLatestToast());

		Robolectric.setupContentProvider(Inbox.class, "sms");
		Inbox.address = "+911111111111";
		Utils.saveLongValue(otp, "otp_time", System.currentTimeMillis() / 1000 + 900);
		otp.findViewById(R.id.btnContinue).performClick();
		assertEquals(otp.getString(R.string.enter_phone_this_device), ShadowToast.getTextOfLatestToast());

		// With the inbox empty, the number is refused just as it is for another phone, and no
		// screen was started at any step.
		Inbox.address = null; // an empty inbox
		otp.findViewById(R.id.btnContinue).performClick();
		assertEquals(otp.getString(R.string.enter_phone_this_device), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(otp));
	}

	@Test
	public void skipLeadsOnThroughItsDialog() {
		ActivityOTP otp = Robolectric.setupActivity(ActivityOTP.class);
		otp.findViewById(R.id.btnSkip).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DashboardActivity.class.getName(), nextStarted(otp));
		assertFalse(Utils.getBoolean(otp, "is_first_time", true));
		assertFalse(Utils.getBoolean(otp, "is_verified", false));
	}

	@Test
	public void aChangedSimAsksForTheCheckAgain() {
		// The stored subscriber id differs from the phone's. The screen warns that the SIM has
		// changed, puts the flags back to first run and stays open.
		Utils.saveString(app, "subscriber_id", "404450000000001");
		Utils.saveBoolean(app, "is_first_time", false);
		Utils.saveBoolean(app, "is_verified", true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("404450000000002");
		ActivityOTP otp = Robolectric.setupActivity(ActivityOTP.class);
		assertEquals(otp.getString(R.string.sim_changed), ShadowToast.getTextOfLatestToast());
		assertTrue(Utils.getBoolean(otp, "is_first_time", false));
		assertFalse(Utils.getBoolean(otp, "is_verified", true));
		assertNull(nextStarted(otp));
	}

	@Test
	public void verifyReturnsOkToItsCaller() {
		// The verify screen checks the same way, but on success it returns RESULT_OK and finishes
		// instead of opening the dashboard. A miss leaves it open.
		ActivityVerify verify = Robolectric.setupActivity(ActivityVerify.class);
		type(verify, R.id.edt_phone, "9876543210");
		verify.findViewById(R.id.btn_send_otp).performClick();
		Robolectric.setupContentProvider(Inbox.class, "sms");
		Inbox.address = null; // the code's SMS is not in the inbox yet
		type(verify, R.id.edt_otp, String.valueOf(Utils.getInt(verify, "otp_code", 0)));
		verify.findViewById(R.id.btnContinue).performClick();
		assertEquals(verify.getString(R.string.enter_phone_this_device), ShadowToast.getTextOfLatestToast());
		assertFalse(verify.isFinishing());
		Inbox.address = "+919876543210";
		verify.findViewById(R.id.btnContinue).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertTrue(verify.isFinishing());
	}

	@Test
	public void bootOpensSplashOnlyWithPassiveLogging() {
		// The receiver starts the splash screen only once PASSIVE_LOGGING is stored as true. The
		// first broadcast, sent before that, must start nothing.
		new RMABootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedActivity());
		Utils.saveBoolean(app, "PASSIVE_LOGGING", true);
		new RMABootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
