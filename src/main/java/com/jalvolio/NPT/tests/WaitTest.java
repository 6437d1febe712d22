/*
 * Runs a timed idle wait that samples the signal level once a second and then scores it. start
 * loads the Timeout input through init, publishes an idle state, then blocks in sleep until the
 * timeout passes or stop sets the abort flag. Each changed signal reading is folded into avgRssi.
 * The finally block in sleep publishes the final average, progress 100 and the finished state.
 * getScore maps avgRssi onto 0 to 100, using level bounds picked by the technology value read in
 * start.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.NPT.services.NetworkService;

public class WaitTest extends TestCommand {
	protected String TAG = "WaitTest";

	/**
	 * Taken from the Timeout input as a plain integer with no unit conversion; with 0 or a
	 * negative value the loop in sleep ends only on abort.
	 */
	public int mTimeout; // milli sec
	public String mURL;

	/**
	 * Set in start from Utils.getTech and used only to pick the score bounds in getScore.
	 */
	private int mTech = 0;
	/**
	 * Starts at the first reading; each time the reading changes it becomes the mean of itself and
	 * the new reading, so recent values weigh most. For example, -80 followed by a change to -90
	 * gives -85.
	 */
	float avgRssi;

	public WaitTest(Context context, Command cmd, int pos) {
		super(context, cmd, pos);
	}

	@Override
	public void start() {
		// init must run first because it clears mOutputParams and loads mTimeout, which the
		// progress logic below relies on.
		init();

		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));

		// progress is reported as -1 when timeout is 0
		if (mTimeout == 0)
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
		else
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
		mTech = Utils.getTech(mContext);
		mCallback.onStatusChangeListener(mOutputParams);
		// Blocks the calling thread for the whole wait, so super.start runs only after the final
		// outputs are sent.
		sleep();

		super.start();
	}

	private void sleep() {
		int progress = -1;
		int lastRSSI = NetworkService.mRssi;
		avgRssi = NetworkService.mRssi;

		try {
			updateOutput(OutParamIndex.INDEX_OUTPUT1, "SIGNAL", String.valueOf(NetworkService.mRssi), "dBm");
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
			// progress is reported as -1 when timeout is 0
			if (mTimeout == 0)
				updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
			else
				updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(1));
			mCallback.onStatusChangeListener(mOutputParams);

			long timeElapsed = 0;
			// As a do-while, the loop always sleeps at least once, even if an abort is already
			// pending; an abort is noticed only after the current one-second sleep.
			do {
				Thread.sleep(1000);
				timeElapsed += 1000;
				// Example: with mTimeout 5000, progress is 40 after 2000 ms; at 5000 ms it reaches
				// 100 and the loop condition ends the wait.
				if (mTimeout > 0)
					progress = (int) ((timeElapsed * 100) / mTimeout);
				if (progress > 100)
					progress = 100;
				// An unchanged reading posts an empty SIGNAL value, so each status update shows
				// only changes.
				if(lastRSSI != NetworkService.mRssi)
				{
				    avgRssi = avgRssi + NetworkService.mRssi;
				    avgRssi = avgRssi/2;
					updateOutput(OutParamIndex.INDEX_OUTPUT1, "SIGNAL", String.valueOf(NetworkService.mRssi), "dBm");
				}
				else
					updateOutput(OutParamIndex.INDEX_OUTPUT1, "SIGNAL", "", "");
				lastRSSI = NetworkService.mRssi;
				updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
				// progress is reported as -1 when timeout is 0
				if (mTimeout == 0)
					updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
				else
					updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(progress));
				mCallback.onStatusChangeListener(mOutputParams);
			} while (!mIsAbortRequested && !(mTimeout > 0 && (timeElapsed >= mTimeout)));

		} catch (Exception e) {
			mErrorMsg = Utils.getStackTraceAsString(e);
			e.printStackTrace();
		} finally {
			Log.d(TAG, "mErrorMsg=" + mErrorMsg);
			if (!TextUtils.isEmpty(mErrorMsg))
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			// The final signal reported is the running average, not the last reading.
			updateOutput(OutParamIndex.INDEX_OUTPUT1, "SIGNAL", String.valueOf(avgRssi), "dBm");
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
			updateOutput(OutParamIndex.INDEX_INPUT, "Input", String.valueOf(mTimeout),"ms");

			notifyStatusToService();
		}
	}

	@Override
	public void stop() {
		mIsAbortRequested = true;
		// Setting the error text here makes the finally block in sleep record it as the error
		// cause.
		mErrorMsg = "User Aborted";
		super.stop();
	}

	@Override
	public void init() {
		resetValues();
		super.init();
		for (Param param : mInputParams) {
			Log.d(TAG, "name=" + param.getName() + ", val=" + param.getValue());
			if (param.getName().equalsIgnoreCase("Timeout"))
				mTimeout = Utils.parseInt(param.getValue());
		}
	}

	private void resetValues(){
		mOutputParams.clear();
	}
	
	//Calculate score for wait here
	@Override
	public int getScore() {

		int score = 0;	
		
		// These defaults apply to any mTech other than 2, 3 or 4.
		float bestLvl = -71;
		float worstLvl = -102;
		
		   if(mTech == 2)
			{
			   bestLvl = -85;
			   worstLvl = -100;
			}
		   else if(mTech == 3)
			{
			   bestLvl = -75;
			   worstLvl = -105;
			}
		   else if(mTech == 4)
			{
			   bestLvl = -86;
			   worstLvl = -111;
			}
		
		//Scale is 0 to 100
		if(avgRssi >= bestLvl)
			score = 100;
		else if(avgRssi < worstLvl)
			score = 0;
		else
		{
			// Linear interpolation between the bounds. With the defaults and avgRssi -95: (-95 +
			// 102) / (-71 + 102) = 7/31, giving 22. A value exactly at worstLvl scores 0.
			float temp = avgRssi - worstLvl;
			float temp2 = bestLvl - worstLvl;
			score = (int)((temp/temp2) * 100);
		}
			

		Log.i(TAG, "Wait score is: "+score);
		return score;
	}
}
