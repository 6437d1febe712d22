/*
 * Measures how long fetching the authenticated account's home timeline takes and turns that
 * latency into a 0–100 score. start() resets state and reads the timeout through init(), publishes
 * an idle status, then blocks in startTest() while a worker thread makes the request. The worker
 * and the waiting loop share the completion, abort and timeout flags and the latency field, and
 * whichever finishes first decides what is reported. getScore() reads the latency left by the last
 * run.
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

import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterHomeTimeline extends TestCommand {

	private static final String TAG = "TwitterHomeTimeline";

	/**
	 * Compared in milliseconds against the elapsed wait; zero or a negative value means the loop
	 * waits only for completion or abort.
	 */
	public int mTimeout;
	
	long mStarttime = 0, mEndtime = 0;
	float latency = 0;
	/** Set once the wait has timed out, so that a late result is not reported. */
	volatile boolean isTimeout = false;

	private boolean isNotifiedFromActivity = false;
	volatile boolean isCompleted = false;
	private String message = "";
	
	public TwitterHomeTimeline(Context context, Command cmd, int index) {
		super(context, cmd, index);
	}

	@Override
	public void start() {
		
		// Must run first: it clears the previous run's outputs and flags before the idle status is
		// published.
		init();

		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));

		mCallback.onStatusChangeListener(mOutputParams);
		
		// startTest() blocks this thread until the request finishes, times out or is aborted, so
		// super.start() runs only afterwards.
		startTest();
		super.start();
	}

	private void startTest() {

		Log.d(TAG, "STARING "+TAG);

		// An abort requested before the run only records the cause; the request is still started,
		// and the wait loop exits after its first sleep.
		if (mIsAbortRequested) {
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
		}
		
		try {
			// The clock starts before the thread is created, so latency includes client setup as
			// well as the network call.
			mStarttime = System.currentTimeMillis();
			new Thread(new Runnable() {				
				public void run() {

					TwitterFactory tf = new TwitterFactory();
					Twitter twitter = tf.getInstance();
					// Uses the first entry of each credential array.
					twitter.setOAuthConsumer(I_Twitter_Creds.TW_CONS_KEYS[0], I_Twitter_Creds.TW_CONS_SEC[0]);
					twitter.setOAuthAccessToken(new AccessToken(I_Twitter_Creds.TW_CONS_TOKEN[0], I_Twitter_Creds.TW_CONS_TOKEN_SEC[0]));

					try {
						List<Status> homeTimeline = twitter.getHomeTimeline();
						// A result that arrives after an abort or a timeout is not reported.
						if (!mIsAbortRequested && !isTimeout) {
							if (homeTimeline != null) {
								Log.d(TAG, "tweet updated");

								mEndtime = System.currentTimeMillis();
								// Elapsed milliseconds are kept as a float, so String.valueOf
								// prints them with a trailing .0, e.g. 1234.0.
								latency = (int) (mEndtime - mStarttime);
								updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(latency), "ms");
								
							} else {
								Log.d(TAG, "Fail: Twitter failed to post");
								mErrorMsg = "Fail: Twitter failed to post";
								updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
							}
						}
					} catch (TwitterException e) {
						Log.d(TAG, "twitter exception! "+e.getErrorCode());
						mErrorMsg = Utils.getTwitterErrorMessage(e.getErrorCode());

						e.printStackTrace();
						isCompleted = true;
					}  finally {
						Log.d(TAG, "finally completed");
						// Runs for every outcome, including unchecked exceptions, so the wait loop
						// always sees the worker end.
						isCompleted = true;
					}
				}
			}).start();

			long timeElapsed = 0;
			isTimeout = false;
			// Polls once per second, so a finished request is noticed up to a second late. With
			// mTimeout 3000, timeElapsed goes 1000, 2000, 3000 and first exceeds the limit at
			// 4000, after the fourth sleep.
			do {
				Thread.sleep(1000);

				Log.d(TAG, "repeating while...");
				if(isNotifiedFromActivity || mIsAbortRequested || isCompleted) {
					Log.d(TAG, "isCompleted");
					break;
				}
				timeElapsed += 1000;
				Log.d(TAG, "timeElapsed: "+timeElapsed);
				if(mTimeout > 0 && timeElapsed > mTimeout) {
					isTimeout = true;
					Log.d(TAG, "break!");
					break;
				}
			} while(!mIsAbortRequested);
			
			if(isTimeout) {
				// A timed-out run reports the timeout plus one poll interval, matching the 4000 in
				// the example above, while the latency field stays 0 so getScore() returns 0.
				updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(mTimeout + 1000), "ms");
				mErrorMsg = mContext.getString(R.string.test_timeout);	
			}

		} catch (Exception e) {
			mErrorMsg = Utils.getStackTraceAsString(e);
			Log.d(TAG, "exception: "+mErrorMsg);
			e.printStackTrace();
		} finally {
			Log.d(TAG, "mErrorMsg="+mErrorMsg);

			// Written only when some step left a message: a Twitter error, a timeout, an abort
			// from stop(), or an exception caught here.
			if(!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			}

			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));

			notifyStatusToService();	
			
			Log.d(TAG, "end "+TAG);
		}
	}

	@Override
	public void stop() {

		// Only sets flags; the worker is not interrupted, and the wait loop notices the abort on
		// its next poll.
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";
		super.stop();
	}

	@Override
	public void init() {
		resetValues();
		super.init();
		for(Param param : mInputParams) {
			// Matched ignoring case; if several parameters match, the last one wins.
			if(param.getName().equalsIgnoreCase("Timeout")) {
				mTimeout = Utils.parseInt(param.getValue());
			} 			
		}
		
		message = mContext.getString(R.string.tw_text_to_post)+System.currentTimeMillis();
	}

	private void resetValues() {
		mOutputParams.clear();
		isCompleted = false;
		mErrorMsg = "";
		latency = 0;
		isNotifiedFromActivity = false;

		mStarttime = mEndtime  = 0;

		message = "";
	}

	@Override
	public int getScore() {
		int score = 0;
		// A run that measured no latency (an error, a timeout, an abort) scores 0.
		if(latency == 0)
			return 0;
		float cutoff_upper = 20, cutoff_lower = 5;
		try {
			// Converts the field itself to seconds before comparing it with the cutoffs.
			latency /= 1000f;
			if(latency < cutoff_lower) {
				score = 100;
			} else if(latency > cutoff_upper) {
				score = 0;
			} else {
				// Linear between the cutoffs: 12.5 s gives (20 − 12.5) × 100 / 15 = 50, 5 s gives
				// 100 and 20 s gives 0.
				score = (int) ((cutoff_upper - latency) * 100 / (cutoff_upper - cutoff_lower));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, TAG+" SCORE: "+score);
		return score;
	}
}
