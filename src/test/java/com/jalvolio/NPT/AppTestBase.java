package com.jalvolio.NPT;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Button;

import com.facebook.Session;
import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.services.NetworkService;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.NPT.ui.NavigationDrawerFragment;
import com.jalvolio.NPT.ui.TestActivity;
import com.jalvolio.experiencemeprotest.R;
import com.jalvolio.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared setup: the app's static state reset, a phone with an id and an LTE network, the loopback
 * stand-in server, and helpers that run a script through the test screen as a user does.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {
	protected Application app;
	protected StandInServer server;

	/** Loads the stand-in once for all sandboxes (a test of native graphics has its own), so it binds once. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("com.jalvolio.standin").build();
		}
	}

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Frames come only as the clock moves, so an endless animation can't keep idle() busy.
		ShadowChoreographer.setPaused(true);
		server = StandInServer.shared();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
				Manifest.permission.GET_ACCOUNTS);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setSimOperatorName("StandIn");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 0x12ABCD);
		shadowOf(tm).setCellLocation(cell);
		ScriptRunnerService.mScriptState = TestConstant.TestState.IDLE;
		ScriptRunnerService.mCurrTestIndex = -1;
		ScriptRunnerService.mTestList = null;
		NavigationDrawerFragment.mCurrentSelectedPosition = 0;
		NPTApplication.isUploadDialogShown = false;
		Session.setActiveSession(null);
		// The broadcast manager is a static singleton: screens of earlier tests must not hear this one's.
		java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	/** A script command as JSON: params are name, value, unit triples (unit may be null). */
	protected static String cmd(TestConstant.TestType type, String... params) {
		StringBuilder json = new StringBuilder("{\"type\":" + type.ordinal() + ",\"inputParam\":[");
		for (int i = 0; i < params.length; i += 3) {
			json.append(i > 0 ? "," : "").append("{\"name\":\"").append(params[i]).append("\",\"value\":\"")
					.append(params[i + 1]).append("\"").append(params[i + 2] == null ? "" : ",\"unit\":\"" + params[i + 2] + "\"")
					.append("}");
		}
		return json.append("]}").toString();
	}

	protected static File writeScript(String name, String... commands) throws Exception {
		File file = new File(NPTApplication.STORAGE_DIR, "NPT/Scripts/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("{\"commands\":[" + String.join(",", commands) + "]}").getBytes(StandardCharsets.UTF_8));
		out.close();
		return file;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs what is due on the main looper within the next 20 ms (an animation never ends idle()). */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Idles the main looper, as the host does, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The host's part of binding: the app's bind calls get the real services' binders. */
	protected void bindRealServices() {
		NetworkService network = Robolectric.buildService(NetworkService.class).create().get();
		ScriptRunnerService runner = Robolectric.buildService(ScriptRunnerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
				new ComponentName(app, NetworkService.class), network.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ScriptRunnerService.class),
				new ComponentName(app, ScriptRunnerService.class), runner.onBind(null));
	}

	/** Opens the test screen on the script and waits until the script is loaded. */
	protected ActivityController<TestActivity> openTestScreen(String scriptName) throws Exception {
		bindRealServices();
		Intent intent = new Intent(app, TestActivity.class).putExtra("ScriptName", scriptName);
		final ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
		waitFor("script loaded", new Callable<Boolean>() {
			public Boolean call() {
				return controller.get().mScriptListAdapter != null;
			}
		}, 5000);
		return controller;
	}

	/** Presses Start and waits until the run has ended (the button offers Restart, the score shows). */
	protected void runToEnd(final TestActivity activity, long timeoutMs) throws Exception {
		final Button start = (Button) activity.findViewById(R.id.btnStart);
		start.performClick();
		waitFor("run end", new Callable<Boolean>() {
			public Boolean call() {
				return start.getText().toString().equals(activity.getString(R.string.restart_test))
						&& ScriptRunnerService.mScriptState == TestConstant.TestState.IDLE
						&& activity.findViewById(R.id.txtScore).isShown();
			}
		}, timeoutMs);
	}

	protected static File sessionDir() {
		return new File(NPTApplication.STORAGE_DIR, "NPT/Reports/" + ScriptRunnerService.mSessionId);
	}
}
