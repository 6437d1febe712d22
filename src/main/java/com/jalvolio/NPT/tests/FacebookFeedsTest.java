/*
 * Measures how long a Graph API request for "/me/posts" takes with the active Facebook Session.
 * startTest checks that the session holds the "public_profile" permission. It then builds the
 * request, whose callback records either an error or a latency, and posts executeAsync to the UI
 * thread. The calling thread polls once a second until the callback fires, an abort is requested
 * or the timeout passes. The finally block always reports FINISHED with system info, and getScore
 * maps the recorded latency onto 0 to 100.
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

public class FacebookFeedsTest extends TestCommand {

	public String mMsg = "";
	protected String TAG = "FacebookFeedsTest";
	private Context context;
	long mStarttime = 0;
	long mEndtime = 0;
	RequestAsyncTask mTask;
	/**
	 * Written by the request callback on another thread and read by the polling loop.
	 */
	volatile boolean isCompleted = false;
	/**
	 * Only ever reset to false in this class; when true, it ends the wait loop.
	 */
	private boolean isNotifiedFromActivity = false;
	float latency = 0;
	/**
	 * Declared here, so it hides any inherited mErrorMsg; every method in this class uses this
	 * one.
	 */
	private String mErrorMsg = "";
	/**
	 * In milliseconds, taken from the "Timeout" param without unit conversion; 0 or less disables
	 * the timeout.
	 */
	private int mTimeout = 15000;

	public FacebookFeedsTest(Context mContext, Command cmd, int index) {
		super(mContext, cmd, index);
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

		// Records the abort but still goes on with the request.
		if (mIsAbortRequested)
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");

		try {
			mStarttime = System.currentTimeMillis();
			
			boolean permissionsAvailable = hasUserPostsPermissions();
			
			if(permissionsAvailable){
				// When an abort has been requested, the callback only marks completion and writes
				// no output.
				final Request request = Request.newGraphPathRequest(Session.getActiveSession(),"/me/posts", new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								Log.d(TAG, "response: " + response);
								isCompleted = true;
								
								if (!mIsAbortRequested){
									
									// Only a non-empty error message counts as a failure; a null
									// response is treated as success.
									if (response != null && response.getError() != null	&& !TextUtils.isEmpty(response.getError().getErrorMessage())) {
										mErrorMsg = response.getError().getErrorMessage();
										updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause",mErrorMsg);
									} else {
										mEndtime = System.currentTimeMillis();
										// The long difference is held as a float, so 1234 ms is
										// reported as "1234.0".
										latency = mEndtime - mStarttime;
										latency = (int) latency;
										updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency",String.valueOf(latency), "ms");
									}
								}
							}
						});
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Request from UI");
						mTask = request.executeAsync();
					}
				});
				// Wait until the request completes, is aborted or times out
				boolean timeout = false;
				long timeElapsed = 0;
				long interval = 1000;
				// Sleeps before its first check, so even a fast response takes at least one second
				// to return. With a 15000 ms timeout, timeElapsed reaches 16000 after 16 ticks and
				// the timeout fires.
				do {
					Thread.sleep(interval);
					if (isNotifiedFromActivity || mIsAbortRequested || isCompleted)
						break;
					timeElapsed += interval;
					Log.d(TAG, "COUNTING TIME: " + timeElapsed);

					if (mTimeout > 0 && (timeElapsed > mTimeout)) {
						timeout = true;
						break;
					}
				} while (!mIsAbortRequested);

				// check timeout 
				if (timeout) {
					Log.d(TAG, "TIMEOUT!");
					// Reports 16000 ms for a 15000 ms timeout; the latency field stays 0, so
					// getScore returns 0.
					updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency",String.valueOf(mTimeout + interval), "ms");
					mErrorMsg = mContext.getString(R.string.test_timeout);
				}

			}else{
				//permissions are not available
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMsg = Utils.getStackTraceAsString(e);
		} finally {
			Log.d(TAG, "mErrorMsg=" + mErrorMsg);
			if (!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			}
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			// collect system info for CPU, memory, etc
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
			updateOutput(OutParamIndex.INDEX_INPUT, "Input", "");
			notifyStatusToService();
		}
	}

	@Override
	public void stop() {
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";
		// mTask is null if the UI thread has not yet run executeAsync.
		if(mTask !=null)
			mTask.cancel(true);
		super.stop();
	}

	@Override
	public void init() {
		resetValues();
		super.init();

		for (Param inputParam : mInputParams) {
			if (inputParam.getName().equalsIgnoreCase("Timeout")) {
				mTimeout = Utils.parseInt(inputParam.getValue());
			}
			if (inputParam.getName().equalsIgnoreCase("Image Path")) {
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

	private boolean hasUserPostsPermissions() {
		Session session = Session.getActiveSession();
		// A null session counts as having no permission.
		boolean userPostsAllowed = (session != null) && session.getPermissions().contains("public_profile");
		return userPostsAllowed;
	}
	
	@Override
	public int getScore() {
		int score = 0;
		// A run that measured no latency (an error, a timeout, an abort) scores 0.
		if (latency == 0)
			return 0;
		float upperBound = 20; // anything above this bound is 0 score
		float lowerBound = 5; // anything below this bound is 100 score
		float range = upperBound - lowerBound;
		try {
			// Overwrites the field with seconds, so a later call sees the already-divided value.
			// With 8000 ms, 8 s gives (20 - 8) * 100 / 15 = 80; 3 s gives 100 and 25 s gives 0.
			latency = latency / 1000;
			if (latency < lowerBound) score = 100;
			else if (latency > upperBound) score = 0;
			else score = (int) ((upperBound - latency) * 100 / range);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "FACEBOOK PHOTOPOST SCORE: " + score);
		return score;
	}
}
