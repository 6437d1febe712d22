package com.jalvolio.NPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant.TestType;
import com.jalvolio.NPT.controller.Controller_AppLog;
import com.jalvolio.NPT.model.M_Apps_History;
import com.jalvolio.NPT.services.AlarmReceiverService;
import com.jalvolio.NPT.services.AppTestNetworkService;
import com.jalvolio.NPT.services.CallMonitorService;
import com.jalvolio.NPT.services.MonitoringService;
import com.jalvolio.NPT.tests.InstagramTest;
import com.jalvolio.NPT.tests.ViberTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Jobs 16 to 18: the call check, the passive data sync and the app share tests.
 */
public class BackgroundTest extends AppTestBase {

	@Test
	public void callCheckIsStartedAndStoppedByTheCallAndLogsItsCause() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceController<MonitoringService> monitoring = Robolectric.buildService(MonitoringService.class).create();
		// Creating MonitoringService is expected to set the app-wide isRFServiceRunning flag
		// before any call happens.
		assertTrue(NPTApplication.isRFServiceRunning);
		// Going off-hook is what makes the monitor start the call service; getNextStartedService
		// then returns that start request.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallMonitorService.class.getName(), started.getComponent().getClassName());

		// The service is built from the exact intent the monitor sent, so it gets whatever extras
		// that intent carries.
		ServiceController<CallMonitorService> call = Robolectric.buildService(CallMonitorService.class, started).create().startCommand(0, 1);
		// A real 5.5 s wait gives the call service time to gather samples before the call ends.
		Thread.sleep(5500);
		// Returning to idle should make the monitor stop the call service, which
		// getNextStoppedService records.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(CallMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		call.destroy();
		// The debug log file must hold the recorded network data; only this prefix is checked.
		String log = read(new File(NPTApplication.STORAGE_DIR, "NPT/appDebug.txt"));
		assertTrue(log, log.contains("networkData[4]= [Tech=4"));
		assertTrue(ShadowLog.getLogsForTag("DEBUG").stream() // LTE, every sample's quality at or below A7
				.anyMatch(item -> item.msg.startsWith("onDestroy: causeCode =10,")));
		// Destroying the monitor must clear the running flag again.
		monitoring.destroy();
		assertTrue(!NPTApplication.isRFServiceRunning);

		// A call on a 2G network at a weak -101 dBm all along: its level check gives cause 4.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_IDEN);
		shadowOf(tm).setAllCellInfo(null); // the serving level comes from the signal strength
		// This time the service is started directly, without the monitor's intent, with a new
		// start id.
		call = Robolectric.buildService(CallMonitorService.class).create().startCommand(0, 2);
		// Only the GSM part carries a level; the other technologies get default strengths.
		android.telephony.SignalStrength weak = new android.telephony.SignalStrength(new android.telephony.CellSignalStrengthCdma(),
				new android.telephony.CellSignalStrengthGsm(-101, 99, Integer.MAX_VALUE), new android.telephony.CellSignalStrengthWcdma(),
				new android.telephony.CellSignalStrengthTdscdma(), new android.telephony.CellSignalStrengthLte(),
				new android.telephony.CellSignalStrengthNr());
		shadowOf(tm).setSignalStrength(weak);
		Thread.sleep(5500);
		call.destroy();
		assertTrue(ShadowLog.getLogsForTag("DEBUG").stream().anyMatch(item -> item.msg.startsWith("onDestroy: causeCode =4,")));
	}

	/**
	 * Reads every history row up to one second from now and returns the speed of the first row
	 * with the given display name, or -1 when no row matches.
	 */
	private double speedOf(String appName) throws Exception {
		Controller_AppLog db = new Controller_AppLog(app);
		db.open();
		ArrayList<M_Apps_History> apps = db.getAllAppsSavedInDB(0, System.currentTimeMillis() + 1000);
		db.close();
		for (M_Apps_History history : apps) {
			if (history.getAppName().equals(appName)) {
				return Double.parseDouble(history.getSpeed());
			}
		}
		return -1;
	}

	@Test
	public void passiveSyncWritesTheSpeedsAndAlwaysBroadcasts() throws Exception {
		// A one-element array lets the anonymous receiver count into it.
		final int[] broadcasts = { 0 };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter("forceUpload"));
		Controller_AppLog db = new Controller_AppLog(app);
		db.open();
		long now = System.currentTimeMillis();
		// One usage row stamped now, which the sync should update with the server's speed.
		db.saveLog("2026-12-17 10:00:00", now, "com.whatsapp", "WhatsApp", "1000", "10");
		db.close();
		// The test expects 2.0 back from this value, so the sync is checked to scale 2048 down by
		// 1024.
		server.appSpeeds.put("com.whatsapp", "2048.00000");

		Robolectric.buildIntentService(AlarmReceiverService.class, new Intent()).handleIntent();
		// idle delivers the broadcast queued on the main looper before the count is checked.
		idle();
		assertEquals(1, broadcasts[0]);
		assertEquals(2.0, speedOf("WhatsApp"), 0.0001);

		server.appSpeeds.put("com.whatsapp", "4096.00000");
		// With no active network, the sync must still broadcast, but the stored speed has to stay
		// 2.0 even though the server now reports 4096.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildIntentService(AlarmReceiverService.class, new Intent()).handleIntent();
		idle();
		assertEquals(2, broadcasts[0]);
		assertEquals(2.0, speedOf("WhatsApp"), 0.0001);
	}

	@Test
	public void shareTestsOpenTheAppsChooserAndLogTheirRow() throws Exception {
		// The network service stays alive over both share tests and is destroyed at the end.
		ServiceController<AppTestNetworkService> network = Robolectric.buildService(AppTestNetworkService.class).create();
		android.app.Activity caller = Robolectric.setupActivity(com.jalvolio.NPT.ui.LoginActivity.class);
		new InstagramTest(TestType.INSTAGRAM_PHOTO, caller).startTest();
		// The started activity is a chooser; the share intent it wraps sits in EXTRA_INTENT and
		// names the target package.
		Intent chooser = shadowOf(caller).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.instagram.android", share.getPackage());
		// The share test must have written its image to NPT/TestFiles before sharing.
		assertTrue(new File(NPTApplication.STORAGE_DIR, "NPT/TestFiles/img_upload.jpg").length() > 0);
		InstagramTest.saveLogFile(System.currentTimeMillis(), app, TestType.INSTAGRAM_PHOTO);

		new ViberTest(TestType.VIBER_VIDEO, caller).startTest();
		share = shadowOf(caller).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.viber.voip", share.getPackage());
		ViberTest.saveLogFile(System.currentTimeMillis(), app, TestType.VIBER_VIDEO);

		// Every session folder is read, so the checks do not depend on which session each row went
		// to.
		File[] sessions = new File(NPTApplication.STORAGE_DIR, "NPT/Reports").listFiles();
		String rows = "";
		for (File session : sessions) {
			rows += read(new File(session, "appTestLog.csv"));
		}
		// The rows must open with the network service's current CSV prefix, and each test's row
		// must hold its type ordinal followed by 3 and 100.
		assertTrue(rows, rows.startsWith(AppTestNetworkService.mCSVRow + ","));
		assertTrue(rows, rows.contains("," + TestType.INSTAGRAM_PHOTO.ordinal() + ",3,100,"));
		assertTrue(rows, rows.contains("," + TestType.VIBER_VIDEO.ordinal() + ",3,100,"));
		network.destroy(); // GPS goes with the service
		assertTrue(shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void shareTestLogsAMissingFile() throws Exception {
		File testFiles = new File(NPTApplication.STORAGE_DIR, "NPT/TestFiles");
		testFiles.getParentFile().mkdirs();
		testFiles.createNewFile(); // a file where the folder should be: the asset can't be copied
		new ViberTest(TestType.VIBER_IMAGE, app).startTest();
		// With the asset missing, the test starts no activity at all.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		ViberTest.saveLogFile(System.currentTimeMillis(), app, TestType.VIBER_IMAGE);
		File[] sessions = new File(NPTApplication.STORAGE_DIR, "NPT/Reports").listFiles();
		String row = read(new File(sessions[0], "appTestLog.csv"));
		assertTrue(row, row.contains(",Test timed out,null,")); // never started: no file, and the time is past
	}
}
