/*
 * Runs as a bound Android service that watches the phone's network and publishes readings to
 * registered clients through Messenger messages. Clients bind, get the binder from onBind and send
 * MSG_REGISTER_CLIENT with a replyTo Messenger; local broadcasts tagged MSG_FROM_SCRIPT_RUNNER are
 * turned into the same messages. Once a client registers, the recordData flag lets a one-second
 * Timer send throughput updates and lets a PhoneStateListener send signal, cell, data and call
 * state updates. Both paths write shared fields that recordNetworkData joins into one CSV row
 * while a test is started; stopping the test clears it and tells clients a report is ready.
 */
package com.jalvolio.NPT.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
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

public class NetworkService extends Service {

    public static final String TAG = "NPTAppNetworkService";

    /**
     * Values for Message.what. Clients send the first four; the service sends the last two.
     */
    public static final int MSG_UNREGISTER_CLIENT = 0;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_START_FILE_WRITE = 2;
    public static final int MSG_STOP_FILE_WRITE = 3;

    public static final int MSG_NETWORK_UPDATE = 0x33;
    public static final int MSG_REPORT_READY = 0x04;

    /**
     * Id under which startForeground posts its notification.
     */
    private final int notificationID = 459;
    // Variable to hold all the network data
    int mMcc = 0;
    int mMnc = 0;
    int mLac = 0;
    int mCid = 0;
    int mPsc = 0;
    /**
     * Public and static, so other classes can read the last signal value without a service
     * instance.
     */
    public static int mRssi = 0;
    int mSS = 0;
    int mRSRQ;
    float mSINR;
    int mEcNo = 0;
    String mOperator = "";
    int mRnc = 0;
    String mTech = "";
    String mSubTech = "";
    String mDataState = "";
    String mDataActivity = "";
    String mCallState = "";
    String mNetworkType = "";
    /**
     * Not read or written by any method shown here.
     */
    ArrayList<String> mNetworkInfoCSV = null;
    /**
     * Zero means no test is running and recordNetworkData builds no row; MSG_START_FILE_WRITE sets
     * it to 1 and a stop message sets it back to 0.
     */
    int mTestState = 0;
    long lastRx = 0;
    long lastTx = 0;
    /**
     * Holds 17 empty comma-separated fields, the same field count recordNetworkData writes once a
     * test has run.
     */
    String mCSVRow = ",,,,,,,,,,,,,,,,";
    // Object for getting the cell information
    CellInfoProvider mCellInfoProvider;
    private TelephonyManager telephonyManager;
    NetworkInfo mWifi;
    //Location Manager
    LocationManager mLocationManager;
    /**
     * Static gate checked by the timer task and by every listener callback; while false they do
     * nothing, even though the timer and listener stay registered.
     */
    private static boolean recordData = false;
    private Timer networkUpdateTimer;
    ConnectivityManager mConnectivityManager;
    // Handler class to handle messages from different activities
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages arrive through the Messenger returned by onBind or through
            // mMessageReceiver, and run on the thread that created this Handler.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    Log.v(TAG, "MSG_REGISTER_CLIENT");
                    // Locked because sendMessageToClients walks the same list from the Timer
                    // thread.
                    synchronized (mClients) {
                        mClients.add(msg.replyTo);
                    }
                    recordData = true;
                    // Both calls are safe to repeat: the listener object is reused and the timer
                    // is only created if none exists.
                    setupPhoneStateListener();
                    startNetworkUpdateTimer();
                    break;

                case MSG_UNREGISTER_CLIENT:
                    Log.v(TAG, "MSG_UNREGISTER_CLIENT");
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    // Clears the gate for every client, not only the one leaving, so updates stop
                    // even if others remain registered.
                    recordData = false;
                    break;

                case MSG_STOP_FILE_WRITE:
                    Log.v(TAG, "MSG_TEST_STOP");
                    recordData = false;
                    // Passing true resets mTestState and sends MSG_REPORT_READY to clients before
                    // recordData clears.
                    recordNetworkData(true);
                    break;

                case MSG_START_FILE_WRITE:
                    Log.v(TAG, "MSG_TEST_START");
                    mTestState = 1;
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Wraps the handler so its binder can be handed out by onBind and so local broadcasts can be
     * sent to it as messages.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(TAG, "---------------onBind----------------");
        // Clients talk to the service only through this Messenger binder.
        return mMessenger.getBinder();
    }

    public NetworkService() {
        super();
    }

    @SuppressWarnings("deprecation")
    private void startForeground() {
        // A bare notification with ticker text and time; FLAG_NO_CLEAR keeps the user from
        // clearing it while the service is in the foreground.
        Notification note = new Notification();
        note.tickerText = "Network service is running in background";
        note.when = System.currentTimeMillis();
        note.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(notificationID, note);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the static reference returned by getInstance; before onCreate it is null.
        instance = this;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("MSG_FROM_SCRIPT_RUNNER"));
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The listener and timer start here, but their work is skipped until a client registers
        // and recordData becomes true.
        setupPhoneStateListener();
        startNetworkUpdateTimer();
        Log.d(TAG, "onCreate++");
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The timer and the phone-state listener started in onCreate end with the service.
        stopNetworkUpdateTimer();
        removePhoneStateListener();
        super.onDestroy();
    }

    /**
     * Turns a local broadcast into a message for the service's own handler. The int extra "WHAT"
     * becomes Message.what; when it is missing the default -1 fails the check below and the
     * broadcast is dropped. An optional Bundle under "DATA" is attached.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // extract our message from intent
            int what = intent.getIntExtra("WHAT", -1);
            Bundle b = intent.getBundleExtra("DATA");
            Log.d(TAG,"Got message: from ScriptRunner" + what);
            if( what >= 0) {
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = 0;
                msg.arg2 = 0;
                if(null != b) {
                    msg.setData(b);
                }
                try {
                    mMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void sendMessageToClients(int what, int arg1, int arg2, Bundle bundle ) {
        // Walks the list backwards so that removing a client whose send failed does not shift the
        // next client into the index already visited. The timer thread sends while the main thread
        // registers clients, so the list is locked.
        synchronized (mClients) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    // A new Message is obtained for each client because a Message handed to send
                    // cannot be sent again; all of them share the same Bundle.
                    Message msg = Message.obtain();
                    msg.what = what;
                    msg.arg1 = arg1;
                    msg.arg2 = arg2;
                    if(null != bundle) {
                        msg.setData(bundle);
                    }
                    mClients.get(i).send(msg);
                } catch (Exception e) {
                    // The client is dead.
                    mClients.remove(i);
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread, not on the main thread.
     */
    class NetworkUpdateTask extends TimerTask {
        public void run() {
            if(recordData == true) {
                doNetworkUpdate();
            }
        }
    }

    /**
     * Period of the throughput timer; doNetworkUpdate treats each byte difference as one second of
     * traffic.
     */
    private long NETWORK_UPDATE_TIME_IN_MS = 1000;

    public void startNetworkUpdateTimer() {
        // The null check keeps a second Timer from starting when a client registers after onCreate
        // already started one.
        if (networkUpdateTimer == null) {
            networkUpdateTimer = new Timer();
            networkUpdateTimer.scheduleAtFixedRate(new NetworkUpdateTask(), 0, NETWORK_UPDATE_TIME_IN_MS);
        }
    }

    public void stopNetworkUpdateTimer() {
        if (networkUpdateTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the reference is cleared below to
            // let startNetworkUpdateTimer build a new one.
            networkUpdateTimer.cancel();
        }
        // Clean up reference to allocated memory
        networkUpdateTimer = null;
    }

    private void doNetworkUpdate() {
        String dataType;
        long currRx = TrafficStats.getTotalRxBytes();
        long currTx = TrafficStats.getTotalTxBytes();
        long downloadThrpt = 0;
        long uploadThrpt = 0;
        // On the first tick lastRx is 0, so both rates are reported as 0 and only the counters are
        // stored.
        if (lastRx != 0) {
            // Bytes received since the last tick times 8 gives bits, divided by 1000 gives
            // kilobits per one-second tick; for example 125000 new bytes gives 1000 Kbps.
            downloadThrpt = (currRx - lastRx) * 8 / 1000;
            uploadThrpt = (currTx - lastTx) * 8 / 1000;
        }
        lastRx = currRx;
        lastTx = currTx;
        mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected())
            dataType = "WiFi";
        else
            dataType = "Mobile";
        // Clients read the text under keys key7, key8 and key9.
        Bundle b = new Bundle();
        b.putString("key7", "Data: " + dataType);
        b.putString("key8", "Up: " + uploadThrpt + " Kbps");
        b.putString("key9", "Down: " + downloadThrpt + " Kbps");
        sendMessageToClients(MSG_NETWORK_UPDATE,0, 0, b);
    }

    public static NetworkService instance = null;

    /**
     * Returns the service set in onCreate, or null if none has been created.
     */
    public static NetworkService getInstance() {
        return instance;
    }


    /**
     * Synchronized on the service, since handler messages and each listener callback call it. A
     * true argument ends the test first, so no row is built on that call.
     */
    private synchronized void recordNetworkData(boolean scriptStop) {
        // record all the network parameters here
        if(scriptStop) {
            mTestState = 0;
            sendMessageToClients(MSG_REPORT_READY, 0, 0, null);
        }
        // Only while a test is running does it refresh network type, operator and cell id, then
        // build mCSVRow from every stored field.
        if(mTestState != 0) {
            mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected())
                mNetworkType = "WiFi";
            else
                mNetworkType = "Cellular";
            mOperator = telephonyManager.getSimOperatorName().toUpperCase(Locale.getDefault());
            List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
            if(null != cellInfo) {
                // Walks the cell list, taking the PCI of each LTE entry into mPsc, and stops at
                // the first registered cell; so mPsc ends as the last LTE PCI seen up to that
                // cell, or keeps its old value if there is no LTE entry.
                for(int i = 0; i < cellInfo.size(); i ++) {
                    if(cellInfo.get(i) instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo.get(i);
                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        mPsc = cellIdentityLte.getPci();
                    }
                    if(cellInfo.get(i).isRegistered()){
                        break;
                    }
                }
            }
            // Field order is network type, tech, sub-tech, operator, MCC, MNC, LAC, RNC, CID,
            // PSC/PCI, RSSI, SS, RSRQ, SINR, call state, data state, data activity.
            mCSVRow = mNetworkType + "," + mTech + "," + mSubTech + "," + mOperator + "," + mMcc + "," + mMnc + "," + mLac + "," + mRnc + "," + mCid + "," + mPsc + "," + mRssi + "," + mSS + "," + mRSRQ + "," + mSINR + "," + mCallState + "," + mDataState + "," + mDataActivity;
        }
    }

    public void setupPhoneStateListener() {
        // Create an instance of the Cell info provider if it is not yet created.
        if (mCellInfoProvider == null) {
            mCellInfoProvider = new CellInfoProvider();
        }
        // Register the cell info listener
        telephonyManager.listen(mCellInfoProvider,PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CALL_STATE );
    }

    private void removePhoneStateListener() {
        // LISTEN_NONE stops all callbacks to this listener.
        telephonyManager.listen(mCellInfoProvider, PhoneStateListener.LISTEN_NONE);
    }

    // CellInfoProvider implementation
    class CellInfoProvider extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (recordData==true) {
                // Three cases: the UMTS/HSPA family, LTE, and any other network type. Each sets
                // the signal fields before the shared message is built below.
                if (telephonyManager.getNetworkType() == (TelephonyManager.NETWORK_TYPE_UMTS) || telephonyManager.getNetworkType() == (TelephonyManager.NETWORK_TYPE_HSPA) || telephonyManager.getNetworkType() == (TelephonyManager.NETWORK_TYPE_HSDPA) || telephonyManager.getNetworkType() == (TelephonyManager.NETWORK_TYPE_HSUPA) || telephonyManager.getNetworkType() == (TelephonyManager.NETWORK_TYPE_HSPAP)) {
                    // For UMTS the SINR is read from a position in the space-separated text of
                    // SignalStrength, and only when there are more than five tokens.
                    String[] parts = signalStrength.toString().split(" ");
                    if (parts.length > 5) {
                        try {
                            mSINR = Integer.parseInt(parts[4]) / 10;
                        } catch (NumberFormatException e) {
                            mSINR = 0;
                        }
                    }
                    mRssi = signalStrength.getGsmSignalStrength();
                    // The usual GSM conversion from ASU to dBm: a reading of 20 gives 2 * 20 - 113
                    // = -73.
                    mRssi = 2 * mRssi - 113;
                    mSS = 0;
                    mRSRQ = 0;
                } else if (telephonyManager.getNetworkType() == (TelephonyManager.NETWORK_TYPE_LTE)) {
                    // Values are parsed from the space-separated SignalStrength string
                    String ssignal = signalStrength.toString();
                    Log.d(TAG, "ssignal=" + ssignal);
                    String[] parts = ssignal.split(" ");

                    // Each value is read only if its token exists; on a parse error the field is
                    // set to 0, except RSSI, which keeps its previous value.
                    if (parts.length > 8) {
                        try {
                            mSS = Integer.parseInt(parts[8]);
                            // The same ASU-to-dBm step as above, applied to the parsed token.
                            mSS = mSS * 2 - 113;
                        } catch (NumberFormatException e) {
                            mSS = 0;
                        }
                    }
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
                        try {
                            mSINR = Integer.parseInt(parts[11]) / 10;
                        } catch (Exception e) {
                            mSINR = 0;
                        }
                    }
                }
                else {
                    mRssi = signalStrength.getGsmSignalStrength();
                    mRssi = 2 * mRssi - 113;
                    mSS = 0;
                    mRSRQ = 0;
                }
                Bundle b = new Bundle();
                // On Wi-Fi the message carries the Wi-Fi RSSI and SSID; otherwise it carries the
                // cellular RSSI, tech text and SIM operator with its country code.
                boolean isConnectedToWifi = Utils.isConnectedToWifi(NetworkService.this);
                if (isConnectedToWifi) {
                    b.putString("keySignal", String.valueOf(Utils.getWifiRssi(NetworkService.this)));
                    b.putString("keyTech", Utils.getWifiSSID(NetworkService.this));
                    b.putString("keyOperator", "Wifi");
                } else {
                    b.putString("keySignal", String.valueOf(mRssi));
                    b.putString("keyTech", Utils.getSubTech(telephonyManager.getNetworkType()) + "(" + Utils.getTechStr(Utils.getTech(NetworkService.this)) + ")");
                    b.putString("keyOperator", telephonyManager.getSimOperatorName() + "(" + telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault()) + ")");
                }
                // Refreshes the CSV row if a test is running, before clients get the new readings.
                recordNetworkData(false);
                sendMessageToClients(MSG_NETWORK_UPDATE, 0, 0, b);
            }
        }
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            // Does nothing unless recording is on.
            if(recordData==true && location instanceof GsmCellLocation) {
                Bundle b = new Bundle();
                // Only a GsmCellLocation is handled; any other CellLocation type is ignored.
                mCid = ((GsmCellLocation) location).getCid();
                mLac = ((GsmCellLocation) location).getLac();
                mPsc = ((GsmCellLocation) location).getPsc();
                b.putString("key1", "CID: " + mCid);
                // A PSC of zero or less is shown as NA.
                b.putString("key2", "PSC: " + (mPsc>0?mPsc:"NA"));
                b.putString("key4", "LAC: " + mLac);
                // Takes the upper 16 bits of the CID as the RNC: a CID of 0x0012ABCD gives 0x12,
                // which is 18.
                mRnc = ((((GsmCellLocation) location).getCid()) >> 16) & 0xffff;
                Log.d(TAG, "RNC=" + mRnc);
                Log.d(TAG, "operator=" + telephonyManager.getSimOperatorName() + telephonyManager.getSimCountryIso());
                String networkOperator = telephonyManager.getNetworkOperator();
                if (!TextUtils.isEmpty(networkOperator)) {
                    // The first three characters of the network operator code are the MCC and the
                    // rest are the MNC; "310260" gives 310 and 260. An empty code sets both to 0.
                    mMcc = Utils.parseInt(networkOperator.substring(0, 3));
                    mMnc = Utils.parseInt(networkOperator.substring(3));
                }
                else {
                    mMcc = 0;
                    mMnc = 0;
                }
                b.putString("key5", "MCC: " + mMcc);
                b.putString("key6", "MNC: " + mMnc);
                mTech = Utils.getTechStr(Utils.getTech(NetworkService.this));
                mSubTech = Utils.getSubTech(telephonyManager.getNetworkType());
                b.putString("keyTech", mTech + ":" + mSubTech);
                recordNetworkData(false);
                sendMessageToClients(MSG_NETWORK_UPDATE, 0, 0, b);
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            if(recordData==true) {
                // A state that matches no case keeps the previous text. The super call happens
                // only when recording is on.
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
            if(recordData==true) {
                // Maps the direction to text; a direction that matches no case keeps the previous
                // text.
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
            if(recordData==true) {
                // Only the state is kept; incomingNumber is only passed on to super.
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
    }
}
