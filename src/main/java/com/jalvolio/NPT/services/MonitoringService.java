package com.jalvolio.NPT.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the radio in the background. While FILE_PATH and FILE_NAME are set it appends a row of
 * radio state each second to that file; on call state it starts CallMonitorService when a call goes
 * off-hook and stops it when the call goes idle.
 */
public class MonitoringService extends Service {
	public static String FILE_PATH = null;
	public static String FILE_NAME = null;

	private static final String HEADER = "timestamp,tech,subTech,operator,signal,cid,lac,callState\n";

	private TelephonyManager tm;
	private Timer timer;
	private volatile int mSignal;
	private volatile int mCid = -1;
	private volatile int mLac = -1;
	private volatile String mCallState = "Idle";

	private final PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			mSignal = signalStrength.getGsmSignalStrength() * 2 - 113;
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			if (location instanceof GsmCellLocation) {
				mCid = ((GsmCellLocation) location).getCid();
				mLac = ((GsmCellLocation) location).getLac();
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Intent callMonitor = new Intent(MonitoringService.this, CallMonitorService.class);
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				mCallState = "Offhook";
				startService(callMonitor);
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (!"Idle".equals(mCallState)) {
					stopService(callMonitor);
				}
				mCallState = "Idle";
			} else {
				mCallState = "Ringing";
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		NPTApplication.isRFServiceRunning = true;
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_CALL_STATE);
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				writeRow();
			}
		}, 0, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	private void writeRow() {
		String path = FILE_PATH;
		String name = FILE_NAME;
		if (path == null || name == null) {
			return;
		}
		File file = new File(path, name);
		try {
			boolean isNew = !file.exists();
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file, true);
			String row = System.currentTimeMillis() + "," + Utils.getTechStr(Utils.getTech(this)) + ","
					+ Utils.getSubTech(tm.getNetworkType()) + "," + tm.getNetworkOperatorName() + "," + mSignal + ","
					+ mCid + "," + mLac + "," + mCallState + "\n";
			out.write(((isNew ? HEADER : "") + row).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		NPTApplication.isRFServiceRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
