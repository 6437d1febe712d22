/*
 * Runs one YouTube playback test inside a WebView. onCreateView takes the current YouTubeVideoTest
 * from the script runner's list, loads a bundled HTML page with that test's video id, size and
 * resolution, and exposes a JavaScript bridge to the page. The page reports the duration and
 * playback events through that bridge. sendEvent turns each event into running-state outputs; on
 * the end event it computes the final metrics, publishes them, tears the WebView down and calls
 * the test's endTest to release its waiting thread. Teardown is posted to a Handler so that
 * WebView calls leave the bridge thread.
 */
package com.jalvolio.NPT.tests;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.experiencemeprotest.R;

import java.util.Timer;

public class YouTubeFragment extends Fragment {
	private final static String TAG = "NPTAppWebPageFragment";
	public static final int WAP_ON_PROGRESS_CHANGE = 0;
	public static final int WAP_ON_PAGE_STARTED = 1;
	public static final int WAP_ON_PAGE_FINISHED = 2;
	public static final int WAP_ON_RECEIVE_ERROR = 3;
	public static final int WAP_ON_PAUSE = 4;

	public YouTubeVideoTest mTestCommand = null;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed the
	 * fragment; unloadVideoView relies on this.
	 */
	private Handler progressBarHandler = new Handler();
	private Timer finishTimer = null;
	private volatile Timer mTransferTimeoutTimer = null;

	private long mTimeToFirstProgress = -1;
	private int mVideoDuration = 0;// in seconds
	private int mProgress = 0;
	/**
	 * -1 means no BufferStart has arrived yet; only the event time of the first one is kept.
	 */
	private long mTimeToStartBuffer = -1;
	private int mBufferingCount = 0;
	/**
	 * -1 until the first ReadyToPlay, which also takes the starting received-byte snapshot used
	 * for throughput.
	 */
	private long mTimeToStart = -1;
	private long mTimeToEnd = -1;
	private long mRxByteCountStart = -1;
	private long mRxByteCountEnd = -1;
	private int mDownloadTime = -1;
	private int mVideoLatency = -1;
	private String mAvgVideoRes = "";
	private float mThroughput = 0;

	private WebView mWebView;
	View rootView;

	public YouTubeFragment() {
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.web_page_load_activity, container,
				false);
		mWebView = (WebView) rootView.findViewById(R.id.webView1);

		// The cast assumes the runner's current entry is a YouTubeVideoTest; any other test type
		// throws ClassCastException here.
		mTestCommand = (YouTubeVideoTest) ScriptRunnerService.mTestList
				.get(ScriptRunnerService.mCurrTestIndex);

		TextView title = (TextView) rootView.findViewById(R.id.fragment_title);
		title.setText("YouTube video id: "+mTestCommand.mVideoId);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Flush cache
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);

		// Lets the page start playback without a touch, since no user interaction takes place
		// during a scripted test.
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		/* register JS interface */
		mWebView.addJavascriptInterface(new JavaScriptHandler(YouTubeFragment.this), "MyHandler");

		// The query values come from fields that YouTubeVideoTest.init filled from the test's
		// input params.
		mWebView.loadUrl("file:///android_asset/youtube.htm?videoid="
				+ mTestCommand.mVideoId + "&width=" + mTestCommand.mWidth
				+ "&height=" + mTestCommand.mHeight + "&resolution="
				+ mTestCommand.mRes);

		return rootView;
	}

	/**
	 * Registered as MyHandler. WebView invokes its annotated methods on its own background thread,
	 * not the UI thread, so they only store values or forward to the fragment.
	 */
	public class JavaScriptHandler {
		// html code have capability to invoke this method
		YouTubeFragment parentFragment;

		public JavaScriptHandler(YouTubeFragment fragment) {
			parentFragment = fragment;
		}

		@JavascriptInterface
		public void sendEvent(String eventName, long eventTime, String val) {
			parentFragment.sendEvent(eventName, eventTime, val);
		}

		@JavascriptInterface
		public void setDuration(int duration) {
			// Must arrive before VideoEnd for the latency subtraction; if it never arrives, the
			// duration stays 0 and the latency equals the raw reported time.
			mVideoDuration = duration;
			Log.d(TAG, "duration set to =" + mVideoDuration);
		}

	}

	public void sendEvent(String eventName, long eventTime, String val) {
		Log.d(TAG, "sendEvent eventName=" + eventName + ", eventTime="
				+ eventTime + ", val=" + val);
		if ("VideoEnd".equalsIgnoreCase(eventName)) {
			// val is read as "time,resolution": for example, "65000,640x360" with a 60 s duration
			// gives latency 65000 - 60000 = 5000 ms and average resolution "640x360".
			String[] tmp = val.split(",");
			mVideoLatency = Utils.parseInt(tmp[0]) - (mVideoDuration * 1000);
			mAvgVideoRes = tmp[1];
			mTestCommand.updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			mTestCommand.updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", "100");
			mTestCommand.updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(getActivity()));
			mTestCommand.updateOutput(OutParamIndex.INDEX_INPUT, "Input", mTestCommand.mVideoId);
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT1, "Video Latency", String.valueOf(mVideoLatency),"ms");
			Log.d(TAG, "TimeToStartBuffer="+mTimeToStartBuffer+", mTimeToStart="+mTimeToStart+", val="+String.valueOf(mTimeToStartBuffer - mTimeToStart));
			// This is the gap between the first BufferStart and the first ReadyToPlay event times;
			// if neither event arrived, both are -1 and it reports 0.
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT2, "TimeToStartBuffer", String.valueOf(mTimeToStartBuffer - mTimeToStart));
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT3, "VideoDuration", String.valueOf(mVideoDuration));
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT4, "BufferCountDuringPlay", String.valueOf(mBufferingCount));
			// For example, 2,000,000 bytes over a download time of 4000 gives 16,000,000 / 4000 =
			// 4000, reported as "4.0".
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT5, "Throughput", String.valueOf((mThroughput) / 1000), "Mbps");
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT6, "AvgResolution", mAvgVideoRes);
			mTestCommand.notifyStatusToService();
			// Unloads with isAborted false, so the posted task neither stops the video nor calls
			// endTest; the explicit endTest below wakes the test thread.
			unloadVideoView(false);
			mTestCommand.endTest();
		} else {
			if ("Buffering".equalsIgnoreCase(eventName)) {
				mProgress = Utils.parseInt(val);
				notifyProgressUpdate(mProgress);
			} else if ("BufferStart".equalsIgnoreCase(eventName)) {
				// val carries the running count, so it replaces the stored value rather than
				// adding to it.
				mBufferingCount = Utils.parseInt(val);
				if (mTimeToStartBuffer < 0) {
					mTimeToStartBuffer = eventTime;
				}
			} else if ("BufferingEnd".equalsIgnoreCase(eventName)) {
				mDownloadTime = Utils.parseInt(val);
				// These are bytes received by the whole app uid, so any other traffic from this
				// app in the same window is counted too.
				mRxByteCountEnd = TrafficStats
						.getUidRxBytes(android.os.Process.myUid());
				mTimeToEnd = eventTime;
				// Long division happens before the float conversion, so any fraction is dropped.
				mThroughput = ((mRxByteCountEnd - mRxByteCountStart) * 8)
						/ mDownloadTime;
			} else if ("ReadyToPlay".equalsIgnoreCase(eventName)) {
				if (mTimeToStart < 0) {
					mRxByteCountStart = TrafficStats
							.getUidRxBytes(android.os.Process.myUid());
					mTimeToStart = eventTime;
				}
			}
			// Every non-end event republishes the running state with OUTPUT1 set to NA, so latency
			// appears only on the end event.
			mTestCommand.updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
			mTestCommand.updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(mProgress));
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT1, "", "NA");
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT2, "Event Name", eventName);
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT3, "TimeStamp", String.valueOf(eventTime));
			mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT4, "Event Param", val);
			mTestCommand.notifyStatusToService();
		}
	}

	/**
	 * A second call finds mWebView null and only logs.
	 */
	public void unloadVideoView(final boolean isAborted) {
		progressBarHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					Log.d(TAG, "unloadVideoView++, aborted=" + isAborted);
					if (isAborted) {
						stopVideo();
					}
					mWebView.removeAllViews();
					// Assumes the WebView's direct parent in the layout is a LinearLayout.
					LinearLayout ll = ((LinearLayout) mWebView.getParent());
					ll.removeView(mWebView);
					mWebView.destroy();
					mWebView = null;
					// For aborts, endTest runs only after the view is destroyed, so the waiting
					// test thread wakes once teardown is done.
					if (isAborted) {
						mTestCommand.endTest();
					}
					Log.d(TAG, "unloadVideoView--");
				} else {
					Log.d(TAG, "unloadVideoView mWebView is null");
				}
			}
		});
	}

	@SuppressLint("NewApi")
	protected void stopVideo() {
		String function = "stopVideo()";
		// evaluateJavascript exists from API 19; older versions run the same call through a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= 19) {
			mWebView.evaluateJavascript(function, null);
		} else {
			mWebView.loadUrl("javascript:" + function);
		}
	}

	private void notifyProgressUpdate(int pNewProgress) {

	}

	/**
	 * purge drops the cancelled tasks, and nulling the reference makes later calls skip this
	 * block.
	 */
	protected void cancelFinalTimer() {
		if (null != finishTimer) {
			Log.d(TAG, "cancelFinalTimer");
			try {
				finishTimer.cancel();
				finishTimer.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finishTimer = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The timer is cancelled before the view is destroyed, so no timer task outlives it.
		cancelFinalTimer();
		Log.d(TAG, "onDestroyView WebPage Fragment");
		super.onDestroyView();
	}
}
