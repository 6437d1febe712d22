/*
 * Measures how long an OAuth login to Twitter takes and turns that time into a 0–100 score.
 * start() clears the previous run, reads the Timeout input and publishes an idle status. It then
 * blocks in startTest() while a worker thread calls getId(), and the calling thread polls once a
 * second until the worker finishes, the run is aborted or the timeout passes. The two threads
 * share latency, mErrorMsg and isCompleted. The final status, any error and the system info are
 * published from startTest's finally block, and getScore() reads the latency left by the last run.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.I_Twitter_Creds;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.experiencemeprotest.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterLoginTest extends TestCommand
{
	private static final String TAG = "TwitterLoginTest";
	/**
	 * Timeout in milliseconds, compared with the polling loop's elapsed time; 0 or less means no
	 * limit. resetValues() does not clear it, so a run without a Timeout input keeps the earlier
	 * value.
	 */
	public int mTimeout;

	long mStarttime = 0, mEndtime = 0;
	float latency = 0.0f;
	private boolean isNotifiedFromActivity = false;
	/**
	 * Set in the worker's finally block, so the polling loop stops within about a second of the
	 * request ending, whether it succeeded or threw.
	 */
	volatile boolean isCompleted = false;

	public TwitterLoginTest(Context context, Command cmd, int testPosition)
	{
		super(context, cmd, testPosition);
	}

	@Override
	public void start()
	{
		// Must come first: it clears the previous run's outputs and loads mTimeout, which
		// startTest() reads.
		init();

		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
		mCallback.onStatusChangeListener(mOutputParams);
		// Runs synchronously, so start() returns only after the test has finished, timed out or
		// been aborted.
		startTest();

		super.start();
	}

	private void startTest()
	{
		Log.d(TAG, "staring "+TAG);
		if(mIsAbortRequested)
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
		try
		{
			mStarttime = System.currentTimeMillis();
			new Thread(new Runnable() {
				public void run() 
				{
					TwitterFactory twitterFactory = new TwitterFactory();
					Twitter twitter = twitterFactory.getInstance();
					twitter.setOAuthConsumer(I_Twitter_Creds.TW_CONS_KEYS[0], I_Twitter_Creds.TW_CONS_SEC[0]);
					AccessToken accessToken = new AccessToken(I_Twitter_Creds.TW_CONS_TOKEN[0], I_Twitter_Creds.TW_CONS_TOKEN_SEC[0]);
					twitter.setOAuthAccessToken(accessToken);
					try {
						// A non-zero id counts as a successful login; latency runs from
						// mStarttime, taken before the thread started, to this return.
						long id = twitter.getId();
						// After stop() the result is dropped, so "User Aborted" stays the reported
						// error.
						if(!mIsAbortRequested)
						{
							if(  id != 0 )
							{
								mEndtime = System.currentTimeMillis();
								latency = (int)(mEndtime - mStarttime);

								updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(latency), "ms");
							}
							else
							{
								mErrorMsg= "Fail: Twitter failed to login";
								updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
							}
						}
					} 
					catch (TwitterException e) 
					{
						e.printStackTrace();
						// Only stored here; startTest's finally block publishes it once the
						// polling loop sees isCompleted.
						mErrorMsg = Utils.getStackTraceAsString(e);
						e.printStackTrace( );
					} finally {
						isCompleted = true;
					}
				}
			}).start();
			long timeElapsed = 0;
			boolean timeout = false;
			while(true)
			{
				Thread.sleep(1000);
				if( isNotifiedFromActivity || mIsAbortRequested || isCompleted)
				{
					break;
				}
                timeElapsed+=1000;
                // Example: with mTimeout 5000 the loop gives up after the sixth sleep, when
                // timeElapsed reaches 6000.
                if(mTimeout > 0 && timeElapsed > mTimeout)
                {
                    timeout = true;
                    break;
                }
				if(mIsAbortRequested)
					break;
			}
            if(timeout)
            {
                // Reports mTimeout + 1000 as latency, 6000 ms in the example above.
                updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(mTimeout+1000), "ms");
                mErrorMsg = mContext.getString(R.string.test_timeout);
            }

		}
		catch(Exception e)
		{
			mErrorMsg = Utils.getStackTraceAsString(e);
			e.printStackTrace();
		}
		finally
		{
			Log.d(TAG, "mErrorMsg="+mErrorMsg);
			if(!TextUtils.isEmpty(mErrorMsg))
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
			notifyStatusToService();
			Log.d(TAG, "EXIT "+TAG);
		}
	}

	@Override
	public void stop()
	{
		// The polling loop checks this flag after each one-second sleep, so it stops within about
		// a second.
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";
		super.stop();
	}

	@Override
	public void init()
	{
		resetValues();
		super.init();

		for (Param inputParam : mInputParams)
		{
			// Matched without regard to case; if several inputs match, the last one wins.
			if(inputParam.getName().equalsIgnoreCase("Timeout"))
			{
				mTimeout = Utils.parseInt(inputParam.getValue());
			}
		}
	}
	
	private void resetValues()
	{
		mOutputParams.clear();
		isCompleted = false;
		mErrorMsg = "";
		latency = 0;
		isNotifiedFromActivity = false;
		mStarttime = 0; 
		mEndtime = 0;
	}
	
	@Override
	public int getScore()
	{
		float goodResp = 5;
		float badResp = 20;
		int score = 0;
		// A run that measured no latency (an error, a timeout, an abort) scores 0.
		if(latency == 0)
			return 0;
		
		try {
			// Converts the stored milliseconds to seconds in place.
			latency = latency/1000.0f;
			if(latency < goodResp)
			{
				score = 100;
			}
			else if(latency > badResp)
			{
				score = 0;
			}
			else
				score = (int)((badResp - latency) * 100 / (badResp - goodResp));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG,"TwitterLoginTest SCORE: "+score);
		return score ;
	}
}
