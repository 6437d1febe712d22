/*
 * Drives a web page load test whose page is loaded by WebPageFragment. start loads the inputs and
 * publishes an idle state. startActivity then broadcasts a request and blocks on a lock until
 * endTest is called (by the fragment on page finish, or by stop) or mTimeout passes. Whatever the
 * outcome, it broadcasts a second request, logged as the unload request, and reports status. On
 * timeout, abort or exception it fills the outputs itself, using a latency of mTimeout plus 1000
 * ms. getScore maps the latency output onto 0 to 100.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.experiencemeprotest.R;

public class WebPageLoadTest extends TestCommand {
	protected String TAG = "NPTAppWebPageLoadTest";

    public int mTransferTimeout;
	public String mURL;

    /**
     * Created afresh in each startActivity before the request is broadcast; endTest synchronizes
     * on it.
     */
    private Object lock;
    /**
     * Volatile and checked while holding the lock, so an endTest that runs before the wait begins
     * is not missed.
     */
    private volatile boolean isNotifiedFromActivity = false;


	
	public WebPageLoadTest(Context context, Command cmd, int pos) {
		super(context, cmd, pos);
	}
 
	@Override
	public void start() {
		init();

		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));

		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
		mCallback.onStatusChangeListener(mOutputParams);
		startActivity();
		super.start();
	}

	void startActivity(){
		try {
            lock = new Object();
            Intent intent = new Intent("FRAGMENT_REQUEST");
            // The same action and ARG1 are sent again with WHAT 201 in the finally block.
            intent.putExtra("WHAT", 200);
            intent.putExtra("ARG1", TestConstant.TestType.WEBPAGE_LOAD.ordinal());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            synchronized (lock) {
                // An endTest that came first has already set the flag, and nothing is waited for.
                if (mTimeout < 0 && !isNotifiedFromActivity) {
                    lock.wait();
                } else if (!isNotifiedFromActivity) {
                    // A negative mTimeout waits with no limit; otherwise the wait is capped at
                    // mTimeout ms. Under Object.wait rules, a value of 0 also waits with no limit.
                    lock.wait(mTimeout);
                }
            }
            // A flag that is still false means the wait timed out, so the timeout message becomes
            // the error.
            if (!isNotifiedFromActivity)
                mErrorMsg = mContext.getString(R.string.test_timeout);
        }catch (Exception  e) {
            mErrorMsg = Utils.getStackTraceAsString(e);
            e.printStackTrace();
        }finally {
			if (!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
                // On failure the reported latency is mTimeout + 1000 ms. With the default of
                // 100000 ms that is 101 s, which getScore turns into 0.
                updateOutput(OutParamIndex.INDEX_OUTPUT1, "Page load latency", String.valueOf(mTimeout + 1000), "ms");
                if (mURL.startsWith("https://www.google.co.in/maps"))
                    updateOutput(OutParamIndex.INDEX_OUTPUT5, "NAME", "NAVIGATION");
                else
                    updateOutput(OutParamIndex.INDEX_OUTPUT5, "NAME", "WEBPAGE_LOAD");
				updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
				updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
				updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
				String url = mURL.replace(',','#');
				updateOutput(OutParamIndex.INDEX_INPUT, "Input", url);
				Log.d(TAG, "notifyStatusToService=with 100 progress");
			}
            Log.d(TAG, "Sending FRAGMENT_UNLOAD_REQUEST"+mErrorMsg);
            Intent intent = new Intent("FRAGMENT_REQUEST");
            intent.putExtra("WHAT", 201);
            intent.putExtra("ARG1", TestConstant.TestType.WEBPAGE_LOAD.ordinal());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            notifyStatusToService();
        }
	}
	 
	@Override
	public void stop() {
		mIsAbortRequested = true;
		mErrorMsg = "User Aborted";
		// If startActivity is waiting, its finally block later replaces this error cause with
		// mErrorMsg.
		updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
		super.stop();
        // Wakes the thread blocked in startActivity so it finishes at once instead of at the
        // timeout.
        endTest();
	}

    public void endTest() {
        isNotifiedFromActivity = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

	@Override
	public void init() {
		// Defaults of 100 s and 90 are set before the inputs are read, so a missing Timeout input
		// keeps them; a Timeout input sets both fields to the same millisecond value.
		mTimeout = 100 * 1000;
        mTransferTimeout = 90;
		resetValues();
		super.init();
		for (Param param : mInputParams) {
			Log.d(TAG, "name=" + param.getName() + ", val=" + param.getValue());
			if (param.getName().equalsIgnoreCase("URL"))
				mURL = param.getValue();
            else  if (param.getName().equalsIgnoreCase("Timeout")){
				mTimeout = Utils.convertInMs(Utils.parseInt(param.getValue()), param.getUnit());
                mTransferTimeout = mTimeout;
            }
		}
	}
 
	private void resetValues() {
		mOutputParams.clear();
		mErrorMsg = "";
        // Cleared so that a rerun waits again instead of seeing the previous run's notification.
        isNotifiedFromActivity = false;
	}

    //Calculate score for WEBPAGE here
    //For web browsing scores will be differentiated based on Page load latency
    @Override
    public int getScore() {
        //Normal case: If latency < 3 scre is 100
        //             If latency > 15 score is 0
        //            In between linear interpolation is applied
        int score = 0;
        float min = 3;
        float max = 15;

        try {
            // Reads the page load latency output in ms; if it is missing or not an integer, the
            // exception is caught and the score stays 0.
            float lat = Integer.parseInt(mOutputParams.get(OutParamIndex.INDEX_OUTPUT1).getValue());
            lat = lat / 1000.0f;  //time value is in sec

            // Example: 9000 ms gives (15 - 9) × 100 / 12 = 50. A 10 s timeout's failure value of
            // 11000 ms gives 33.
            if (lat < min)
                score = 100;
            else if (lat > max)
                score = 0;
            else
                score = (int) (((max - lat) * 100) / (max - min));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return score;
    }
}
