package com.jalvolio.NPT.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import android.net.TrafficStats;
import android.os.IBinder;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.controller.Controller_AppLog;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each minute saves the received and sent bytes of the apps in NPTApplication.appInfo into
 * app_usage_history.
 */
public class ThroughputService extends Service {
	private static final long PERIOD_MS = 60 * 1000;
	private Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();
		NPTApplication.isDataServiceRunning = true;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				saveAppUsage();
			}
		}, 0, PERIOD_MS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	private void saveAppUsage() {
		Controller_AppLog db = new Controller_AppLog(this);
		try {
			db.open();
			long now = System.currentTimeMillis();
			for (ApplicationInfo app : NPTApplication.appInfo) {
				long rx = TrafficStats.getUidRxBytes(app.uid);
				long tx = TrafficStats.getUidTxBytes(app.uid);
				db.saveLog(Utils.getSQLDateFromTimestamp(now), now, app.packageName,
						String.valueOf(getPackageManager().getApplicationLabel(app)), String.valueOf(Math.max(rx, 0)),
						String.valueOf(Math.max(tx, 0)));
			}
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		NPTApplication.isDataServiceRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
