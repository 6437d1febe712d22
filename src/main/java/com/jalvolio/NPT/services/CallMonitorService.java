package com.jalvolio.NPT.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.NetworkData;
import com.jalvolio.experiencemeprotest.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Service that starts to record call information when a call is made.
 * NetworkData are sampled every second and recorded in the NetworkData format.
 * onDestroy then checks the recorded data against the configured A and T variables and
 * computes a cause code for the call.
 *
 */
public class CallMonitorService extends Service {

	private final int notificationID = 3424;
	private final IBinder mBinder = new LocalBinder();
	
	private static final String TAG = "CallMonitorService";
	TelephonyManager tm;
	Timer timer = null;
	Queue<NetworkData> networkDataQueue = null;
	
	int lastTech = -1;
	int mCellID = -1;
	CellInfoProvider mCellInfoProvider;

	long mCallStartTime = -1;
	int MAX_TIME_IN_SEC = 4;
	boolean isRunning = false;
	/**
	 * 999 is outside every quality sanity range, so an unknown quality never counts toward a
	 * cause.
	 */
	int mQuality = 999;
	int mSS   = -1;  // signal strength
	int mRSRQ = -1;  // signal strength quality

	public static int A10 = 10;
	/**
	 * Variables to hold configuration values that will be used to judge call failure cause
	 */
	public static int A9 	= -14;
	public static int A8 	= -110;
	public static int A7 	= 3;
	public static int A1   = 5;
	public static int A2    = -95;
	public static int A3 = 12;
	public static int A4     = -18;
	public static int A5     = -110;
	public static int A6   = 5;

	// Limit variables to define number of samples that will be used
	public static int T1 =4;
	public static int T2   = 4;
	public static int T3    = 2;
	public static int T4    = 3;
	public static int T5    = 3;

	/** Local binder to bind the service that will collect data */
	public class LocalBinder extends Binder {
		/**
		 * This is package-private, so only callers in this package can reach the service instance
		 * through the binder.
		 */
		CallMonitorService getService() {
            return CallMonitorService.this;
        }

	}

	/**
	 * Marks the service as running.
	 */
	@Override
	public void onCreate() {

		Log.d("DEBUG", TAG + "- onCreate");
		if (!isRunning) {
			isRunning = true;

			super.onCreate();
		}
	}

	/**
	 * Where the service actually get started. The PhoneStateListener is initiated here and then
	 * the timer that collects data also gets started here.
	 * It also stores the start timestamp.
	 */
	@Override
	public void onStart(Intent intent, int startId) {

		Log.d("DEBUG", TAG + "- onStart, id=" + startId);

		startForeground();

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		setupPhoneStateListener();
		
		if (networkDataQueue == null)
			networkDataQueue = new LinkedList<NetworkData>();
		else
			networkDataQueue.clear();
		
		// A repeated onStart cancels the earlier timer so only one sampler runs. The queue is
		// cleared above so samples from an earlier start are not mixed in.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();

		// The start time is reset on every onStart, so the call duration is measured from the
		// latest start.
		mCallStartTime = System.currentTimeMillis();
		Utils.generateLogOnSD("appDebug.txt", Utils.getStringFromTimestamp(mCallStartTime) + ": Call start");

		// collecting data every 1 second
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				collectData();
			}
		}, 0, 1000); // run every 1000ms
	}

	/**
	 * This method is called to collect data about the call. It creates an instance of NetworkData
	 * and then populates data in it and adds the instance to a queue containing set of such data periodically
	 * collected. If the CellInfo list is null, the neighbouring cell info is used instead.
	 */
	private void collectData() {
		try {
			NetworkData networkData = new NetworkData();
			int tech = -1;
			List<CellInfo> cellInfo = tm.getAllCellInfo();

			if (cellInfo != null) {
				// tech is overwritten for each WCDMA, GSM or LTE entry, serving or neighbour, so
				// the last such entry in the list decides it. CDMA entries leave it unchanged.
				for (int i = 0; i < cellInfo.size(); i++) {
					if (cellInfo.get(i) instanceof CellInfoWcdma) {
						tech = 3;
						CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo.get(i);
						// The serving cell takes quality and strength from the listener fields,
						// not from the CellInfo. Only neighbours are read from the CellInfo.
						if (cellInfo.get(i).isRegistered()) {

							CellIdentityWcdma identity = cellInfoWcdma.getCellIdentity();
							int tmpCellID = -1;
							// Integer.MAX_VALUE is the platform's value for an unknown cid and is
							// stored as -1.
							if (identity.getCid() != Integer.MAX_VALUE) {
								tmpCellID = identity.getCid();
							}
							networkData.cellId = tmpCellID;
							networkData.quality = mQuality;
							networkData.signalStrength = mSS;
						} else {
							CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();

							// ASU is converted to dBm: asu 20 gives 20*2-113 = -73. The slot index
							// is the entry's position in the whole cell list.
							networkData.neighbourCellStrength[i] = cellSignalStrengthWcdma.getAsuLevel() * 2 - 113;
						}
					} else if (cellInfo.get(i) instanceof CellInfoGsm) {

						tech = 2;
						CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo.get(i);

						if (cellInfo.get(i).isRegistered()) {
							CellIdentityGsm identity = cellInfoGsm.getCellIdentity();

							int tmpCellID = -1;
							if (identity.getCid() != Integer.MAX_VALUE) {
								tmpCellID = identity.getCid();
							}
							networkData.cellId = tmpCellID;
							networkData.quality = mQuality;
							networkData.signalStrength = mSS;
						} else {
							CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
							networkData.neighbourCellStrength[i] = cellSignalStrengthGsm.getAsuLevel() * 2 - 113;
						}
					} else if (cellInfo.get(i) instanceof CellInfoCdma) {
						// CDMA cells are not evaluated
					} else if (cellInfo.get(i) instanceof CellInfoLte) {

						tech = 4;
						CellInfoLte cellInfoLte = (CellInfoLte) cellInfo.get(i);

						if (cellInfo.get(i).isRegistered()) {

							CellIdentityLte identity = cellInfoLte.getCellIdentity();

							networkData.cellId = identity.getCi() != Integer.MAX_VALUE ? identity.getCi() : -1;
							networkData.quality = mQuality;
							networkData.signalStrength = mSS;
							networkData.rsrq = mRSRQ;
						} else {
							CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
							networkData.neighbourCellStrength[i] = cellSignalStrengthLte.getAsuLevel() * 2 - 113;
						}
					}
				}
			}else{//if cellinfo is null
				// Without CellInfo, the cell id is the last value stored by onCellLocationChanged,
				// and -1 until that callback has set one.
				networkData.cellId = mCellID;
				networkData.quality = mQuality;
				networkData.signalStrength = mSS;

				List<NeighboringCellInfo> nci = tm.getNeighboringCellInfo();
				if(nci != null){
					for(int i=0; i< nci.size();i++){
						int strength ;
						if(		nci.get(i).getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
								||
								(
										nci.get(i).getNetworkType() >= TelephonyManager.NETWORK_TYPE_HSDPA
												&&
												nci.get(i).getNetworkType() <= TelephonyManager.NETWORK_TYPE_HSPA
								)
								||
								((nci.get(i).getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP))){
							// UMTS and HSPA neighbours use a plain offset: rssi 30 gives -86.
							// Other types use the ASU formula: rssi 15 gives -83.
							strength = nci.get(i).getRssi() - 116;
						}else{
							strength = nci.get(i).getRssi()*2 - 113;
						}
						networkData.neighbourCellStrength[i] = strength;
					}

				}
			}

			if (tech == -1)//get tech from telephonyManager
			{
				tech = Utils.getTech(this);
			}
			// A tech of 0 or below keeps the previous sample's technology. A sample with an
			// unknown tech then inherits lastTech.
			if (tech > 0) {
				lastTech = tech;
				networkData.tech = tech;
			}else
				networkData.tech = lastTech;

			Log.d(TAG, "networkDataQueue.size=" + networkDataQueue.size());

			// Samples that finish after onDestroy has set timer to null are dropped rather than
			// appended.
			if (timer != null)
				networkDataQueue.add(networkData);


		} catch (Exception e) {
			e.printStackTrace();					
		}

	}

	/**
	 * Method called when any activity calls an instance of this to bind. The reason is to access
	 * public methods of this class
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	/**
	 * Stops sampling, evaluates the collected data and releases the phone state listener
	 */
	@Override
	public void onDestroy() {

		Log.d("DEBUG", "onDestroy");
				
		// The timer is stopped and set to null before the evaluation. A sample still being
		// collected then sees timer == null and is not added to the list being analysed.
		timer.cancel();	
		timer = null;
		
		// This must run before the queue is cleared and set to null below, because it copies
		// networkDataQueue into its own list.
		int causeCode = isNeedToShowPop();
		int callCounter = Utils.getInt(this, "callCounter", 0);
				
		Log.d("DEBUG", "onDestroy: causeCode =" + causeCode + ", callCounter=" + callCounter);
		removePhoneStateListener();

		// These are reset so the next call does not start from this call's strength or technology.
		mSS = -1;
		lastTech = -1;

		networkDataQueue.clear();
		networkDataQueue = null;

		// Passing true also removes the notification posted in startForeground.
		stopForeground(true);
		
		super.onDestroy();
		isRunning = false;
	}

	private void startForeground()
	{
		// The service runs in the foreground with this notification for as long as the call is
		// monitored.
		Notification note = new Notification.Builder(this).setContentTitle("Call quality monitoring service running").setSmallIcon(R.drawable.ic_stat_mango_copy).setWhen(System.currentTimeMillis()).build();
		startForeground(notificationID, note);
	}

	/**
	 * Checks if a particular set of data fails the QoS, and if yes, based on that triggers
	 * a pop-up, based on configuration
	 * @return the cause code of the analysis
	 */
	private int isNeedToShowPop() {
		ArrayList<NetworkData> list = new ArrayList<NetworkData>(
				networkDataQueue);

		// Log the data collected in the last call
		int k = 0;
		for (NetworkData networkData : list) {
			Log.d(TAG, "networkData= networkData[" + k + "]= " + networkData);
			Utils.generateLogOnSD("appDebug.txt", "networkData[" + k + "]= " + networkData);
			k++;
		}
		
		//get call duration and if duration is not more than MAX_TIME_IN_SEC then return 0
		long endTime = System.currentTimeMillis();
		Utils.generateLogOnSD("appDebug.txt", "Checking call data ended at " + Utils.getStringFromTimestamp(endTime));
		// Decide from the call duration if it satisfies the validation threshold
		long callDuration = endTime - mCallStartTime;		
		Log.d(TAG, "mCallStartTime= " + mCallStartTime + "; endTime=" + endTime);
		Log.d(TAG, "callDuration= " + callDuration);
		Utils.generateLogOnSD("appDebug.txt", "callDuration= " + callDuration + "ms");
		
		// Only calls longer than MAX_TIME_IN_SEC seconds are analysed. With 4, a 4000 ms call
		// returns 0 and a 4001 ms call is checked.
		if(callDuration > (MAX_TIME_IN_SEC * 1000))
		{
			// Check for technology change
			Utils.generateLogOnSD("appDebug.txt", "Tech change check >>>");
			// Judge if the call has a tech change and if the network was LTE
			int prvTech = -1;
			boolean wasLTENetwork = false;
			// One LTE sample anywhere in the call is enough. It blocks the tech-change result and
			// selects the LTE checks, whatever the final tech is.
			for (NetworkData nwData : list) {
				if (nwData.tech == 4)
				{
					wasLTENetwork = true;
					break;
				}
			}
		
			// Only consecutive positive techs are compared, so unknown samples are skipped: 2, -1,
			// 3 counts as a change from 2 to 3. prvTech ends as the last positive tech.
			for (NetworkData networkData : list) {
				if (prvTech > 0 && networkData.tech > 0) {
					if (networkData.tech != prvTech)
					{
						Log.d(TAG, "Tech change  " + prvTech + " --> " + networkData.tech);
						Utils.generateLogOnSD("appDebug.txt", "Tech change  " + prvTech + " --> " + networkData.tech + ",return Code = 1");
						// A tech change only counts when the call was never on LTE
						if (!wasLTENetwork)
						{
							return 1;
						}
					}

				}

				if (networkData.tech > 0) {
					prvTech = networkData.tech;
				}
			}

			// Check for Unknown technology. If the entire session has unknown or invalid technology value,
			// nothing can be concluded.
			Utils.generateLogOnSD("appDebug.txt", "Tech unknown check >>>");
			// When no sample has a positive tech, the result is 0, the same as for a short call.
			if (prvTech <= 0)
			{
				Log.d(TAG, "Tech Unknown");
				Utils.generateLogOnSD("appDebug.txt", "Tech Unknown,return Code = 2");
				return 0;
			}

			/*
			 * Fetch configuration from persistent storage, else load the default values
			 */
			A1   	= Utils.getStringAsInt(this, "A1", A1);
			A2    	= Utils.getStringAsInt(this, "A2", A2);
			A3= Utils.getStringAsInt(this, "A3", A3);
			A4     	= Utils.getStringAsInt(this, "A4", A4);
			A5     	= Utils.getStringAsInt(this, "A5", A5);
			A6   	= Utils.getStringAsInt(this, "A6", A6);
			A7     	= Utils.getStringAsInt(this, "A7", A7);
			A8     	= Utils.getStringAsInt(this, "A8", A8);
			A9 	  	= Utils.getStringAsInt(this, "A9", A9);

			T1	= Utils.getStringAsInt(this, "T1", T1);
			T2  	= Utils.getStringAsInt(this, "T2", T2);
			T3   	= Utils.getStringAsInt(this, "T3", T3);
			T4   	= Utils.getStringAsInt(this, "T4", T4);
			T5   	= Utils.getStringAsInt(this, "T5", T5);

			String configValues = "A1=" + A1 + ", " +
								  "A2=" + A2 + ", " +
								  "A3=" + A3 + ", " +
								  "A4=" + A4 + ", " +
								  "A5=" + A5 + ", " +
								  "A6=" + A6 + ", " +
								  "A7=" + A7 + ", " +
								  "A8=" + A8 + ", " +
								  "A9=" + A9 + ", " +
								  "T1=" + T1 + ", " +
								  "T2=" + T2 + ", " +
								  "T3=" + T3 + ", " +
								  "T4=" + T4 + ", " +
								  "T5=" + T5;
			Log.d(TAG, "Config: "+ configValues);

			// Logic for LTE
			if (wasLTENetwork)
			{
				Log.i(TAG, "LTE Network");

				boolean isSINRCheckPassed = true;
				boolean isRSRPCheckPassed = true;
				boolean isRSRQCheckPassed = true;

				/*
				 * SINR Check. Check the last T1 samples if the SINR is not above the threshold A7.
				 */
				int c1 = 0;
				// Each check walks back from the newest sample over at most T1 samples. A cause is
				// reported only if every inspected sample is inside the sanity range and not above
				// the threshold. With fewer samples than the limit, all available samples are
				// used. Example: T1=4, A7=3 and last qualities 1, 2, 3, 0 give 10. A 4 stops the
				// check.
				for (int i = list.size() - 1; i >= 0; i--)
				{
					NetworkData nwData = list.get(i);

					// Sanity check
					if (-20 <= nwData.quality && nwData.quality <= 30)
					{
						// An out-of-range value, such as the 999 default, ends the check just as a
						// value above the threshold does.
						if (nwData.quality > A7)
						{
							isSINRCheckPassed = false;
							break;
						}
					}
					else
					{
						isSINRCheckPassed = false;
						break;
					}

					// Increment the check counter
					c1++;

					// Break from this loop if we have collected samples
					if (c1 >= T1)
						break;
				}

				// All checked samples matched
				if (isSINRCheckPassed)
				{
					Log.i(TAG, "isSINRCheckPassed");
					return 10;
				}

				/*
				 * SS Check. Here RSRP Check.
				 */
				c1 = 0;
				// Same rule for RSRP: the last T2 samples must lie within -140..-44 and be at or
				// below A8.
				for (int i = list.size() - 1; i >= 0; i--)
				{
					NetworkData nwData = list.get(i);

					// Sanity check
					if (-140 <= nwData.signalStrength && nwData.signalStrength <= -44)
					{
						if (nwData.signalStrength > A8)
						{
							isRSRPCheckPassed = false;
							break;
						}
					}

					else
					{
						isRSRPCheckPassed = false;
						break;
					}

					// Increment the check counter
					c1++;

					// Break from this loop if we have collected samples
					if (c1 >= T2)
						break;
				}

				// All checked samples matched
				if (isRSRPCheckPassed)
				{
					Log.i(TAG, "isRSRPCheckPassed");
					return 11; // RSRP
				}

				/*
				 * RSRQ Check.
				 */
				c1=0;
				// Same rule for RSRQ: the last T3 samples must lie within -20..-2 and be at or
				// below A9. The non-LTE listener branches store 0, which is outside this range.
				for (int i = list.size() - 1; i >= 0; i--)
				{
					NetworkData nwData = list.get(i);

					// Sanity check
					if (-20 <= nwData.rsrq && nwData.rsrq <= -2)
					{
						if (nwData.rsrq > A9)
						{
							isRSRQCheckPassed = false;
							break;
						}
					}

					else
					{
						isRSRQCheckPassed = false;
						break;
					}

					// Increment the check counter
					c1++;

					// Break from this loop if we have collected samples
					if (c1 >= T3)
						break;
				}

				// All checked samples matched
				if (isRSRQCheckPassed)
				{
					Log.i(TAG, "isRSRQCheckPassed");
					return 12; // RSRQ
				}

				// End of LTE Logic
			}
			
			// Logic for GSM Network
			else if (prvTech == 2) {
				Log.d(TAG, "Tech GSM_NETWORK");

				Utils.generateLogOnSD("appDebug.txt", "Tech GSM_NETWORK, RxQual Check >>>");
				boolean isRxQualCheckPassed = true;
				boolean isRxLevCheckPassed  = true;
				boolean isNeighbourRxLevCheckPassed = true;

				/*
				 * Quality Check. Here RxQual Check against A1.
				 */
				int c1 = 0;
				for (int i = list.size() - 1; i >= 0; i--) {
					NetworkData nwData = list.get(i);

					// RxQual must be 0..7. A cause needs every one of the last T1 samples to be at
					// or above A1.
					if (0 <= nwData.quality && nwData.quality <= 7) {
						if (nwData.quality < A1) {
							isRxQualCheckPassed = false;
							break;
						}
					} else {
						isRxQualCheckPassed = false;
						break;
					}

					// Increment the check counter
					c1++;

					// Break from this loop if we have collected samples
					if (c1 >= T1)
						break;
				}

				// All checked samples matched
				if (isRxQualCheckPassed) {
					Log.d(TAG, "isRxQualCheckPassed");
					Utils.generateLogOnSD("appDebug.txt", "isRxQualCheckPassed,return Code = 3");
					return 3;
				}

				Utils.generateLogOnSD("appDebug.txt", "Tech GSM_NETWORK, RxLev Check >>>");
				/*
				 * Level Check. Here RxLev Check against A2.
				 */
				int c2 = 0;
				for (int i = list.size() - 1; i >= 0; i--) {
					NetworkData nwData = list.get(i);

					// Check for Sanity
					if (nwData.signalStrength < -10 && nwData.signalStrength >= -110) {
						if (nwData.signalStrength > A2) {
							isRxLevCheckPassed = false;
							break;
						}
					} else {
						isRxLevCheckPassed = false;
						break;
					}

					// Increment the check counter
					c2++;

					// Break from this loop we have the sample limit
					if (c2 >= T2)
						break;
				}

				// All checked samples matched
				if (isRxLevCheckPassed) {
					Log.d(TAG, "isRxLevCheckPassed");
					Utils.generateLogOnSD("appDebug.txt", "isRxLevCheckPassed,return Code = 4");
					return 4;
				}

				Utils.generateLogOnSD("appDebug.txt", "Tech GSM_NETWORK, Nei RxQual Check >>>");
				/*
				 * Neighbor Quality check. Handle multiple neighbor for the given timeframe
				 */
				int c3 = 0;

				// Each of the last T3 samples needs at least one neighbour stronger than its
				// serving cell plus A3. One sample without such a neighbour ends the check.
				for (int i = list.size() - 1; i >= 0; i--) {
					NetworkData nwData = list.get(i);

					// Flag to check if the current sample has a neighbor stronger than the serving cell plus A3
					boolean isValid = false;
					for (int j = 0; j < nwData.neighbourCellStrength.length; j++) {
						if (nwData.signalStrength < -10 && nwData.signalStrength >= -110) {
							// Handle neighbor strength based on Rxlev or RSSI
							if (nwData.neighbourCellStrength[j] < -10 && nwData.neighbourCellStrength[j] >= -110) {
								if (nwData.neighbourCellStrength[j] > (nwData.signalStrength + A3)) {
									isValid = true;
									break;
								}
								// Look at the next neighbor
								else {
									continue;
								}
							}
							// Skip neighbors with an invalid signal strength
							else {
								continue;
							}
						}
						// This is invalid sample if the serving cell signal strength is wrong
						else {
							isValid = false;
							isNeighbourRxLevCheckPassed = false;
							break;
						}
					}

					// Break if the current sample has no neighbor measurement that passes the check.
					if (!isValid) {
						isNeighbourRxLevCheckPassed = false;
						break;
					}

					// Increment the check to next sample provided the current sample has the condition

					c3++;

					// Break if we got our required samples
					if (c3 >= T3)
						break;
				}

				// All checked samples matched
				if (isNeighbourRxLevCheckPassed) {
					Log.d(TAG, "isNeighbourRxLevCheckPassed");
					Utils.generateLogOnSD("appDebug.txt", "isNeighbourRxLevCheckPassed,return Code = 5");
					return 5;
				}

			}
			
			// Check for 3G Networks
			else if (prvTech == 3)
			{
				Log.d(TAG, "Tech WCDMA_NETWORK");

				Utils.generateLogOnSD("appDebug.txt", "Tech WCDMA_NETWORK, EcNo Check >>>");
				boolean isEcNoCheckPassed  = true;
				boolean isRSCPCheckPassed  = true;

				/*
				 * Quality Check. Here EcNo Check.
				 */
				int c1 = 0;
				// EcNo must be within -32..0. A cause needs the last T4 samples to be at or below
				// A4.
				for (int i = list.size() - 1; i >= 0; i--) {
					NetworkData nwData = list.get(i);

					if (-32 <= nwData.quality && nwData.quality <= 0) {
						if (nwData.quality > A4) {
							isEcNoCheckPassed = false;
							break;
						}
					} else {
						isEcNoCheckPassed = false;
						break;
					}

					// Increment the check counter
					c1++;

					// Break from this loop if we have collected samples
					if (c1 >= T4)
						break;
				}

				// All checked samples matched
				if (isEcNoCheckPassed) {
					Log.d(TAG, "isEcNoCheckPassed");
					Utils.generateLogOnSD("appDebug.txt", "isEcNoCheckPassed,return Code = 7");
					return 7;
				}

				Utils.generateLogOnSD("appDebug.txt", "Tech WCDMA_NETWORK, RSCP Check >>>");
				/*
				 * Level Check. Here RSCP Check.
				 */
				int c2 = 0;
				for (int i = list.size() - 1; i >= 0; i--) {
					NetworkData nwData = list.get(i);

					// Check for Sanity
					if (nwData.signalStrength < -10 && nwData.signalStrength >= -140) {
						if (nwData.signalStrength > A5) {
							isRSCPCheckPassed = false;
							break;
						}
					} else {
						isRSCPCheckPassed = false;
						break;
					}

					// Increment the check counter
					c2++;

					// Break from this loop we have the sample limit
					if (c2 == T5)
						break;
				}

				// All checked samples matched
				if (isRSCPCheckPassed) {
					Log.d(TAG, "isRSCPCheckPassed");
					Utils.generateLogOnSD("appDebug.txt", "isRSCPCheckPassed,return Code = 8");
					return 8;
				}

				Utils.generateLogOnSD("appDebug.txt", "Tech WCDMA_NETWORK, N1+N2 Check >>>");
				/*
				 * Neighbor Quality check over the last 4 samples.
				 * N1 counts neighbors stronger than the serving cell, N2 counts neighbors
				 * weaker than the serving cell by more than A6.
				 */
				int c3 = 0;
				// N1 and N2 are not reset between samples. Counts add up over the last four
				// samples, and 9 is returned as soon as the running total exceeds 2.
				int N1 = 0;
				int N2 = 0;

				for (int i = list.size() - 1; i >= 0; i--) {
					NetworkData nwData = list.get(i);

					// Calculate N1 + N2
					if (nwData.signalStrength < -10 && nwData.signalStrength >= -140) {
						// Handle neighbor strength based on Rxlev or RSSI
						for (int j = 0; j < nwData.neighbourCellStrength.length; j++) {
							if (nwData.neighbourCellStrength[j] < -10 && nwData.neighbourCellStrength[j] >= -140) {
								if (nwData.neighbourCellStrength[j] > (nwData.signalStrength)) {
									N1++;
								}
								if (nwData.neighbourCellStrength[j] < (nwData.signalStrength - A6)) {
									N2++;
								}
							} else {
								//ignore rest of the things for this cycle, go to the next
								continue;
							}

						}

						// Valid only when N1+N2>2
						if ((N1 + N2) > 2) {
							Log.d(TAG, "3G: N1+N2>2 : " + (N1+N2));
							Utils.generateLogOnSD("appDebug.txt", "3G: N1+N2>2 : " + (N1 + N2) + ",return Code = 9");
							return 9;
						}

					}

					// Increment the check
					c3++;

					// Break if we got our required samples
					if (c3 == 4)
						break;
				}
			}

			Utils.generateLogOnSD("appDebug.txt", "Nothing bad found after analysis, so no popup.");
			// 100 means the analysis ran and found no cause. 0 means the call was not analysed.
			return 100;
		}
		else{// call duration is not longer than MAX_TIME_IN_SEC
			
			Log.d(TAG, "Call duration is less than " + MAX_TIME_IN_SEC );
			Utils.generateLogOnSD("appDebug.txt", "Call duration is less than " + MAX_TIME_IN_SEC );
			return 0;
		}
	}

	/**
	 * To monitor when the signal strength changes for the device, called across LTE, 2G and 3G
	 */
	class CellInfoProvider extends PhoneStateListener {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			String ssignal;
			String[] parts;
			
			if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
					|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
					|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP
					|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
					|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
			{
				ssignal = signalStrength.toString();
				Log.d(TAG, "ssignal=" + ssignal);
				parts = ssignal.split(" ");
				if(parts.length > 5){
					try{
						// For UMTS, quality is token 4 of SignalStrength.toString(), divided by 10
						// with integer division: 125 gives 12 and -125 gives -12. With 5 or fewer
						// tokens the previous value is kept. A token that does not parse stores
						// 999.
						mQuality = Integer.parseInt(parts[4])/10;
					}catch (NumberFormatException e){
						mQuality = 999;
					}
				}
				mSS = signalStrength.getGsmSignalStrength() * 2 - 113;						
				mRSRQ = 0;																																
			}			
			else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
					|| tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE)
			{
				// For GPRS and EDGE, the bit error rate is stored as quality when it is within
				// 0..7, otherwise -1. mSS and mRSRQ keep their earlier values.
				mQuality = signalStrength.getGsmBitErrorRate() >= 0 && signalStrength.getGsmBitErrorRate() <= 7 ? signalStrength.getGsmBitErrorRate() : -1;
			}
			else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
				ssignal = signalStrength.toString();
				Log.d(TAG, "ssignal=" + ssignal);
				parts = ssignal.split(" ");

				// LTE values are read by their position in SignalStrength.toString()
				if(parts.length > 8) {
					try{
						mSS=Integer.parseInt(parts[8]) * 2 - 113;	
					}catch (NumberFormatException e){
						mSS = 0;
					}
				}
				if(parts.length > 9) {
					try{mSS=Integer.parseInt(parts[9]);	}catch (NumberFormatException e){	e.printStackTrace();	}
				}
				if(parts.length > 10) {
					try{mRSRQ=Integer.parseInt(parts[10]);}	catch (NumberFormatException e){mRSRQ = 0;}
				}
				if(parts.length > 11) {
					try { mQuality = Integer.parseInt(parts[11])/10;} catch (Exception e){mQuality = 999;}
				}
			}
			else
			{
				mSS = signalStrength.getGsmSignalStrength() * 2 - 113;						
				mRSRQ = 0;
				mQuality = 999;
			}				
		}

		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
		
		}
	
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			if(location != null)
			{
				GsmCellLocation loc = (GsmCellLocation)location;
				mCellID = loc.getCid();
			}
		}
	}

	private void setupPhoneStateListener()
	{
		mCellInfoProvider = new CellInfoProvider();
        tm.listen(mCellInfoProvider, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	private void removePhoneStateListener()
	{	
		// The same listener instance must be passed to unregister it. LISTEN_NONE stops all
		// callbacks to it.
		tm.listen(mCellInfoProvider, PhoneStateListener.LISTEN_NONE);		
	}
}
