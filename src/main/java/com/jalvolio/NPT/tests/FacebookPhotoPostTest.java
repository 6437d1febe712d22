/*
 * Uploads the image at a configured path as a Facebook photo through the active session and scores
 * the upload latency. start() resets state and reads the Timeout and Image Path inputs, then
 * publishes an idle status. postMsg() then checks for the publish_actions permission, decodes the
 * image and posts the upload request to the UI thread. It polls once per second until the callback
 * completes, the test is aborted or the timeout passes. The callback, stop() and the polling
 * thread share isCompleted, mErrorMsg, latency, mTask and image, and the finally block reports a
 * finished status and notifies the service on every path.
 */
package com.jalvolio.NPT.tests;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class FacebookPhotoPostTest extends TestCommand {
	protected String TAG = "FacebookPhotoPostTest";

	/**
	 * Milliseconds; as an int field it starts at 0, which disables the timeout until a Timeout
	 * input sets it.
	 */
	public int mTimeout;
	public String mImagePath;
	Bitmap image;
	long mStarttime = 0, mEndtime = 0;
	

	float latency = 0;

	volatile boolean isCompleted = false;
	private boolean isNotifiedFromActivity = false;
	RequestAsyncTask mTask;

	public FacebookPhotoPostTest(Context context, Command cmd, int no) {
		super(context, cmd, no);
	}

	@Override
	public void start() {
		init();
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
		mCallback.onStatusChangeListener(mOutputParams);

		postMsg();
		super.start();
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	private void postMsg() {

		// An abort requested before the run only adds the error output here; execution still
		// continues into the try block.
		if (mIsAbortRequested)
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");

		try {
			mStarttime = System.currentTimeMillis();

			// Without publish_actions no request is sent, and the test ends with that error.
			if (hasPublishPermission()) {
				// decodeFile returns null when the file is missing or cannot be decoded.
				image = BitmapFactory.decodeFile(mImagePath);

				final Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						Log.d(TAG, "onCompleted");
						isCompleted = true;

						if (!mIsAbortRequested) {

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

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Request from UI");
						mTask = request.executeAsync();
					}
				});
			} else {
				mErrorMsg = "facebook publish permission not present";
				// The return still runs the finally block, so the missing permission is reported
				// as the error and the test is marked finished.
				return;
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
				// With a Timeout of 10000, the eleventh one-second pass brings timeElapsed to
				// 11000, exceeds the limit and reports 11000 ms as the latency.
				if (mTimeout > 0 && timeElapsed > mTimeout) {
					timeout = true;
					break;
				}

			} while (!mIsAbortRequested);

			if (timeout) {
				updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(mTimeout + 1000), "ms");
				mErrorMsg = mContext.getString(R.string.test_timeout);
			}
		} catch (Exception e) {
			mErrorMsg = Utils.getStackTraceAsString(e);
			e.printStackTrace();
		} finally {
			Log.d(TAG, "mErrorMsg=" + mErrorMsg);
			if (!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			}

			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));

			// The image path is echoed as the Input output so the result shows which file was
			// uploaded.
			updateOutput(OutParamIndex.INDEX_INPUT, "Input", mImagePath);
			notifyStatusToService();
		}
	}

	@Override
	public void stop() {
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";

		if (mTask != null)
			mTask.cancel(true);

		try {
			// If no image was decoded yet, image is null; the resulting exception is caught here
			// and only logged, and super.stop() still runs.
			image.recycle();
			image = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.stop();

	}

	@Override
	public void init() {
		resetValues();

		super.init();

		for (Param param : mInputParams) {

			if (param.getName().equalsIgnoreCase("Timeout")) {
				mTimeout = Utils.parseInt(param.getValue());
			}
			// Names are matched ignoring case; if a name appears twice, the last value wins.
			if (param.getName().equalsIgnoreCase("Image Path")) {
				mImagePath = param.getValue();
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
			// Converts the latency field itself to seconds, so it holds seconds after this call.
			latency /= 1000;
			
			if (latency < minLatency) {
				score = 100;
			} else if (latency > maxLatency) {
				score = 0;
			} else {
				// Linear between 5 s and 20 s: 12000 ms becomes 12 s and gives (int) (100*8/15) =
				// 53.
				score = (int) (100*(maxLatency - latency)/(maxLatency - minLatency));
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "FACEBOOK PHOTOPOST SCORE: " + score);
		
		return score;
	}

}
