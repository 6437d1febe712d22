/*
 * Drives the YouTube test from the caller's thread. start resets state and parses inputs,
 * publishes an idle state, then blocks in startActivity while a local broadcast asks the host to
 * show the fragment. The fragment calls endTest when playback ends, which wakes the wait; a
 * timeout or exception instead leaves an error message that is published as a finished result.
 * stop marks an abort and sends its own unload broadcast with ARG2 set. getScore later averages a
 * latency score and a resolution score, read back from the output slots the fragment filled.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.experiencemeprotest.R;

/**
 * Test class that plays a YouTube video in a WebView fragment. On
 * android 4.4 and above.
 *
 */
public class YouTubeVideoTest extends TestCommand {
	/**
	 * A fresh monitor is created in each startActivity call; endTest synchronizes on it, so
	 * endTest must not run before startActivity has set it.
	 */
	private Object lock;
	/**
	 * endTest sets this before notifyAll, so the waiter can tell a real finish apart from a
	 * timed-out wait.
	 */
	private volatile boolean isNotifiedFromActivity = false;
	protected String TAG = "NPTAppYouTubeVideoTest";

	/* input params */
	public String mVideoId;
	public String mRes;
	public int mWidth;
	public int mHeight;
	public int mTransferTimeout;

	public YouTubeVideoTest(Context mContext, Command mCommand, int mCommandId) {
		super(mContext, mCommand, mCommandId);
	}

	@Override
	public void start() {
		// init must run first so that mTimeout and the video inputs are set before startActivity
		// sends the request and waits.
		init();
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
		mCallback.onStatusChangeListener(mOutputParams);
		// Blocks until endTest or the timeout; super.start runs only after that.
		startActivity();

		super.start();
	}

	/*
	 * Requests loading of the YouTube fragment and waits until endTest() is
	 * called or the timeout expires, then requests unloading of the fragment.
	 */
	void startActivity() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mErrorMsg = "Unsupported Android v:"+Build.VERSION.RELEASE+", youtube test requires min Android 4.4.";
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			notifyStatusToService();
			Log.d(TAG,"Sending " + mErrorMsg);
		} else {
			try {
				lock = new Object();
				Intent intent = new Intent("FRAGMENT_REQUEST");
				// In this class, WHAT 200 requests loading the fragment and 201 requests unloading
				// it.
				intent.putExtra("WHAT", 200);
				intent.putExtra("ARG1", TestConstant.TestType.YOUTUBE.ordinal());
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

				synchronized (lock) {
					if (mTimeout <= 0) { // infinite wait for endTest()
						Log.d(TAG, "infinite wait");
						lock.wait();
					} else {
						Log.d(TAG, " wait = " + mTimeout);
						// Uses the 100000 ms default from init unless a Timeout param overrides
						// it; a Timeout of zero or less falls into the unlimited branch above.
						lock.wait(mTimeout);
					}
				}
				Log.d(TAG, "wait over");
				if (!isNotifiedFromActivity) {
					mErrorMsg = mContext.getString(R.string.test_timeout);
				}
			} catch (Exception e) {
				mErrorMsg = Utils.getStackTraceAsString(e);
				e.printStackTrace();
			} finally {
				// A successful run leaves mErrorMsg empty, so its outputs stay as the fragment
				// wrote them; only a timeout, an exception or an abort reaches this block.
				if (TextUtils.isEmpty(mErrorMsg) == false) {
					updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
					updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
					updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
					updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
					updateOutput(OutParamIndex.INDEX_INPUT, "Input", mVideoId);
					notifyStatusToService();
				}

				Log.d(TAG, "errorMsg=" + mErrorMsg);
				if (!mIsAbortRequested) { // only an aborted test will directly
											// undeploy fragment
					Log.d(TAG, "Sending FRAGMENT_UNLOAD_REQUEST");
					Intent intent = new Intent("FRAGMENT_REQUEST");
					intent.putExtra("WHAT", 201);
					intent.putExtra("ARG1", TestConstant.TestType.YOUTUBE.ordinal());
					LocalBroadcastManager.getInstance(mContext)
							.sendBroadcast(intent);
				}
			}
		}
	}

	/***
	 * Method to be called from abort().
	 */
	@Override
	public void stop() {
		// This is set before the unload broadcast, so a startActivity call that later returns
		// skips its own unload request and no second request is sent.
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";
		super.stop();
		Log.d(TAG, "Sending FRAGMENT_UNLOAD_REQUEST");
		Intent intent = new Intent("FRAGMENT_REQUEST");
		intent.putExtra("WHAT", 201);
		intent.putExtra("ARG1", TestConstant.TestType.YOUTUBE.ordinal());
		intent.putExtra("ARG2", 1); /* to indicate aborted by user */
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void endTest() {
		isNotifiedFromActivity = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void init() {
		// These defaults are applied before the params loop, so a Timeout param can override them.
		mTimeout = 100 * 1000;
		mTransferTimeout = 90;

		// reset any outputs from last
		resetValues();
		super.init();

		// assumes the input command format is valid.
		for (Param param : mInputParams) {
			Log.d(TAG, "name=" + param.getName() + ", val=" + param.getValue());
			if (param.getName().equalsIgnoreCase("VideoId")) {
				mVideoId = param.getValue();
			} else if (param.getName().equalsIgnoreCase("Resolution")) {
				mRes = param.getValue();
			} else if (param.getName().equalsIgnoreCase("Width")) {
				mWidth = Utils.parseInt(param.getValue());
			} else if (param.getName().equalsIgnoreCase("Height")) {
				mHeight = Utils.parseInt(param.getValue());
			} else if (param.getName().equalsIgnoreCase("Timeout")) {
				// Unrecognised names are ignored, and a repeated name keeps its last value.
				mTimeout = Utils.convertInMs(Utils.parseInt(param.getValue()), param.getUnit());
			}
		}
	}

	private void resetValues() {
		// Clears the previous run's outputs, error and notification before super.init().
		mOutputParams.clear();
		mErrorMsg = "";
		isNotifiedFromActivity = false;
	}

	/*
	 * The test score. Return in percentage between 0-100.
	 * Score is NA for Android less than 4.4 
	 */
	@Override
	public int getScore() {
		int value1 = getLatencyScore();
		int value2 = getResolutionScore();
		int score = 0;

		Log.d(TAG, "score1=" + value1 + "score2=" + value2);
		// Both sub-scores are -1 under the same API check, so either both are -1 or neither is.
		// For example, a 5 s latency scores 76 and a height of 360 scores 51, giving (76+51)/2 =
		// 63.
		if(value1 == -1 && value2 == -1) {
			score = -1;
		} else {
			score = (value1 + value2)/2;
		}
		
		return score;
	}

	private int getLatencyScore() {
		int score = 0;
		float maxLatency = 15;
		float idealLatency = 2;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			score = -1;
		} else { /* on KITKAT OS or above only */
			try {
				/* outputParam id = 7 represents Videolatency */
				float latency = Integer.parseInt( (mOutputParams.get(OutParamIndex.INDEX_OUTPUT1)).getValue())/1000f;
				// Below 2 s scores 100 and above 15 s scores 0; in between it falls linearly, so 5
				// s gives 100*(15-5)/13 = 76.9, truncated to 76.
				if(latency < idealLatency)
					score = 100;
				else if(latency > maxLatency)
					score = 0;
				else
					score = (int) ((100f*(maxLatency - latency))/(maxLatency - idealLatency));
			} catch (Exception e) {
				score = 0;
				e.printStackTrace();
			}
		}
		
		return score;
	}
	
	private int getResolutionScore() {
		int score = 0;
		float maxResolution = 700f;
		float idealResolution = 120f;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			score = -1;
		} else { /* on KITKAT OS or above only */
			try {
				/* output param id = 12 represents average resolution */
				float resolution = Integer.parseInt( (mOutputParams.get(OutParamIndex.INDEX_OUTPUT6)).getValue().split("x")[1]);
				// Below 120 scores 0 and above 700 scores 100; in between the score is
				// resolution/700*100, so 120 gives 17 and 360 gives 51.
				if(resolution < idealResolution)
					score = 0;
				else if(resolution > maxResolution)
					score = 100;
				else
					score =  (int) (resolution/maxResolution*100);
			} catch (Exception e) {
				e.printStackTrace();
				score = 0;
			}
		}
		
		return score;
	}
}
