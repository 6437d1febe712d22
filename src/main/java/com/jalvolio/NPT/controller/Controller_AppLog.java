/*
 * Keeps a per-app log of downloaded and uploaded bytes in the app_usage_history table and
 * summarizes it. On each call saveLog either adds a row or overwrites the app's newest row from
 * today, using isPackageAvailable and getLastDLBytes to decide. In these helpers "today" runs from
 * this day's midnight, built with Calendar, up to the current time. updateSpeed writes an average
 * speed onto today's rows for an app, and getAllAppsSavedInDB totals the rows in a time range into
 * one entry per app name, with megabytes and a speed. open() must be called first, since every
 * query uses the database it sets.
 */
package com.jalvolio.NPT.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvolio.NPT.common.DB_AppLogHelper;
import com.jalvolio.NPT.model.M_Apps_History;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Controller_AppLog {

	private DB_AppLogHelper dbHelper;

	private SQLiteDatabase database;

	private static final String TAG = "Controller_AppLog";

	public Controller_AppLog(Context c) {
		dbHelper = new DB_AppLogHelper(c);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		database.close();
	}

	private int getLastULBytes(String packageName) {
		int lastULBytes = 0;
		String QUERY = "SELECT ul_bytes FROM app_usage_history WHERE package_name = ? ORDER BY _id DESC LIMIT 1";
		Cursor cursor = database.rawQuery(QUERY, new String[] { String.valueOf(packageName) });
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int ulBytesColumn = cursor.getColumnIndex("ul_bytes");
			lastULBytes = cursor.getInt(ulBytesColumn);
		}
		return lastULBytes;
	}

	/**
	 * Returns {dl_bytes, _id} of the app's newest row from today, chosen by highest _id; with no
	 * such row both values stay 0. Because of LIMIT 1 the loop body runs at most once.
	 */
	private long[] getLastDLBytes(String packageName) {
		Calendar todayDate = Calendar.getInstance();
		todayDate.set(Calendar.HOUR_OF_DAY, 0); // set to 0 hours so get todays
												// midnight time
		todayDate.set(Calendar.MINUTE, 0);
		todayDate.set(Calendar.SECOND, 0);
		long todayTimeFromMidnight = todayDate.getTimeInMillis();

		long currentTime = System.currentTimeMillis();

		long[] lastDLBytesAndID = new long[2];

		String QUERY = "SELECT dl_bytes,_id,time_timestamp FROM app_usage_history WHERE package_name = ? AND (time_timestamp BETWEEN '"
				+ todayTimeFromMidnight + "' AND '" + currentTime + "') ORDER BY _id DESC LIMIT 1";
		Cursor cursor = database.rawQuery(QUERY, new String[] { String.valueOf(packageName) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long lastBytes = cursor.getLong(cursor.getColumnIndex("dl_bytes"));
			int id = cursor.getInt(cursor.getColumnIndex("_id"));

			lastDLBytesAndID[0] = lastBytes;
			lastDLBytesAndID[1] = id;

			cursor.moveToNext();
		}
		cursor.close();
		return lastDLBytesAndID;

	}

	private int getLastTime(String packageName) {
		int lastTime = 0;
		String QUERY = "SELECT time_timestamp FROM app_usage_history WHERE package_name = ? ORDER BY _id DESC LIMIT 1";
		Cursor cursor = database.rawQuery(QUERY, new String[] { String.valueOf(packageName) });
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int time = cursor.getColumnIndex("time_timestamp");
			lastTime = cursor.getInt(time);
		}
		return lastTime;

	}

	/**
	 * Byte counts arrive as strings and are stored as given; only dlBytes is parsed, for the
	 * comparison.
	 */
	public void saveLog(String sqldateTime, long timeStamp, String packageName, String appName, String dlBytes, String ulBytes) {

		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("time", sqldateTime);
		values.put("time_timestamp", timeStamp);
		values.put("app_name", appName);

		boolean packagePresent = isPackageAvailable(packageName);
		if (packagePresent) {
			long[] lastBytesAndID = getLastDLBytes(packageName);
			// dlBytes must parse as a long, or Long.valueOf throws NumberFormatException.
			long dataDiff = Long.valueOf(dlBytes) - lastBytesAndID[0];
			// Example: if today's newest row holds dl_bytes 5000, a call with "7000" gives a
			// difference of 2000 and overwrites that row, while "3000" gives -2000 and adds a new
			// row. A lower reading therefore starts a fresh row instead of replacing a larger one.
			if (dataDiff < 0) {
				values.put("dl_bytes", dlBytes);
				values.put("ul_bytes", ulBytes);
				database.insert("app_usage_history", null, values);

			} else {
				// On this path the prepared values holding the package and app name are not used;
				// the existing row keeps its own.
				overWriteRow((int) lastBytesAndID[1], sqldateTime, timeStamp, dlBytes, ulBytes);
			}

		} else {
			values.put("dl_bytes", dlBytes);
			values.put("ul_bytes", ulBytes);
			database.insert("app_usage_history", null, values);
		}

	}

	/**
	 * True when the app has at least one row with a timestamp from today's midnight to now.
	 */
	private boolean isPackageAvailable(String packageName) {

		Calendar todayDate = Calendar.getInstance();
		todayDate.set(Calendar.HOUR_OF_DAY, 0); // set to 0 hours so get todays
												// midnight time
		todayDate.set(Calendar.MINUTE, 0);
		todayDate.set(Calendar.SECOND, 0);
		long todayTimeFromMidnight = todayDate.getTimeInMillis();

		long currentTime = System.currentTimeMillis();

		String QUERY = "SELECT package_name FROM app_usage_history WHERE package_name = ? AND (time_timestamp BETWEEN '"
				+ todayTimeFromMidnight + "' AND '" + currentTime + "')";

		Cursor cursor = database.rawQuery(QUERY, new String[] { String.valueOf(packageName) });
		cursor.moveToFirst();
		boolean packagePresent = !cursor.isAfterLast();
		cursor.close();
		return packagePresent;
	}

	/**
	 * Changes only the row with this _id; app_speed and the names stay as they were.
	 */
	private void overWriteRow(int id, String sqldateTime, long timeStamp, String dlBytes, String ulBytes) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("time_timestamp", timeStamp);
		contentValues.put("time", sqldateTime);
		contentValues.put("ul_bytes", ulBytes);
		contentValues.put("dl_bytes", dlBytes);

		database.update("app_usage_history", contentValues, "_id=?", new String[] { String.valueOf(id) });

	}

	/**
	 * Returns the dl_bytes of the app's newest row from today, not a sum over rows, or 0 when
	 * there is none. Since saveLog overwrites that row while the reading grows, it holds the
	 * latest stored reading.
	 */
	public long getTotalBytesUsed(String packageName) {

		Calendar todayDate = Calendar.getInstance();
		todayDate.set(Calendar.HOUR_OF_DAY, 0); // set to 0 hours so get todays
												// midnight time
		todayDate.set(Calendar.MINUTE, 0);
		todayDate.set(Calendar.SECOND, 0);
		long todayTimeFromMidnight = todayDate.getTimeInMillis();

		long currentTime = System.currentTimeMillis();

		String QUERY = "SELECT dl_bytes FROM app_usage_history WHERE package_name = ? AND (time_timestamp BETWEEN '"
				+ todayTimeFromMidnight + "' AND '" + currentTime + "') ORDER BY _id DESC LIMIT 1";

		Cursor cursor = database.rawQuery(QUERY, new String[] { String.valueOf(packageName) });
		cursor.moveToFirst();

		long totalBytes = 0;
		if (!cursor.isAfterLast()) {
			totalBytes = cursor.getLong(cursor.getColumnIndex("dl_bytes"));
		}
		cursor.close();
		return totalBytes;

	}

	/**
	 * Matches rows whose timestamp lies between the two bounds, with both bounds included.
	 * DISTINCT drops rows that are identical in name, package, both byte counts and speed, so such
	 * duplicates count once. Totals are grouped by app name, so different packages that share a
	 * name are merged.
	 */
	public ArrayList<M_Apps_History> getAllAppsSavedInDB(long startTimestamp, long endTimestamp) {
		HashMap<String, Long> appDLData = new HashMap<String, Long>();
		HashMap<String, Long> appULData = new HashMap<String, Long>();
		HashMap<String, Double> appAvgSpeed = new HashMap<String, Double>();
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(3);
		ArrayList<M_Apps_History> apps = new ArrayList<M_Apps_History>();
		String QUERY = "SELECT DISTINCT app_name , package_name , ul_bytes,dl_bytes,app_speed FROM app_usage_history WHERE time_timestamp BETWEEN '"
				+ startTimestamp + "' AND '" + endTimestamp + "' ORDER BY dl_bytes DESC";

		Cursor cursor = database.rawQuery(QUERY, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			String appname = cursor.getString(cursor.getColumnIndex("app_name"));
			long newDLBytes = cursor.getLong(cursor.getColumnIndex("dl_bytes"));
			long newULBytes = cursor.getLong(cursor.getColumnIndex("ul_bytes"));
			double newSpeed = cursor.getDouble(cursor.getColumnIndex("app_speed"));
			if (appDLData.containsKey(appname)) {
				appDLData.put(appname, appDLData.get(appname) + newDLBytes);
				appULData.put(appname, appULData.get(appname) + newULBytes);
				// Speed is a running pairwise average, not a mean: speeds 100, 200 and 300 give
				// (100+200)/2 = 150, then (150+300)/2 = 225.
				appAvgSpeed.put(appname, (appAvgSpeed.get(appname)+newSpeed)/2.0);
			} else {

				appDLData.put(appname, newDLBytes);
				appAvgSpeed.put(appname, newSpeed);
				appULData.put(appname, newULBytes);
			}
			cursor.moveToNext();
		}
		cursor.close();
		// HashMap key order is unspecified, so the result does not keep the query's dl_bytes
		// ordering.
		for (String appName : appDLData.keySet()) {

			long totalDLBytes = appDLData.get(appName);
			long totalULBytes = appULData.get(appName);
			// The averaged speed is divided by 1024 and shown with at most three decimals; for
			// example, 2560 becomes "2.5".
			double totalSpeed = appAvgSpeed.get(appName) / 1024.0;
			String strSpeed = decimalFormat.format(totalSpeed);
			// Megabytes use integer division: 3,000,000 bytes down plus 1,000,000 up is 4,000,000
			// bytes, and 4,000,000 / 1,048,576 gives 3.
			apps.add(new M_Apps_History(appName, strSpeed, (totalDLBytes + totalULBytes) / (1024 * 1024)));

		}

		return apps;
	}

	/**
	 * Sets app_speed on all of the app's rows from today to the first ten characters of avgSpeed.
	 * Those characters go straight into the SQL text, so they must read as a numeric literal. A
	 * string shorter than ten characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public void updateSpeed(String packageName, String avgSpeed) {

		Calendar todayDate = Calendar.getInstance();
		todayDate.set(Calendar.HOUR_OF_DAY, 0); // set to 0 hours so get todays
												// midnight time
		todayDate.set(Calendar.MINUTE, 0);
		todayDate.set(Calendar.SECOND, 0);
		long todayTimeFromMidnight = todayDate.getTimeInMillis();

		long currentTime = System.currentTimeMillis();
		String QUERY = "UPDATE app_usage_history SET app_speed = " + avgSpeed.substring(0, 10)
				+ " WHERE package_name = ? AND (time_timestamp BETWEEN '" + todayTimeFromMidnight
				+ "' AND '" + currentTime + "')";

		// the update runs when the cursor is stepped
		Cursor cursor = database.rawQuery(QUERY, new String[] { String.valueOf(packageName) });
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			cursor.moveToNext();
		}
		cursor.close();

	}

	public void showAllData() {
		String QUERY = "SELECT * FROM app_usage_history";
		Cursor cursor = database.rawQuery(QUERY, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
			String appName = cursor.getString(cursor.getColumnIndex("app_name"));
			long newDLBytes = cursor.getLong(cursor.getColumnIndex("dl_bytes"));
			long newULBytes = cursor.getLong(cursor.getColumnIndex("ul_bytes"));
			long speed = cursor.getLong(cursor.getColumnIndex("app_speed"));
			cursor.moveToNext();
		}

	}

}
