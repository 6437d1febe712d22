/*
 * Runs network test scripts as a bound Android service and writes their results as CSV report
 * files. A client registers a reply Messenger, sends MSG_LOAD_SCRIPT to turn the script file into
 * an ordered list of test commands, then sends MSG_TEST_START to run that list on a worker thread
 * once per configured repeat. Each status callback from a test becomes one row of testReport.csv,
 * combined with the latest location fix, device and Wi-Fi data. A session summary CSV is written
 * before and after the run. The static test list, current index, state and session id are shared
 * with other classes through static fields.
 */
package com.jalvolio.NPT.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.Session;
import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.NPT.model.Script;
import com.jalvolio.NPT.tests.CapacityDLTest;
import com.jalvolio.NPT.tests.DbxImageDownload;
import com.jalvolio.NPT.tests.DbxImageUploadTest;
import com.jalvolio.NPT.tests.EmailSendTest;
import com.jalvolio.NPT.tests.FacebookFeedsTest;
import com.jalvolio.NPT.tests.FacebookFriendsTest;
import com.jalvolio.NPT.tests.FacebookLoginTest;
import com.jalvolio.NPT.tests.FacebookPhotoPostTest;
import com.jalvolio.NPT.tests.FacebookStatusTest;
import com.jalvolio.NPT.tests.HTTPDownloadTest;
import com.jalvolio.NPT.tests.HTTPUploadTest;
import com.jalvolio.NPT.tests.TestCommand;
import com.jalvolio.NPT.tests.TwitterHomeTimeline;
import com.jalvolio.NPT.tests.TwitterImagePostTest;
import com.jalvolio.NPT.tests.TwitterLoadUserTimeline;
import com.jalvolio.NPT.tests.TwitterLoginTest;
import com.jalvolio.NPT.tests.TwitterSearchTest;
import com.jalvolio.NPT.tests.TwitterTextPostTest;
import com.jalvolio.NPT.tests.WaitTest;
import com.jalvolio.NPT.tests.WebPageLoadTest;
import com.jalvolio.NPT.tests.YouTubeVideoTest;
import com.jalvolio.NPT.ui.TestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Registers itself as the GPS LocationListener in registerGPS. It keeps the last fix in fields so
 * that every report row can carry a position. onCreate stores the live object in the static
 * instance.
 */
public class ScriptRunnerService extends Service implements LocationListener{
	public static final String TAG = "ScriptRunnerService";
	
	// Keeps track of all current registered clients.
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 
	 // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler()); 
    
    /**
     * Incoming command codes handled by IncomingHandler. MSG_TEST_STOP and MSG_REPORT_READY are
     * also sent back to clients when a run ends.
     */
    public static final int MSG_UNREGISTER_CLIENT = 101;
    public static final int MSG_REGISTER_CLIENT = 102;
    public static final int MSG_TEST_START = 103;
    public static final int MSG_TEST_STOP = 104;
    public static final int MSG_LOAD_SCRIPT = 105;
    public static final int MSG_REPORT_READY = 106; 
    /**
     * Outgoing progress code; arg1 selects the meaning. A value of -1 means a script was loaded, 0
     * means a test progressed (arg2 holds the test id), and 1 means a repeat began (the bundle
     * carries the repeat counters).
     */
    public static final int MSG_TEST_STATUS_UPDATE = 151;    
    public static final int MSG_CHANGE_LOCATION_SETTING = 152;
    
    public static ArrayList<TestCommand> temptestList;
    /**
     * Built by loadScript; each command's index equals its position here, which lets
     * mCurrTestIndex and report ids be used as list indexes.
     */
    public static ArrayList<TestCommand> mTestList = null;
    /**
     * Set to -1 at run start to mean no repeat has been scored yet; after that it holds the
     * running average from runScript.
     */
    public static int mScore = 0;
    /**
     * Index of the test currently running, or -1 when none is. MSG_TEST_STOP only acts when it is
     * within the list bounds.
     */
    public static int mCurrTestIndex = -1;
    /**
     * RUNNING blocks a second runScript. Report rows are recorded only while it is not IDLE, and
     * it is set back to IDLE once the final FINISHED row is flushed.
     */
    public static TestConstant.TestState mScriptState = TestConstant.TestState.IDLE;
    /**
     * Names the per-session directory under NPT/Reports that receives both CSV files.
     */
    public static String mSessionId = "";   
    private long mStartTime;
    private String mScriptName;
    private final int notificationID = 469;
    private int mRepeatCount;
    ArrayList<String> mScriptReportCSV = null;
    
    /**
     * The buffer is flushed when it holds more than this many rows, so the first batch is written
     * at the 11th entry, header included.
     */
    private static final int MAX_BUFFERED_ROW_COUNT = 10;//rows buffered before writing to file
    /**
     * Rows are padded with commas from outputParams.size() + 5 up to this count. For example, 8
     * params give i = 13..15, which adds 3 extra commas.
     */
    private static final int MAX_COLUMN_COUNT = 16;
    private static final String COMMA = ",";
    private static final String NEW_LINE = "\n";
    /**
     * Stays null until the first row; the header is added then. It is reset to null after the
     * final flush so that the next run writes a header again.
     */
    private ArrayList<String> mTestReportCSV;
    
    private LocationManager locationManager;
    /**
     * Seeded from the passive last-known fix in registerGPS and then refreshed by
     * onLocationChanged.
     */
    private double mLat;
    private double mLon;
    private float mAccuracy;	
	private float mSpeed;
    
    private static ScriptRunnerService instance = null;
    Context mContext;
    /**
     * Taken from TestActivity.instance when a client registers; the Facebook tests are constructed
     * with it instead of the service context.
     */
    Activity mActivity = null;
    /**
     * Set by MSG_TEST_STOP on the handler thread and polled by the runScript loops on the worker
     * thread; runScript clears it at the start of each run.
     */
    boolean mIsAbortRequested = false;
    /**
     * Technology string the loaded script was chosen for. runScript compares it with the current
     * technology before each test to decide whether to re-read the inputs.
     */
    private String mScriptTech;
    /**
     * True while the position values come from the last-known fix, in which case report rows write
     * -1 as the accuracy.
     */
    private boolean isLastKnownLoc;
    /**
     * Replaced at each run start by the "scriptRepeatCount" preference, which defaults to 1.
     */
    private int mTotalRepeatCount = 10;
    private double mAltitude;
    
    public ScriptRunnerService() {    	
		super();		
	}
    
    public static ScriptRunnerService getInstance() {
    	return instance;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		mContext = this;
		// Publishes this object for getInstance before any client can bind.
		instance = this;
		
		// The package lookup only logs the uid and shared-user info. A NameNotFoundException is
		// printed and does not stop creation.
		try {        	
			PackageManager pm  = getPackageManager();
        	ApplicationInfo ainfo = pm.getApplicationInfo(getPackageName(),0);
        	int uid=ainfo.uid;
        	Log.d(TAG, "UID="+uid);
        	
        	PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
        	Log.d(TAG, "pinfo.sharedUserId="+pinfo.sharedUserId+"pinfo.sharedUserLabel"+pinfo.sharedUserLabel);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}	
		
		// Location tracking starts when the service is created, so rows written before the first
		// GPS fix use the last-known values or zeros.
		registerGPS();
		
		Log.d(TAG, "onCreate++");
	}
    
    /**
     * Requests GPS updates at most every 1000 ms and 10 m of movement. It seeds latitude,
     * longitude, speed and accuracy from the passive provider's last fix; altitude stays 0 until a
     * live fix arrives.
     */
    private void registerGPS() {
        //Get handle to Location Manager
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                
       locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
			    10, this);  
               
        //Get last known location
		Location loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (loc != null) {
        	isLastKnownLoc = true;
			mLat = loc.getLatitude();
			mLon = loc.getLongitude();		
			mSpeed = loc.getSpeed();
			mAccuracy = loc.getAccuracy();
		}
    }    
    
    //Showing run in background message
    private void startForeground() {
    	
    	// Builds a bare notification with FLAG_NO_CLEAR so the user cannot swipe it away, and
    	// promotes the service to the foreground under notificationID. stopForeground(true) in the
    	// stop paths removes it again.
    	Notification note=new Notification();
    	note.tickerText="Network service is running in background";
    	note.when = System.currentTimeMillis();
    	note.flags |= Notification.FLAG_NO_CLEAR;
    	startForeground(notificationID, note);
    }
    
    /**
     * The start intent is ignored; all work arrives through bound messages.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after killing it.
		return START_STICKY;
	}

	/**
	 * Clients obtain the Messenger binder here and send their commands to IncomingHandler through
	 * it.
	 */
	@Override
	public IBinder onBind(Intent intent) {		
		Log.d(TAG, "Scriptrunner bind");
		return mMessenger.getBinder();
	}
	
	/**
	 * Stops the location updates so the manager no longer holds this listener. Any exception is
	 * printed and destruction still continues.
	 */
	@Override
	public void onDestroy() {
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {        
	            // Drops the sender's reply Messenger, clears the activity reference and asks the
	            // service to stop itself.
	            case MSG_UNREGISTER_CLIENT:
	            	Log.v(TAG, "MSG_UNREGISTER_CLIENT");
	                mClients.remove(msg.replyTo);
	                mActivity = null;
	                stopSelf();
	                break;
	                
	            // The reply Messenger saved here receives every later sendMessageToClients
	            // broadcast.
	            case MSG_REGISTER_CLIENT:
	            	Log.v(TAG, "MSG_REGISTER_CLIENT");
	            	mActivity = TestActivity.instance;
	                mClients.add(msg.replyTo);
	                break;	                
	                
	            // Reads the sessionId, startTime and scriptName keys from the bundle. A name with
	            // spaces is squeezed and given ".txt", so "My Script" becomes "MyScript.txt";
	            // names without spaces are kept as they are.
	            case MSG_TEST_START:
	            	Log.v(TAG, "MSG_TEST_START");
                	Bundle b = msg.getData();
                	mSessionId = b.getString("sessionId");
                	mStartTime = b.getLong("startTime");
                	mScriptName = b.getString("scriptName");
                	if(mScriptName.contains(" ")) {
                		mScriptName = mScriptName.replace(" ", "");
                		mScriptName = mScriptName + ".txt";
                	}
                	
                	//Start NetworkMonitor service
                	sendMsgToNetworkService(NetworkService.MSG_START_FILE_WRITE, b);
                	                	
					// The script runs on its own thread so this handler stays free to receive
					// MSG_TEST_STOP while tests are in progress.
					new Thread(new Runnable(){
						@Override
						public void run() {
		                	runScript();
						}					
					}).start();
	            	
	                break;
	                
	            case MSG_TEST_STOP:
	            	Log.v(TAG, "MSG_TEST_STOP");
	           	
	            	// Valid only while a test is running. It sets the abort flag for the runScript
	            	// loops, stops the current test and tells the network service to stop writing.
	            	// The final flush and doAutoStop happen later, when the FINISHED row is
	            	// recorded.
	            	if (mCurrTestIndex >= 0 && mCurrTestIndex < mTestList.size()) {
		            	//Stop ScriptRunnerService Foreground
		            	stopForeground(true);            	
		            	mIsAbortRequested = true;
		            	
	            		mTestList.get(mCurrTestIndex).stop();	            		
		            	//Stop NetworkMonitor service		            	
		            	sendMsgToNetworkService(NetworkService.MSG_STOP_FILE_WRITE, null);
	            	} else {
	            		Log.e(TAG, "Skipping MSG_TEST_STOP as mCurrTestIndex="+mCurrTestIndex);
	            	}	            	
	            	break;
	            	
	            // Applies the same space-to-".txt" normalization as MSG_TEST_START before building
	            // the test list. This must happen before a start, because runScript reads
	            // mTestList and mScriptTech.
	            case MSG_LOAD_SCRIPT:
	            	Log.v(TAG, "MSG_LOAD_SCRIPT");	           	
                	b = msg.getData();	                	
                	mScriptName = b.getString("scriptName");
                	if(mScriptName.contains(" ")) {
                		mScriptName = mScriptName.replace(" ", "");
                		mScriptName = mScriptName + ".txt";
                	}
                	
                	loadScript();
                	
                	//Update UI with total tests
                	sendMessageToClients(MSG_TEST_STATUS_UPDATE, -1, 0, null);
	            	break;
	                
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}
	
	/**
	 * Walks the list backwards so that removing a dead client at index i does not shift the
	 * entries not yet visited. Any send failure counts as a dead client. The same Bundle is
	 * attached to every message.
	 */
	private void sendMessageToClients(int msgType, int arg1, int arg2, Bundle b) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain();
				msg.what = msgType;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				
				if (b != null) {
					msg.setData(b);
				}
				
				mClients.get(i).send(msg);
			} catch (Exception e) {
				// The client is dead. Remove it from the list.
				mClients.remove(i);
			}
		}
	}
	
	/**
	 * Sends a local in-process broadcast with action "MSG_FROM_SCRIPT_RUNNER", carrying the code
	 * in "WHAT" and the bundle, possibly null, in "DATA".
	 */
	public void sendMsgToNetworkService(int msgId, Bundle b) {
		Intent intent = new Intent("MSG_FROM_SCRIPT_RUNNER");
		intent.putExtra("WHAT", msgId);
		intent.putExtra("DATA", b);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Synchronized so that concurrent status callbacks cannot interleave their appends and flushes
	 * on the shared row buffer. It builds one CSV row per callback, buffers it, and flushes to
	 * disk on overflow or at the end of the run.
	 */
	private synchronized void recordScriptReportData(ArrayList<Param> outputParams) {
		Log.d(TAG,"inside recordScriptReportData");
		boolean isStop = false;		
		if(mScriptState != TestConstant.TestState.IDLE) {
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Fixed row prefix, in order: latitude, longitude, accuracy (-1 if last-known), speed,
			// timestamp, telephony device id, NetworkService's current mCSVRow fragment, battery
			// level and the 1-based repeat number.
			String completeDataString = mLat + COMMA + mLon+COMMA+(isLastKnownLoc?String.valueOf(-1):mAccuracy)+COMMA + mSpeed+ COMMA + System.currentTimeMillis() + COMMA + tm.getDeviceId() + COMMA + NetworkService.instance.mCSVRow + COMMA+Utils.getBatteryLevel(mContext)+COMMA+ mRepeatCount; 
			if(outputParams != null){
				int paramCount=0;
				// Before INDEX_STATUS only the id and the type are written, with the type as a
				// TestType ordinal; the status is written as its TestState ordinal. Every later
				// param is written raw. A null param leaves an empty column.
				for (Param param : outputParams) {
					if(param != null){	
						if(paramCount>OutParamIndex.INDEX_STATUS){
							completeDataString+=COMMA+param.getValue();
							if(paramCount==OutParamIndex.INDEX_PROGRESS){
								Integer.parseInt(outputParams.get(OutParamIndex.INDEX_PROGRESS).getValue());
							}
						}
						else if(paramCount==OutParamIndex.INDEX_ID)
							completeDataString+=COMMA+param.getValue();
						else if(paramCount==OutParamIndex.INDEX_TYPE)
							completeDataString+=COMMA+TestConstant.TestType.valueOf(param.getValue()).ordinal();
						else if(paramCount==OutParamIndex.INDEX_STATUS)
							completeDataString+=COMMA+TestConstant.TestState.valueOf(param.getValue()).ordinal();
					}
					else
						completeDataString+=COMMA;
					
					// A unit column for output1 is inserted right after that param, and it is left
					// empty when the param is null.
					if(paramCount == OutParamIndex.INDEX_OUTPUT1){
						Param output1Param = outputParams.get(OutParamIndex.INDEX_OUTPUT1);
						if(output1Param == null){
							completeDataString += COMMA;
						} else
						completeDataString += COMMA + output1Param.getUnit();
					}
							
					paramCount++;
					
					// Once 13 params have been processed, appends altitude, a "-" placeholder,
					// then the wlan0 MAC, SSID, BSSID, IP address, Wi-Fi RSSI and frequency.
					if(paramCount >= 13){
						completeDataString += COMMA;
						completeDataString += mAltitude;
						completeDataString += COMMA+"-";
						completeDataString += COMMA + Utils.getMACAddress("wlan0");
						completeDataString += COMMA + Utils.getWifiSSID(this);
						completeDataString += COMMA + Utils.getBSSID(this); 
						completeDataString += COMMA + Utils.getIPAddress(true);
						completeDataString += COMMA + Utils.getWifiRssi(this); 
						completeDataString += COMMA + Utils.getWifiFrequency(this); 
						completeDataString += COMMA;						
					}
				}
				
				for(int i = outputParams.size() + 5; i < MAX_COLUMN_COUNT; i++) {
					completeDataString += COMMA;
				}
				
				if(mTestReportCSV == null) {
					mTestReportCSV = new ArrayList<String>();
					String headerRow = "lat,lng,accuracy,speed,timestamp,IMEI,network,tech,subTech,Operator,MCC,MNC,LAC,RNC,CID,PSC,RSCP,SS,RSRQ,SINR,callState,dataState,dataActivity,batteryLevel,repeatCount,index,testType,state,progress,sysState,errorMsg,input,output1,output1Unit,output2,output3,output4,output5,output6,altitude, No. of satellites, MAC, SSID, BSSID, IP Address, Signal Strength, Frequency Band";
					 mTestReportCSV.add(headerRow);
				}
				mTestReportCSV.add(completeDataString);
				
				Log.d(TAG,"mRepeatCount: "+mRepeatCount+" mTotalRepeatCount: "+mTotalRepeatCount+" mIsAbortRequested: "+mIsAbortRequested);
				// A run ends only on the last repeat or after an abort. The reporting test must
				// also be the last one (or an abort must be pending) and report FINISHED. For
				// example, with 5 tests on repeat 3 of 3, the row from id 4 with FINISHED sets
				// isStop.
				if(mRepeatCount == mTotalRepeatCount || mIsAbortRequested) {
					Log.d(TAG,"mIsAbortRequested: "+mIsAbortRequested);
					
					int currTestId = Integer.parseInt(outputParams.get(OutParamIndex.INDEX_ID).getValue());
					if(currTestId == mTestList.size() -1 || mIsAbortRequested) {						
						String currTestState = outputParams.get(OutParamIndex.INDEX_STATUS).getValue();
						Log.d(TAG,"currTestState: "+currTestState);
						
						 if(currTestState.equalsIgnoreCase(TestConstant.TestState.FINISHED.toString())) {
							 isStop = true;
							 Log.d(TAG,"isStop: "+isStop);
						 }
					}
				}
			}
			// Flushes the buffered rows in append mode to testReport.csv, creating the session
			// directory and file if needed. If the write fails, the message is logged and the
			// buffer is still cleared.
			if(isStop || mTestReportCSV.size() > MAX_BUFFERED_ROW_COUNT) {
				StringBuilder csvStrBuilder = new StringBuilder();
				for(String csvRow : mTestReportCSV) {
					csvStrBuilder.append(csvRow).append(NEW_LINE);
				}
				String path = NPTApplication.STORAGE_DIR + "/NPT/Reports/"+mSessionId;
				File dir = new File(path);
				if(!dir.exists()) {
	   				dir.mkdirs();
				}
			    
			    File file = new File(path + "/testReport.csv");
			    try {
			    	if(!file.exists()){
			    		file.createNewFile();
			            } 
			    	FileOutputStream fileOutputStream = new FileOutputStream (file, true);
			    	OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
			    	outputStreamWriter.write(csvStrBuilder.toString());
			    	fileOutputStream.flush();
			    	outputStreamWriter.flush();
			    	outputStreamWriter.close();
			    	fileOutputStream.close();
												
				} catch (Exception e) {
					Log.e(TAG, ""+e.getMessage());
				}
				mTestReportCSV.clear();
				
				// Final flush: releases the buffer, returns to IDLE so that late callbacks write
				// nothing, and runs doAutoStop.
				if(isStop){
					mTestReportCSV = null;
					mScriptState = TestConstant.TestState.IDLE;
					doAutoStop();
				}
			}
		}
	}
	
	/**
	 * readCurrTechScript(true) may switch mScriptName to the variant for the current technology
	 * and sets mScriptTech. Each command's type ordinal then selects a test class, and its
	 * position i becomes its index.
	 */
	public void loadScript() {
		Log.d(TAG, "loadScript: "+mScriptName);
		int i = 0;
		 
		Script script = readCurrTechScript(true);
		
		if(mTestList == null) {
			mTestList = new ArrayList<TestCommand>();
		} else {
			mTestList.clear();
		}
		
		for (Command cmd : script.getCommands()) {
			 // getType() is used as an index into TestType.values(), so a value outside the enum's
			 // range throws here.
			 switch(TestConstant.TestType.values()[cmd.getType()]) {
				case WAIT:				
					mTestList.add(new WaitTest(mContext, cmd, i));
					break;			
					
				case HTTP_UPLOAD :
					mTestList.add(new HTTPUploadTest(mContext, cmd, i));
					break;
					
				case HTTP_DOWNLOAD :
					mTestList.add(new HTTPDownloadTest(mContext, cmd, i));
					break;
					
				case WEBPAGE_LOAD :
					mTestList.add(new WebPageLoadTest(mContext, cmd, i));
					break;		
					
				case FACEBOOK_STATUS :
					mTestList.add(new FacebookStatusTest(mActivity, cmd, i));
					break;
					
				case FACEBOOK_PHOTO :
					mTestList.add(new FacebookPhotoPostTest(mActivity, cmd, i));
					break;
					
				case FACEBOOK_LOGIN :
					mTestList.add(new FacebookLoginTest(mActivity, cmd, i));
					break;	
					
				case FACEBOOK_FEEDS :
					mTestList.add(new FacebookFeedsTest(mActivity, cmd, i));
					break;	
					
				case FACEBOOK_FRIENDS :
					mTestList.add(new FacebookFriendsTest(mActivity, cmd, i));
					break;	
					
				case YOUTUBE :
					mTestList.add(new YouTubeVideoTest(mContext, cmd, i));
					break;	
					
				case EMAIL_SEND :
					mTestList.add(new EmailSendTest(mContext, cmd, i));
					break;					
									
				case CAPACITY_DL :
					mTestList.add(new CapacityDLTest(mContext, cmd, i));
					break;	
					
				case TWITTER_LOGIN :
					mTestList.add(new TwitterLoginTest(mContext, cmd, i));
					break;	
					
				case TWITTER_POST_TXT :
					mTestList.add(new TwitterTextPostTest(mContext, cmd, i));
					break;	
					
				case TWITTER_POST_PIC :
					mTestList.add(new TwitterImagePostTest(mContext, cmd, i));
					break;	
					
				case TWITTER_LOAD_HOME_TIMELINE :
					mTestList.add(new TwitterHomeTimeline(mContext, cmd, i));
					break;	
					
				case TWITTER_LOAD_USER_TIMELINE :
					mTestList.add(new TwitterLoadUserTimeline(mContext, cmd, i));
					break;	
					
				case TWITTER_SEARCH_TWEET :
					mTestList.add(new TwitterSearchTest(mContext, cmd, i));
					break;
					
				case DROPBOX_FILE_UPLOAD :
					mTestList.add(new DbxImageUploadTest(mContext, cmd, i));
					break;	
					
				case DROPBOX_FILE_DOWNLOAD :
					mTestList.add(new DbxImageDownload(mContext, cmd, i));
					break;			
						
				default:					
					break;
			 }
			 // Empties the output params of the last command in the list so that its reports start
			 // from a clean set.
			 mTestList.get(mTestList.size() - 1).mOutputParams.clear();
			 i++;
		}
	}
	
	/**
	 * Runs on the worker thread started by MSG_TEST_START and returns at once if a run is already
	 * in progress.
	 */
	private void runScript() {
		if(mScriptState == TestConstant.TestState.RUNNING) {
			Log.e(TAG, "runScript: returning...already in execution!!");
			return;
		}
		
		// Restarts MonitoringService with a file name and path in the session directory so that
		// its RF log is stored next to the test report.
		mContext.stopService(new Intent(this, MonitoringService.class));
		
		MonitoringService.FILE_NAME = "rfReport.csv";
		MonitoringService.FILE_PATH = NPTApplication.STORAGE_DIR + "/NPT/Reports/"+mSessionId;
		mContext.startService(new Intent(this, MonitoringService.class));
		
		// Writes the session CSV at the start with score -1, so a summary exists even if the run
		// never completes.
		mScore = -1;
		createSessionReportCSV("");
		mIsAbortRequested = false;
		mTotalRepeatCount = Utils.getStringAsInt(mContext, "scriptRepeatCount", 1);
		
		// Records a row only when the callback's id matches the running test. The UI update is
		// throttled: it is sent only for nonzero progress that moved by more than 1 since the last
		// send. For example, from lastProgress -10: 5 sends, 6 is skipped, 7 sends.
		TestCommand.OnStatusChangeCallBack callBackHandler = new TestCommand.OnStatusChangeCallBack() {
			
			@Override
			public void onStatusChangeListener(ArrayList<Param> outputParams) {
				int progressPercentage = Integer.parseInt(outputParams.get(OutParamIndex.INDEX_PROGRESS).getValue());
				Log.d(TAG,"1=onStatusChangeListener, cmd="+outputParams.get(OutParamIndex.INDEX_TYPE).getValue()+"; progress"+progressPercentage+"; status"+outputParams.get(OutParamIndex.INDEX_STATUS).getValue()+"; sessionId"+mSessionId);
				
				if(mCurrTestIndex == Integer.parseInt(outputParams.get(OutParamIndex.INDEX_ID).getValue()))
					recordScriptReportData(outputParams);
					
				if(progressPercentage != 0){
					int diff = progressPercentage - lastProgress;
					if(diff < 0){
						diff*=-1;
					}
					if(diff > 1){						
						//UI Broadcast
						sendMessageToClients(MSG_TEST_STATUS_UPDATE, 0, Integer.parseInt(outputParams.get(OutParamIndex.INDEX_ID).getValue()), null);											
						Log.d(TAG,"onStatusChangeListener, cmd="+outputParams.get(OutParamIndex.INDEX_TYPE).getValue()+"progress"+progressPercentage);
						lastProgress = progressPercentage;
					}
				}
			}
		};
		
		mScriptState = TestConstant.TestState.RUNNING;
		// The counter is incremented before the tests run, so rows and client updates carry repeat
		// numbers 1..mTotalRepeatCount.
		for(mRepeatCount = 0; mRepeatCount < mTotalRepeatCount; ) {
			if(mIsAbortRequested) {
				Log.d(TAG, "aborting...");
				break;
			}
						
			mRepeatCount++;
			
			Bundle b = new Bundle();
			b.putInt("mRepeatCount", mRepeatCount);
			b.putInt("mTotalRepeatCount", mTotalRepeatCount);
			sendMessageToClients(MSG_TEST_STATUS_UPDATE, 1, 0, b);	
			
			Log.d(TAG, "running repeat# "+mRepeatCount+" of "+mTotalRepeatCount);
			// The tests run in list order; each starts after the previous start() call returns. An
			// abort breaks out both here and in the outer loop.
			for(TestCommand tCmd : mTestList) {
				if(mIsAbortRequested) {				
					break;
				}
				 	
				Log.d(TAG, "runScript: i="+tCmd.mIndex+"type="+tCmd.mTestType);
				tCmd.register(callBackHandler);			
				mCurrTestIndex = tCmd.mIndex;
				
				String techStr = Utils.getTechStr(Utils.getTech(mContext)); 
				// If the network technology changed since loading, re-reads the script for the new
				// technology without changing mScriptName or mScriptTech. The test then takes its
				// input from the command at the same index.
				if (!mScriptTech.equalsIgnoreCase(techStr)) {
					Script script = readCurrTechScript(false);
					Command cmd = script.getCommands().get(mCurrTestIndex);
					tCmd.updateInput(cmd.getInputParam());
					Log.d(TAG, "script command input updated");
				}
				
				tCmd.start();
			}
			// Later repeats weigh more: the scores 80, 60 and 40 give a final value of 80, then
			// 70, then 55.
			int score = getCalculatedScore();
			if (mScore == -1) {
				mScore = score;
			} else {
				mScore = (mScore + score)/2;
				
			}
		}
		
		// Saves the final score, notifies clients with code 202 and rewrites the session CSV with
		// the end time. MonitoringService is then restarted with a null path and name.
		Log.d(TAG, "Exit run script");
		Utils.saveInt(mContext, "LAST_SCORE", mScore);
		sendMessageToClients(202, 0, 0, null);
		createSessionReportCSV("");
		
		mContext.stopService(new Intent(this, MonitoringService.class));
		
		MonitoringService.FILE_PATH = null;
		MonitoringService.FILE_NAME = null;
		mContext.startService(new Intent(this, MonitoringService.class));
	}
	
	/**
	 * Closes the active Facebook session and clears its token. If there is none, it creates a
	 * session, makes it active and clears that one.
	 */
	private void logoutFromFacebook() {
		Session session = Session.getActiveSession();
		if (session != null) {
		    if (!session.isClosed()) {
		    	session.closeAndClearTokenInformation();
		    }
		} else {
		    session = new Session(mContext);
		    Session.setActiveSession(session);
		    session.closeAndClearTokenInformation();
		}
	}
	
    /**
     * Starts at -10 so that the first nonzero progress always differs by more than 1 and reaches
     * the UI; doAutoStop restores it.
     */
    int lastProgress = -10;
    
    /**
     * Runs from recordScriptReportData after the final flush. It resets the last test's abort
     * flag, clears the index and progress, leaves the foreground, and stops the network file
     * writing. It then tells clients that the test stopped and that the report is ready.
     */
    void doAutoStop() {
    	 //script completed
        Log.d(TAG, "script execution finished.");        
        mTestList.get(mCurrTestIndex).resetAbortFlag();
        mCurrTestIndex = -1;
        lastProgress = -10;
        
        //Stop ScriptRunnerService Foreground
    	stopForeground(true);
       
        //Stop NetworkMonitor service
    	sendMsgToNetworkService(NetworkService.MSG_STOP_FILE_WRITE, null);
          
    	sendMessageToClients(MSG_TEST_STOP, 0, 0, null);
    	sendMessageToClients(MSG_REPORT_READY, 0, 0, null);
    }
    
    /**
     * Script names follow the form "Name#Tech.txt". For mScriptName "Speed#A.txt" with current
     * technology "B", it loads "Speed#B.txt" if that file exists. Otherwise it loads
     * "Speed#A.txt", and on first load mScriptTech becomes "A", or "" when the name has no '#'.
     */
    private Script readCurrTechScript(boolean isFirstLoad) {
    	//Read script
		String scriptFullPath = NPTApplication.STORAGE_DIR + "/NPT/Scripts/";
		String scriptName = mScriptName;
		
		String scriptNameWithOutExt = scriptName.split(".txt")[0];
    	int tech = Utils.getTech(mContext);
    	String currTech = Utils.getTechStr(tech);
    	String scriptNameWithCurrTech;
    	String scriptTech = "";
    	
    	if (scriptNameWithOutExt.contains("#")) {
			scriptNameWithCurrTech = scriptNameWithOutExt.split("#")[0] + "#" + currTech;
			scriptTech = scriptNameWithOutExt.split("#")[1];
    	} else {
    		scriptNameWithCurrTech = scriptNameWithOutExt + "#" + currTech;
    	}
    	
    	File scriptFile = new File(scriptFullPath + scriptNameWithCurrTech+ ".txt");
    	
    	if (scriptFile.exists()) {
    		scriptName = scriptNameWithCurrTech + ".txt";
    		// Only the first load switches the stored name and technology, so the re-reads during
    		// a run keep the original reference.
    		if (isFirstLoad) {
    			mScriptTech = currTech;
    			mScriptName = scriptName;
    		}
			Log.d(TAG, "script name updated="+mScriptName);			
		} else {
			if(isFirstLoad) {
				mScriptTech = scriptTech;
			}
		}
    	
    	Script script = (Script)Utils.convertJSONFromFileAsObject(scriptFullPath + scriptName, Script.class);
    	return script;
    }
    
	/**
	 * Overwrites sessionReport.csv with a header and a single summary row. The end time is the
	 * moment of writing, so the early call at run start holds a provisional end time and a score
	 * of -1.
	 */
	public void createSessionReportCSV(String location) {
		StringBuilder stb = new StringBuilder();
		stb.append("Session id,Start time,End time,Script name,Repeat count,Score,Location,Network,Device model,Device manufacturer,Device os,App version,is4GSubscriber,emailIds,subscriber_id,apn,dns,gateway_ip,ip_address\n");
		stb.append(mSessionId);
		stb.append(COMMA);
		
		stb.append(mStartTime);
		stb.append(COMMA);
		
		stb.append(System.currentTimeMillis());
		stb.append(COMMA);
		
		stb.append(mScriptName);
		stb.append(COMMA);
		
		stb.append(mRepeatCount);
		stb.append(COMMA);
		
		stb.append(mScore);
		stb.append(COMMA);
		
		stb.append(location);
		stb.append(COMMA);
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		String dataType = "";
		// Reports "WiFi" only when Wi-Fi is connected; every other case, including no connection
		// at all, is reported as "Mobile".
		if(wifi.isConnected()) {
			dataType = "WiFi";
		} else {
			dataType = "Mobile";
		}
		stb.append(dataType);
		stb.append(COMMA);
		
		stb.append(Build.MODEL);
		stb.append(COMMA);
		
		stb.append(Build.MANUFACTURER);
		stb.append(COMMA);
		
		stb.append("Android "+Build.VERSION.RELEASE);
		stb.append(COMMA);
		
		String versionName = "NA"; 
				
		try {        	
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	versionName = pinfo.versionName;					
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}	
		stb.append("PRO-"+versionName);
		stb.append(COMMA);
		
		stb.append(Utils.getInt(mContext, "is4GSubscriber", 0));
		stb.append(COMMA);
		
		stb.append(Utils.getGoogleAccountMailId(mContext));
		stb.append(COMMA);
		
		stb.append(Utils.getSubscriberID(this));
		stb.append(COMMA);
		
		stb.append(Utils.getActiveAPN(mContext));
		stb.append(COMMA);
		
		// The DNS and gateway columns are written empty.
		stb.append(COMMA);//DNS
		
		stb.append(COMMA);//GATEWAY IP
		
		stb.append(Utils.getIPAddress(true));
		
		String path = NPTApplication.STORAGE_DIR + "/NPT/Reports/"+mSessionId;
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
	    
	    File file = new File(path+"/sessionReport.csv");
	    try {
	    	if(!file.exists()){
	    		file.createNewFile();
	            } 
	    	FileOutputStream outputStream = new FileOutputStream (file, false);
	    	OutputStreamWriter osw = new OutputStreamWriter(outputStream);
	    	osw.write(stb.toString());
	    	outputStream.flush();
	    	osw.flush();
	    	osw.close();
	    	outputStream.close();
										
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}		
	}
	
	/**
	 * Combines per-test scores by script name. "FullTest.txt" uses the weighted category formula,
	 * "SpeedTest.txt" uses 70% download plus 30% upload, and any other script uses a running
	 * pairwise average, which is -1 for an empty list. Any exception yields 0.
	 */
	private int getCalculatedScore() {
		try {
			int grandScore = -1;
			
			if(mScriptName.equalsIgnoreCase("FullTest.txt")) {
				
				int capacityDllScore = 0;
				int httpDownloadScore = 0, httpUploadScore = 0;
				int webPageLoadCount = 0, waitCount = 0;
				int youTubeScore = 0;
				int waitScore = 0;
				int webPageLoadScore = 0;
				int navigationScore = 0;
				int navigationCount = 0;
				
				for(TestCommand cmd : mTestList) {
					if(grandScore == -1) {
						grandScore = 0;
					} 
					
					int score = cmd.getScore();					
					Log.d(TAG, "In full Test name= "+cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue()+ " score= "+score);
					// The download, upload and YouTube categories keep the last score seen. Wait,
					// web page and navigation scores are summed and counted so they can be
					// averaged later; a web page input that starts with the maps URL counts as
					// navigation.
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.HTTP_DOWNLOAD.name()) ){
						httpDownloadScore =score;
						continue;
					}
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.HTTP_UPLOAD.name())){
						httpUploadScore= score;
						continue;
					}
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.WAIT.name())){
						waitScore+= score;
						waitCount++;
						continue;
					}
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.YOUTUBE.name())){
						youTubeScore= score;
						continue;
					}
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.WEBPAGE_LOAD.name())){
						if(cmd.mOutputParams.get(OutParamIndex.INDEX_INPUT).getValue().startsWith("https://www.google.co.in/maps")){
							navigationScore+= score;
							navigationCount ++;
						}else{
							webPageLoadScore+= score;
							webPageLoadCount ++;
						}
						
					}
					
				}
				                                                                                              
				grandScore = getFullTestScore(new int[] {waitScore, waitCount}, httpDownloadScore, httpUploadScore, capacityDllScore, new int[] {webPageLoadScore, webPageLoadCount}, new int[] {navigationScore,navigationCount}, youTubeScore);
				
			} else  if(mScriptName.equalsIgnoreCase("SpeedTest.txt")) {
				for(TestCommand cmd : mTestList) {
					int score = cmd.getScore();
					if(grandScore == -1) {
						grandScore = 0;
					}
					
					Log.d(TAG, "SpeedTest name= "+cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue()+ " score= "+score);
					
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.HTTP_DOWNLOAD.name()) ) {
						// Each weighted addition is truncated to int. For example, download 80 and
						// upload 50 give 0 + 56 = 56, then 56 + 15 = 71.
						grandScore = (int) (grandScore + (score * 0.7));
					}
					
					if( cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue().equalsIgnoreCase(TestConstant.TestType.HTTP_UPLOAD.name()) ) {
						grandScore = (int) (grandScore + (score * 0.3));
					}
				}							 
			} else {
				for(TestCommand cmd : mTestList) {
					int score = cmd.getScore();
					
					Log.d(TAG, "name= "+cmd.mOutputParams.get(OutParamIndex.INDEX_TYPE).getValue() + " score= "+score);
					
					if(grandScore == -1) {
						grandScore = score;
					} else {
						grandScore = (grandScore + score)/2;
					}
				}
			}
			Log.d(TAG, "grandScore="+grandScore);
			
			return grandScore;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Integer arithmetic truncates at every step. For example, download 80, upload 60 and capacity
	 * 0 give a speed score of 32 + 18 + 0 = 50, which becomes 15 after its 30% weight. Wait 180
	 * over 2 runs averages 90 and gives 13; YouTube 70 gives 17; web 150 over 2 runs averages 75
	 * and gives 15; navigation 60 over 1 run gives 6. The total is 66.
	 */
	private int getFullTestScore(int[] waitScore, int httpDownloadScore, int httpUploadScore, int capacityDllScore, int[] webPageLoadScore, int[] navigationScore, int youtubeScore ) {
		
		// HTTP Download
		int dl_score = (httpDownloadScore*40)/100;
		
		// HTTP Upload
		int ul_score = (httpUploadScore*30)/100;
		
		
		// Capacity DL
		int capacityDlweight =  (capacityDllScore*20)/100;
		
		
		//Speed test score = weighted HTTP D/L + HTTP U/L + Capacity DL
		int speedTestScore = (dl_score) + (ul_score) + (capacityDlweight); 		

		// Wait Test
		int waitScore1 = waitScore[0]/waitScore[1];
		
		// Web page Load
		int webPageScore = webPageLoadScore[0]/webPageLoadScore[1];
		
		//Navigation Score
		int navigationAVGScore = navigationScore[0]/navigationScore[1];
		
		//Speed Test Score
		speedTestScore = (speedTestScore*30)/100;
		
		//Wait score
		waitScore1 = (waitScore1*15)/100;
		
		//Youtube score
		youtubeScore = (youtubeScore*25)/100;
		
		//Web Page Score
		webPageScore = (webPageScore*20)/100;
		
		//Navigation score
		navigationAVGScore = (navigationAVGScore*10)/100;
		
		return speedTestScore + waitScore1 + youtubeScore + webPageScore + navigationAVGScore;
	}
	
	/**
	 * A live fix clears the last-known flag, so rows report the real accuracy. Altitude is updated
	 * only here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		isLastKnownLoc = false;
		mLat = location.getLatitude();
		mLon = location.getLongitude();
		mAccuracy = location.getAccuracy();
		mSpeed = location.getSpeed();
		mAltitude = location.getAltitude();
	}

	/**
	 * The provider and status callbacks required by LocationListener do nothing.
	 */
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
