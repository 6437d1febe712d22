/*
 * Checks the helpers and stores that the other job tests rely on, with each test calling the code
 * directly under Robolectric and the app context from the base class. Utils is driven through unit
 * conversion, number and date parsing, JSON script loading and the SIM-change check, which
 * compares a saved subscriber id with the one the telephony shadow reports. Each of the two
 * database controllers is opened, written, read and closed within a single test. The values
 * asserted are the ones read back through the controllers' own query methods.
 */
package com.jalvolio.NPT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.TestType;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.controller.ControllerReports;
import com.jalvolio.NPT.controller.Controller_AppLog;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.M_Apps_History;
import com.jalvolio.NPT.model.Script;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

/**
 * The shared rules the jobs rest on: units, dates, script files, times, SIM change, the databases.
 */
public class CommonTest extends AppTestBase {

	@Test
	public void unitsConvertToBytesAndMilliseconds() {
		// 5 MB is 5 × 1024 × 1024 = 5,242,880 bytes, so sizes use binary multiples rather than
		// powers of ten.
		assertEquals(5 * 1024 * 1024, Utils.convertInBytes(5, TestConstant.Unit.Size.MB));
		// A fractional count is accepted: 1.5 KB × 1024 = 1536.
		assertEquals(1536, Utils.convertInBytes(1.5, TestConstant.Unit.Size.KB));
		// 1 GB is 1,073,741,824, compared as a long, because 2 GB would already pass the int
		// range.
		assertEquals(1024L * 1024 * 1024, Utils.convertInBytes(1, TestConstant.Unit.Size.GB));
		assertEquals(700, Utils.convertInBytes(700, TestConstant.Unit.Size.B));
		assertEquals(30000, Utils.convertInMs(30, TestConstant.Unit.Time.S));
		assertEquals(120000, Utils.convertInMs(2, TestConstant.Unit.Time.Min));
		assertEquals(3600000, Utils.convertInMs(1, TestConstant.Unit.Time.Hour));
		assertEquals(250, Utils.convertInMs(250, TestConstant.Unit.Time.MS));
		// 1.234 rounded to two decimals gives exactly the float 1.23, which is why the delta can
		// be zero.
		assertEquals(1.23f, Utils.getRoundOffValue(2, 1.234f), 0f);
		// Bad input gives 0 instead of an exception, a null double gives 0.0, and "yes" is not
		// read as true.
		assertEquals(0, Utils.parseInt("12a"));
		assertEquals(0.0, Utils.parseDouble(null), 0);
		assertFalse(Utils.parseBoolean("yes"));
	}

	@Test
	public void datesSplitAsTheirCallersExpect() {
		// Timestamp.valueOf reads the text in the JVM's default zone, so the formatters below must
		// use that same zone to give back 14:07.
		long t = java.sql.Timestamp.valueOf("2026-03-05 14:07:09").getTime();
		String[] user = Utils.getUserDateFromTimestamp(t).split(" ");
		// The user form is day-month-year with a 12-hour clock: 14:07 becomes 02:07 PM, and the
		// text splits on spaces into three parts.
		assertArrayEquals(new String[] { "05-03-2026", "02:07", "PM" }, user);
		assertEquals("2026-03-05 14:07", Utils.getSQLDateFromTimestampTillMinutes(t));
		assertEquals("2026-03-05 14:07:09", Utils.getSQLDateFromTimestamp(t));
		// isTimePassed takes seconds, not milliseconds: one second ago has passed, and a minute
		// ahead has not.
		assertTrue(Utils.isTimePassed(System.currentTimeMillis() / 1000 - 1));
		assertFalse(Utils.isTimePassed(System.currentTimeMillis() / 1000 + 60));
	}

	@Test
	public void aScriptFileReadsIntoItsCommands() throws Exception {
		File file = writeScript("Read.txt", cmd(TestType.WAIT, "Timeout", "300", "ms"),
				cmd(TestType.HTTP_DOWNLOAD, "Source path", "http://speed.example/10", null));
		// The file holds the JSON of a Script, and the reader returns Object, hence the cast.
		Script script = (Script) Utils.convertJSONFromFileAsObject(file.getPath(), Script.class);
		Command download = script.getCommands().get(1);
		// The command type is stored as the TestType ordinal, not as its name.
		assertEquals(TestType.HTTP_DOWNLOAD.ordinal(), download.getType());
		// A parameter prints as "name: value", and with a null unit no unit follows the value.
		assertEquals("Source path: http://speed.example/10", download.getInputParam().get(0).toString());
		assertEquals("ms", script.getCommands().get(0).getInputParam().get(0).getUnit());
		// A file that does not exist gives null rather than an exception.
		assertEquals(null, Utils.convertJSONFromFileAsObject(file.getPath() + ".missing", Script.class));
	}

	@Test
	public void simChangeNeedsASavedIdThatDiffers() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("404450000000001");
		// With no id saved yet, a present SIM is not counted as changed.
		assertFalse(Utils.isSIMChanged(app));
		Utils.saveString(app, "subscriber_id", "404450000000001");
		assertFalse(Utils.isSIMChanged(app));
		shadowOf(tm).setSubscriberId("404450000000002");
		// Only a saved id that differs from the current one reports a change.
		assertTrue(Utils.isSIMChanged(app));
	}

	@Test
	public void appLogKeepsOneRowADayUnlessTheCountDrops() throws Exception {
		Controller_AppLog db = new Controller_AppLog(app);
		db.open();
		long now = System.currentTimeMillis();
		db.saveLog("t", now - 2000, "com.app", "App", String.valueOf(5 * 1024 * 1024), "0");
		db.saveLog("t", now - 1000, "com.app", "App", String.valueOf(7 * 1024 * 1024), "0");
		// Two logs on the same day with rising totals keep the latest value, 7 MB, rather than
		// summing to 12 MB.
		assertEquals(7 * 1024 * 1024, db.getTotalBytesUsed("com.app"));
		db.saveLog("t", now, "com.app", "App", String.valueOf(3 * 1024 * 1024), String.valueOf(1024 * 1024));
		// When the count drops from 7 MB to 3 MB, the stored total restarts at the new value.
		assertEquals(3 * 1024 * 1024, db.getTotalBytesUsed("com.app"));
		// This read happens before the large writes below, so the summary reflects only the first
		// three logs.
		ArrayList<M_Apps_History> apps = db.getAllAppsSavedInDB(now - 5000, now + 1000);
		long big = 3L * 1024 * 1024 * 1024; // counts past 2 GB
		db.saveLog("t", now, "com.app", "App", String.valueOf(big), "0");
		db.saveLog("t", now, "com.app", "App", String.valueOf(big + 1024), "0");
		// 3 GB is 3,221,225,472, above the int maximum of 2,147,483,647, so the total must come
		// back as the exact long 3,221,226,496.
		assertEquals(big + 1024, db.getTotalBytesUsed("com.app"));
		db.close();
		assertEquals(1, apps.size());
		assertEquals(11.0f, apps.get(0).getData(), 0f); // 7 MB kept, then 3 + 1 MB
	}

	@Test
	public void reportsKeepTheirValuesByRowId() throws Exception {
		ControllerReports reports = new ControllerReports(app);
		reports.open();
		reports.saveReportID("R-9", "Slow data", 2);
		// The row id is read back from the list because the database assigns it.
		String id = reports.getProblemIDDateStatusValues().get(0).getId();
		String[] values = reports.getAllValues(id);
		String[] none = reports.getAllValues("999");
		reports.close();
		assertEquals(Utils.getDate(System.currentTimeMillis()), values[0]);
		assertEquals("Submitted", values[1]);
		// getAllValues returns seven fields: the date at 0, the status at 1, the third
		// saveReportID argument as text at 5 and the type at 6.
		assertEquals("2", values[5]);
		assertEquals("Slow data", values[6]);
		// An unknown id gives an array of seven nulls, not null and not an exception.
		assertArrayEquals(new String[7], none);
	}
}
