/*
 * Measures how long a Facebook Graph request for the active session's own profile ("/me/") takes,
 * and turns that latency into a score. start() resets state and reads the Timeout input, then
 * publishes an idle status. It then runs startTest(), which posts the request to the UI thread and
 * blocks its caller, polling once per second until the callback fires, the test is aborted or the
 * timeout passes. The request callback, stop() and the polling thread share isCompleted,
 * mErrorMsg, latency and mTask. On every path the finally block reports a finished status and
 * notifies the service, and getScore() maps the stored latency onto 0 to 100.
 */
package com.jalvolio.NPT.tests;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.experiencemeprotest.R;

public class FacebookLoginTest extends TestCommand {
	private static final String TAG = FacebookLoginTest.class.getSimpleName();
	public String mMsg = "";
	long mStarttime = 0, mEndtime = 0;
	
	private boolean isNotifiedFromActivity = false;

	/**
	 * Written by the request callback and read by the polling loop on another thread, so it is
	 * volatile.
	 */
	volatile boolean isCompleted = false;
	float latency = 0;

	private String mErrorMsg = "";
	/**
	 * Milliseconds, 15000 unless a Timeout input overrides it in init(); zero or less disables the
	 * timeout, so the loop waits only for completion or abort.
	 */
	private int mTimeout = 15000;
	RequestAsyncTask mTask;

	public FacebookLoginTest(Context context, Command cmd, int no) {
		super(context, cmd, no);
	}

	@Override
	public void start() {
		init();
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
		mCallback.onStatusChangeListener(mOutputParams);

		startTest();
		super.start();
	}
	
	public void startTest() {
		try {
			mStarttime = System.currentTimeMillis();
			isCompleted = false;

			final Request request = Request.newGraphPathRequest(Session.getActiveSession(), "/me/", new Request.Callback() {

				@Override
				public void onCompleted(Response response) {

					isCompleted = true;

					if (!mIsAbortRequested) {
						// Only an error with non-empty text counts as failure; a null response or
						// an error without text falls through to the latency branch.
						if (response != null && response.getError() != null && !TextUtils.isEmpty(response.getError().getErrorMessage())) {
							mErrorMsg = response.getError().getErrorMessage();
							updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
						} else {

							mEndtime = System.currentTimeMillis();
							latency = (int) (mEndtime - mStarttime);
							updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(latency), "ms");
						}
					}

				}
			});
			try {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Request from UI");
						mTask = request.executeAsync();
					}
				});
			} catch (final Exception e) {
				// A failure to post, such as mContext not being an Activity, is only logged; the
				// loop below still runs and then ends by timeout or abort.
				e.printStackTrace();
				if (mTask == null)
					Log.d(TAG, "mtask==null");
				if (request == null)
					Log.d(TAG, "request==null");
				if (mContext == null)
					Log.d(TAG, "mContect==null");
			}
			
			boolean timeout = false;
			long timeElapsed = 0;
			do {

				Thread.sleep(1000);
				if (isNotifiedFromActivity)
					break;
				if (mIsAbortRequested)
					break;
				if (isCompleted)
					break;
				timeElapsed += 1000;

				Log.d(TAG, "COUNTING TIME: " + timeElapsed);
				// Each pass sleeps first, so with the default 15000 the sixteenth pass brings
				// timeElapsed to 16000, exceeds the limit and reports 16000 ms below.
				if (mTimeout > 0 && timeElapsed > mTimeout) {
					timeout = true;
					break;
				}

			} while (!mIsAbortRequested);

			if (timeout) {
				Log.d(TAG, "TIMEOUT!");
				updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(mTimeout + 1000), "ms");
				mErrorMsg = mContext.getString(R.string.test_timeout);
			}

		} catch (Exception e) {
			e.printStackTrace();
			mErrorMsg = Utils.getStackTraceAsString(e);
		} finally {
			// Runs after success, error, timeout, abort or an exception from the sleep, so the
			// service is notified with status finished and progress 100 each time.
			Log.d(TAG, "mErrorMsg=" + mErrorMsg);
			if (!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			}

			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));

			updateOutput(OutParamIndex.INDEX_INPUT, "Input", "");
			notifyStatusToService();
		}
	}

	@Override
	public void stop() {
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";
		if (mTask != null)
			mTask.cancel(true);
		super.stop();

	}

	@Override
	public void init() {
		// mTimeout is not reset here, so without a Timeout input it keeps its earlier value; a
		// repeated Timeout name, matched ignoring case, leaves the last value.
		resetValues();

		super.init();

		for (Param param : mInputParams) {

			if (param.getName().equalsIgnoreCase("Timeout")) {
				mTimeout = Utils.parseInt(param.getValue());
			}

		}

	}

	private void resetValues() {
		mOutputParams.clear();
		isCompleted = false;
		mErrorMsg = "";
		latency = 0;
		isNotifiedFromActivity = false;

		mStarttime = 0;
		mEndtime = 0;
	}
	

	
	@Override
	public int getScore() {
		int score = 0;
		// A run that measured no latency (an error, a timeout, an abort) scores 0.
		if (latency == 0)
			return 0;
		
		float minLatency = 5;
		float maxLatency = 20;
		
		try {
			// Converts the latency field itself to seconds, so the field holds seconds after this
			// call.
			latency /= 1000;
			
			if (latency < minLatency) {
				score = 100;
			} else if (latency > maxLatency) {
				score = 0;
			} else {
				// Linear between 5 s and 20 s: 8000 ms becomes 8 s and gives 100*(20-8)/15 = 80.
				score = (int) (100*(maxLatency - latency)/(maxLatency - minLatency));
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "FACEBOOK PHOTOPOST SCORE: " + score);
		
		return score;
	}
}
