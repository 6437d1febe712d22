/*
 * Runs as an intent service, with each intent handled on a worker thread. When the device is
 * online, it asks a remote HTTPS endpoint for per-package average speeds covering today from
 * midnight until now, and writes each returned speed into the app log database through
 * Controller_AppLog. The device ID and the time window go into the query string, and that same
 * string is also posted as the request body. Whether or not the device is online or the request
 * succeeds, every run ends by sending a local forceUpload broadcast.
 */
package com.jalvolio.NPT.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.controller.Controller_AppLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmReceiverService extends IntentService {
	
	private static final String TAG="AlarmReceiverService";

	public AlarmReceiverService() {
		super("AlarmReceiverService");
	}

	/**
	 * Returning null means clients cannot bind, so work arrives only through started intents.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG,"intent service called...");
		Utils.generateLogOnSD("appDebug.txt","@"+Utils.getSQLDateFromTimestamp(System.currentTimeMillis())+" :intent service called...");
		if (Utils.isInternetConnectionActive(this)) {
					
			// Clearing hour, minute and second moves the calendar back to 00:00:00 today while
			// keeping the date, so at 14:30 the window spans from that point to now.
			Calendar todayDate = Calendar.getInstance();
			todayDate.set(Calendar.HOUR_OF_DAY, 0);
			todayDate.set(Calendar.MINUTE, 0);
			todayDate.set(Calendar.SECOND, 0);

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();

			long timeFrom = todayDate.getTimeInMillis();
			long timeTo = System.currentTimeMillis();
				
		try {
			String strURL = "https://api.service.example/v1/passive_data.php?";
			String temp = "&uid=" + imei;
			temp += "&key=YOUR_API_KEY";
			temp += "&dtstart=" + timeFrom;
			temp += "&dtend=" + timeTo;
			strURL += temp;
			
			//open HTTPS connection using ca certificate
			HttpsURLConnection conn = (HttpsURLConnection) new URL(strURL)
					.openConnection();
			// The factory comes from Utils under the name ca.crt and replaces the connection's
			// default one, so it must be set before connect().
			SSLSocketFactory factory = Utils.getSocketFactory(AlarmReceiverService.this,"ca.crt");
			conn.setSSLSocketFactory(factory);
			
			//setting connection specific parameters
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.connect();
			
			// posts the request with some data
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			
			writer.write(strURL);
			writer.flush();
			writer.close();
			os.close();

			String response = Utils.readStream(conn.getInputStream());
			try {
				JSONArray jArray = new JSONArray(response);
				
				Controller_AppLog db=new Controller_AppLog(AlarmReceiverService.this);
				db.open();
				// Entry 0 is skipped, and each later non-empty entry is expected as
				// "package,speed". A line without a comma makes values[1] throw; the inner catch
				// absorbs this, so the remaining lines still load.
				for (int i = 1; i <jArray.length(); i++) {
					String line=jArray.getString(i);
					if (!line.equals("")) {
						try {
							
							//fetch package name and average speed
							String[] values =line.split(",");
							
							String packageName = values[0];
							String avgSpeed = values[1];
							db.updateSpeed(packageName, avgSpeed);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				db.close();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		// Sent even when offline or after a failed request, because it sits outside the
		// connectivity check and the try blocks.
		Intent intentUpload = new Intent("forceUpload");
		LocalBroadcastManager.getInstance(AlarmReceiverService.this).sendBroadcast(intentUpload);
	}
}
