/*
 * Times a Twitter search made with stored OAuth credentials and scores the latency from 0 to 100.
 * start() resets state, loads the Timeout input and publishes an idle status, then blocks in
 * startTest(). There a worker thread runs the search while the calling thread polls once a second
 * for completion, abort or timeout. The shared timeout flag lets the worker discard a result that
 * arrives after the wait has given up. The final status, any error message and the system info are
 * published in startTest's finally block, and getScore() maps the recorded latency to a score.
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

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterSearchTest extends TestCommand
{
	private static final String TAG = "TwitterSearchTest";
	/**
	 * Timeout in milliseconds for the polling loop; 0 or less waits until the worker finishes or
	 * the run is aborted. resetValues() leaves it unchanged.
	 */
	public int mTimeout;

	long mStarttime = 0, mEndtime = 0;
	float latency = 0.0f;
	/** Set once the wait has timed out, so that a late result is not reported. */
	volatile boolean timeout = false;
	private boolean isNotifiedFromActivity = false;
	volatile boolean isCompleted = false;
    private String message = "";

	public TwitterSearchTest(Context context, Command cmd, int testPosition)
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
		// Blocks until the search completes, times out or is aborted; only then does super.start()
		// run.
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
			// The search runs on its own thread, so this thread can enforce the timeout and react
			// to stop().
			new Thread(new Runnable() {
				public void run() 
				{
					TwitterFactory twitterFactory = new TwitterFactory();
					Twitter twitter = twitterFactory.getInstance();
					twitter.setOAuthConsumer(I_Twitter_Creds.TW_CONS_KEYS[0], I_Twitter_Creds.TW_CONS_SEC[0]);
					AccessToken accessToken = new AccessToken(I_Twitter_Creds.TW_CONS_TOKEN[0], I_Twitter_Creds.TW_CONS_TOKEN_SEC[0]);
					twitter.setOAuthAccessToken(accessToken);
					try {
						// The same fixed query is sent on every run, so runs measure comparable
						// requests.
						Query query = new Query("source:twitter4j exampleuser");
						QueryResult result = twitter.search(query);
						// A search that returns after an abort or a timeout leaves latency and
						// the error untouched.
						if(!mIsAbortRequested && !timeout)
						{
							if(  result != null )
							{
								Log.d(TAG, "tweet updated"); 
								mEndtime = System.currentTimeMillis();
								// Milliseconds from mStarttime, taken before the worker started,
								// to the return of search().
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
						// The Twitter error code is turned into a readable message, which
						// startTest's finally block publishes.
						mErrorMsg = Utils.getTwitterErrorMessage(e.getErrorCode());
						e.printStackTrace();
                        isCompleted = true;
					}
					finally
                    {
                        Log.d(TAG, "finally completed");
                        // Signals the polling loop on every path, success or exception.
                        isCompleted = true;
                    }
				}
			}).start();
			long timeElapsed = 0;
			// Reset for each run; because the worker reads this field, a later search result is
			// ignored once the loop sets it.
			timeout = false;
			while(true)
			{
				Thread.sleep(1000);
                Log.d(TAG, "repeating while...");
				if( isNotifiedFromActivity || mIsAbortRequested || isCompleted)
				{
                    Log.d(TAG, "isCompleted");
					break;
				}
				timeElapsed+=1000;
                Log.d(TAG, "timeElapsed: "+timeElapsed);
                // Example: mTimeout 10000 stops the loop after the eleventh sleep, at timeElapsed
                // 11000.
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
                // The timeout case reports mTimeout + 1000, 11000 ms in the example above, as
                // latency.
                updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(mTimeout+1000), "ms");
                mErrorMsg = mContext.getString(R.string.test_timeout);
            }

		}
		catch(Exception e)
		{
			mErrorMsg = Utils.getStackTraceAsString(e);
            Log.d(TAG, "exception: "+mErrorMsg);
			e.printStackTrace();
		}
		finally
		{
            Log.d(TAG, "mErrorMsg="+mErrorMsg);
			// An empty mErrorMsg means no error, so the error output is written only when some
			// path set one.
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
		// The worker checks this flag after search() returns and the loop checks it after each
		// sleep.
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
			// Turns the stored milliseconds into seconds in place.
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
		Log.i(TAG,"TwitterSearchTest SCORE: "+score);
		return score ;
	}
}
