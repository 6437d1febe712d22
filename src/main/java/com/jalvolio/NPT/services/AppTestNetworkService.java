/*
 * Background service that keeps one CSV line describing the device's position and radio state in
 * the public static field mCSVRow. GPS updates fill latitude, longitude, accuracy and speed. A
 * phone-state listener fills cell identity, signal metrics and call and data states, and a timer
 * rebuilds the line every three seconds. The listener callbacks change state only while the static
 * flag recordData is true, but the timer and location updates keep running regardless. onCreate
 * registers all three sources and onDestroy releases them, so the service is meant to be started
 * and stopped, not bound.
 */
package com.jalvolio.NPT.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AppTestNetworkService extends Service implements LocationListener {

	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
	private TelephonyManager telephonyManager;
	private float speed;
	private float acc;
	private double lng;
	private double lat;

	private static final String TAG = AppTestNetworkService.class
			.getSimpleName();
	ConnectivityManager mConnectivityManager;
	CellInfoProvider mCellInfoProvider;
	LocationManager mLocationManager;
	NetworkInfo mWifi;
	/**
	 * Holds only commas, so a reader gets empty fields until the first rebuild; after that it
	 * holds the latest row from recordNetworkData.
	 */
	public static String mCSVRow = ",,,,,,,,,,,,,,,,,,,,,,";
	/**
	 * Gates every phone-state callback: while false they leave the fields unchanged, so the row
	 * keeps zeros or the last captured values.
	 */
	public static boolean recordData = false;
	int mMcc = 0;
	int mMnc = 0;
	int mLac = 0;
	int mCid = 0;
	int mPsc = 0;
	int mSS = 0;
	int mEcNo = 0;
	private int mRssi = 0;
	String mOperator = "";
	int mRnc = 0;
	// Radio Technology 2G/3G/4G
	String mTech = "";
	// GSM/UMTS/CDMA1X/LTE
	String mSubTech = "";
	String mDataState = "";
	String mDataActivity = "";
	String mCallState = "";
	ArrayList<String> mNetworkInfoCSV = null;
	String mNetworkType = "";
	int mTestState = 0;

	int mRSRQ;
	float mSINR;
	long lastRx = 0;
	long lastTx = 0;

	// Registered clients
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private long NETWORK_UPDATE_TIME_IN_MS = 1000;
	private Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		setupPhoneStateListener();
		registerGPS();
		Log.d(TAG, "onCreate++");
		timer = new Timer();
		// The first run fires immediately and then every 3000 ms on the timer's own thread, which
		// is separate from the main thread that runs onCreate.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				recordNetworkData(true);
			}
		}, 0, 3000);

	}

	/** The timer, the location updates and the phone-state listener end with the service. */
	@Override
	public void onDestroy() {
		timer.cancel();
		mLocationManager.removeUpdates(this);
		telephonyManager.listen(mCellInfoProvider, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void registerGPS() {
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Requests GPS fixes with a 1000 ms minimum interval and a 10 m minimum distance.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				UPDATE_INTERVAL_IN_MILLISECONDS, 10, this);

		// Seeds the position from the passive provider's last fix so early rows are not all zero;
		// with no such fix, lat, lng, speed and acc stay 0 until onLocationChanged.
		Location loc = mLocationManager
				.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (loc != null) {
			lat = loc.getLatitude();
			lng = loc.getLongitude();
			speed = loc.getSpeed();
			acc = loc.getAccuracy();
		}
	}

	private void recordNetworkData(boolean fromTimer) {

		mWifi = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) {
			mNetworkType = "WiFi";
		} else {
			mNetworkType = "Cellular";
		}

		mOperator = telephonyManager.getSimOperatorName().toUpperCase(
				Locale.getDefault());
		// Check cell info up to the registered cell
		List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
		if (cellInfo != null) {
			// Walks the list up to and including the first registered cell, keeping the PCI of the
			// last LTE entry seen. For [LTE pci 5, LTE pci 12 registered, LTE pci 7], mPsc ends as
			// 12. With no LTE entry, mPsc keeps its previous value, such as the PSC from
			// onCellLocationChanged.
			for (int i = 0; i < cellInfo.size(); i++) {
					if (cellInfo.get(i) instanceof CellInfoLte) { // LTE
						CellInfoLte cellInfoLte = (CellInfoLte) cellInfo
								.get(i);
						CellIdentityLte cellIdentityLte = cellInfoLte
								.getCellIdentity();
						mPsc = cellIdentityLte.getPci();
					}

				if (cellInfo.get(i).isRegistered()) {
					break;
				}
			}
		}

		// Field order is position, accuracy, speed, timestamp, device ID, network type, tech,
		// sub-tech, operator, MCC, MNC, LAC, RNC, CID, PSC/PCI, RSSI, SS, RSRQ, SINR, then call,
		// data and activity states; anything parsing the row depends on this order.
		mCSVRow = lat + "," + lng + "," + acc + "," + speed + ","
				+ System.currentTimeMillis() + ","
				+ telephonyManager.getDeviceId() + "," + mNetworkType + ","
				+ mTech + "," + mSubTech + "," + mOperator + "," + mMcc + ","
				+ mMnc + "," + mLac + "," + mRnc + "," + mCid + "," + mPsc
				+ "," + mRssi + "," + mSS + "," + mRSRQ + "," + mSINR + ","
				+ mCallState + "," + mDataState + "," + mDataActivity;
	}

	private void setupPhoneStateListener() {
		// Reuses one listener instance so that onDestroy unregisters the same object passed to
		// listen.
		if (mCellInfoProvider == null) {
			mCellInfoProvider = new CellInfoProvider();
		}
		telephonyManager.listen(mCellInfoProvider,
				PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
						| PhoneStateListener.LISTEN_DATA_ACTIVITY
						| PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
						| PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class CellInfoProvider extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			Log.d(TAG, "onSignalStrengthsChanged");
			// The current network type, read again from telephonyManager, picks how mRssi, mSS,
			// mRSRQ and mSINR are filled before the row is rebuilt.
			if (recordData) {
				// Check RSRQ and SINR for LTE and 3G
				if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
						|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
						|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
						|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP
						|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA) {

					// Get SINR from the string form as there is no direct method to get the value.
					String ssignal = signalStrength.toString();
					String[] parts = ssignal.split(" ");

					// Needs at least six space-separated tokens before reading index 4; a shorter
					// string leaves mSINR at its previous value.
					if (parts.length > 5) {
						try {
							// Tenths of a dB: "125" gives 12.5.
							mSINR = Integer.parseInt(parts[4]) / 10f;
						} catch (NumberFormatException e) {
							mSINR = 0;
						}
					}

					mRssi = signalStrength.getGsmSignalStrength();
					// Converts the GSM ASU reading with 2 * ASU - 113, so ASU 20 gives -73.
					mRssi = -113 + 2 * mRssi;

					// Reset so that values from an earlier LTE reading do not carry into this row.
					mSS = 0;
					mRSRQ = 0;
				} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {

					String ssignal = signalStrength.toString();
					Log.d(TAG, "ssignal=" + ssignal);
					// Parse the string form to get info not available in the public methods
					String[] parts = ssignal.split(" ");
					if (parts.length > 8) {
						try {
							// Token 8 is mapped the same way as the GSM reading, so "25" gives 25
							// * 2 - 113 = -63.
							mSS = (Integer.parseInt(parts[8]) * 2) - 113;
						} catch (NumberFormatException e) {
							mSS = 0;
						}
					}

					// Token 9 is stored unconverted, and unlike the other tokens a parse failure
					// keeps the previous mRssi instead of resetting it.
					if (parts.length > 9) {
						try {
							mRssi = Integer.parseInt(parts[9]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					if (parts.length > 10) {
						try {
							mRSRQ = Integer.parseInt(parts[10]);
						} catch (NumberFormatException e) {
							mRSRQ = 0;
						}
					}

					if (parts.length > 11) {
						// Uses the same tenths scaling as the 3G branch, and any exception, not
						// only a parse error, resets mSINR to 0.
						try {
							mSINR = Integer.parseInt(parts[11]) / 10f;
						} catch (Exception e) {
							mSINR = 0;
						}
					}

				} else {

					mRssi = signalStrength.getGsmSignalStrength();
					mRssi = -113 + 2 * mRssi;

					mSS = 0;
					mRSRQ = 0;
				}
				recordNetworkData(false);
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			if (recordData && location instanceof GsmCellLocation) {
				Bundle bundle = new Bundle();
				// Only a GsmCellLocation is read; any other CellLocation subclass is ignored.
				mCid = ((GsmCellLocation) location).getCid();
				mLac = ((GsmCellLocation) location).getLac();
				mPsc = ((GsmCellLocation) location).getPsc();

				bundle.putString("key1", "CID: " + mCid);
				bundle.putString("key2", "PSC: " + (mPsc > 0 ? mPsc : "NA"));
				bundle.putString("key4", "LAC: " + mLac);

				// Keeps bits 16 to 31 of the cell ID, so CID 0x00A10001 gives RNC 0xA1, that is
				// 161; an unknown CID of -1 gives 65535.
				mRnc = ((((GsmCellLocation) location).getCid()) >> 16) & 0xffff;
				Log.d(TAG, "RNC=" + mRnc);
				Log.d(TAG,
						"operator="
								+ telephonyManager.getSimOperatorName()
								+ telephonyManager.getSimCountryIso());
				String networkOperator = telephonyManager.getNetworkOperator();
				// The operator string is split after its third character, so "310260" yields MCC
				// "310" and MNC "260"; an empty string sets both to 0.
				if (!TextUtils.isEmpty(networkOperator)) {
					mMcc = Utils.parseInt(networkOperator.substring(0, 3));
					mMnc = Utils.parseInt(networkOperator.substring(3));
				} else {
					mMcc = 0;
					mMnc = 0;
				}

				bundle.putString("key5", "MCC: " + mMcc);
				bundle.putString("key6", "MNC: " + mMnc);
				int tech = Utils.getTech(AppTestNetworkService.this);
				mTech = Utils.getTechStr(tech);
				mSubTech = Utils.getSubTech(telephonyManager.getNetworkType());

				bundle.putString("keyTech", mTech + ":" + mSubTech);
				recordNetworkData(false);
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			if (recordData) {
				// Unknown state codes fall through the switch and keep the previous label, and the
				// row is rebuilt either way.
				switch (state) {
				case TelephonyManager.DATA_DISCONNECTED:
					mDataState = "Disconnected";
					break;

				case TelephonyManager.DATA_CONNECTING:
					mDataState = "Connecting";
					break;

				case TelephonyManager.DATA_CONNECTED:
					mDataState = "Connected";
					break;

				case TelephonyManager.DATA_SUSPENDED:
					mDataState = "Suspended";
					break;
				}

				recordNetworkData(false);
				super.onDataConnectionStateChanged(state);
			}
		}

		@Override
		public void onDataActivity(int direction) {
			if (recordData) {
				switch (direction) {
				case TelephonyManager.DATA_ACTIVITY_NONE:
					mDataActivity = "None";
					break;

				case TelephonyManager.DATA_ACTIVITY_IN:
					mDataActivity = "In";
					break;

				case TelephonyManager.DATA_ACTIVITY_OUT:
					mDataActivity = "Out";
					break;

				case TelephonyManager.DATA_ACTIVITY_INOUT:
					mDataActivity = "InOut";
					break;

				case TelephonyManager.DATA_ACTIVITY_DORMANT:
					mDataActivity = "Dormant";
					break;

				}

				recordNetworkData(false);
				super.onDataActivity(direction);
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (recordData) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					mCallState = "Idle";
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					mCallState = "Ringing";
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					mCallState = "Offhook";
					break;
				}
				recordNetworkData(false);
				super.onCallStateChanged(state, incomingNumber);
			}
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "onLocationChanged Location :" + location.getLatitude()
				+ ", " + location.getLongitude() + " accu: "
				+ location.getAccuracy());
		// Only the fields change here; the new position reaches mCSVRow on the next timer tick or
		// phone-state callback.
		lat = location.getLatitude();
		lng = location.getLongitude();
		acc = location.getAccuracy();
		speed = location.getSpeed();

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

}
