/*
 * Posts a text tweet with stored OAuth credentials, times how long the post takes and scores it
 * from 0 to 100. init() builds a message that differs on each run and reads the Timeout input.
 * startTest() then runs updateStatus() on a worker thread kept in mThread while the calling thread
 * polls once a second. When the loop sees completion or an abort it interrupts the worker before
 * leaving. The worker and the poller share latency, mErrorMsg and isCompleted, and the outcome,
 * system info and final status are published in startTest's finally block, after which getScore()
 * reads the recorded latency.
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

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterTextPostTest extends TestCommand
{
	private static final String TAG = "TwitterTextPostTest";
	/**
	 * Timeout in milliseconds for the polling loop; 0 or less means no limit. It is not cleared
	 * between runs.
	 */
	public int mTimeout;
    /**
     * Held so the polling loop can interrupt the posting thread once it stops waiting.
     */
    private Thread mThread;

	long mStarttime = 0, mEndtime = 0;
	float latency = 0.0f;
	private boolean isNotifiedFromActivity = false;
	volatile boolean isCompleted = false;
    private String message = "";

    /**
     * The status returned by the last successful post; a null result is reported as a failure.
     */
    Status twitterStatus = null;

	public TwitterTextPostTest(Context context, Command cmd, int testPosition)
	{
		super(context, cmd, testPosition);
	}

	@Override
	public void start()
	{
		init();
		
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
		mCallback.onStatusChangeListener(mOutputParams);
		// Blocks until the post completes, times out or is aborted.
		startTest();

		super.start();
	}

	private void startTest()
	{
		Log.d(TAG, "STARING "+TAG);
		if(mIsAbortRequested)
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
		try
		{
			mStarttime = System.currentTimeMillis();
			mThread = new Thread(new Runnable() {
				public void run() 
				{
					TwitterFactory twitterFactory = new TwitterFactory();
					Twitter twitter = twitterFactory.getInstance();
					twitter.setOAuthConsumer(I_Twitter_Creds.TW_CONS_KEYS[0], I_Twitter_Creds.TW_CONS_SEC[0]);
					AccessToken accessToken = new AccessToken(I_Twitter_Creds.TW_CONS_TOKEN[0], I_Twitter_Creds.TW_CONS_TOKEN_SEC[0]);
					twitter.setOAuthAccessToken(accessToken);
					try {
						// message comes from init(), so init() must run before the thread starts.
						StatusUpdate statusUpdate = new StatusUpdate(message);
						
						twitterStatus = twitter.updateStatus(statusUpdate);
						// After stop() the result is ignored, so the abort message remains the
						// reported error.
						if(!mIsAbortRequested)
						{
							if(  twitterStatus != null )
							{
								Log.d(TAG, "tweet updated"); 
								mEndtime = System.currentTimeMillis();
								// Milliseconds from mStarttime, taken before the worker started,
								// to the return of updateStatus().
								latency = (int)(mEndtime - mStarttime);

								updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(latency), "ms");
							}
							else
							{
                                Log.d(TAG, "Fail: Twitter failed to post");
								mErrorMsg =  "Fail: Twitter failed to post";
								updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
							}
						}
					}
					catch (TwitterException e) {
                        Log.d(TAG, "twitter exception! "+e.getErrorCode());
						// The error code is mapped to a readable message that startTest's finally
						// block publishes.
						mErrorMsg = Utils.getTwitterErrorMessage(e.getErrorCode());
						e.printStackTrace();
                        isCompleted = true;
					}
					finally
                    {
                        Log.d(TAG, "finally completed");
                        isCompleted = true;
                    }
				}
			});
            mThread.start();
			long timeElapsed = 0;
			boolean timeout = false;
			while(true)
			{
				Thread.sleep(1000);
                Log.d(TAG, "repeating while...");
				if( isNotifiedFromActivity || mIsAbortRequested || isCompleted)
				{
                    Log.d(TAG, "isCompleted");
                    try {
                        try {
                            // Sent to the worker on completion, abort or notification, before the
                            // loop exits.
                            mThread.interrupt();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    finally {
                        // Placed in finally so the loop exits even if interrupt() throws.
                        break;
                    }
				}
                timeElapsed+=1000;
                Log.d(TAG, "timeElapsed: "+timeElapsed);
                // Example: mTimeout 3000 stops the loop after the fourth sleep, at timeElapsed
                // 4000.
                if(mTimeout > 0 && timeElapsed > mTimeout)
                {
                    timeout = true;
                    Log.d(TAG, "break!");
                    break;
                }
                if(mIsAbortRequested)
					break;
			}
            if(timeout)
            {
                // Reports mTimeout + 1000, 4000 ms in the example above, as latency.
                updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(mTimeout+1000), "ms");
                mErrorMsg = mContext.getString(R.string.test_timeout);
            }

		}
		catch(Exception e)
		{
			mErrorMsg = Utils.getStackTraceAsString(e);
            Log.d(TAG, "exception: " +mErrorMsg);
			e.printStackTrace();
		}
		finally
		{
            Log.d(TAG, "mErrorMsg="+mErrorMsg);
			// Only a non-empty mErrorMsg is published as the error cause.
			if(!TextUtils.isEmpty(mErrorMsg))
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
			
			notifyStatusToService();
			Log.d(TAG, "end "+TAG);
		}
	}

	@Override
	public void stop()
	{
		// The loop checks this flag after each one-second sleep; the worker checks it after the
		// post returns.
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
			// Matched without regard to case; the last matching input wins.
			if(inputParam.getName().equalsIgnoreCase("Timeout"))
			{
				mTimeout = Utils.parseInt(inputParam.getValue());
			}
		}
        // Appending the current time in milliseconds gives each run a different tweet text.
        message = mContext.getString(R.string.tw_text_to_post) + System.currentTimeMillis();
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
        message = "";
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
		Log.i(TAG,"TwitterTextPostTest SCORE: "+score);
		return score ;
	}
}
