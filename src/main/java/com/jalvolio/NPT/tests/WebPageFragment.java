/*
 * Hosts the WebView that performs the page load for the WebPageLoadTest currently selected in
 * ScriptRunnerService and reports the measurements back to it. onCreateView wipes the cache,
 * cookies and WebView databases, attaches the callbacks and issues the load. It then stamps the
 * start time and the device's received-byte counter. While the page loads, the chrome client
 * streams progress to the test. On page finish, the view client computes latency and throughput,
 * writes the outputs, tears the WebView down and calls endTest to wake the thread waiting in
 * WebPageLoadTest.startActivity.
 */
package com.jalvolio.NPT.tests;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.experiencemeprotest.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.util.EncodingUtils;

public class WebPageFragment extends Fragment {
    private static final String TAG = "NPTAppWebPageFragment";
    public WebPageLoadTest mTestCommand = null;
    private WebView mWebView;
    private String mUrl;
    private String mLoadMethod;
    public static final int WAP_ON_PROGRESS_CHANGE = 0;
    public static final int WAP_ON_PAGE_STARTED = 1;
    public static final int WAP_ON_PAGE_FINISHED = 2;
    public static final int WAP_ON_RECEIVE_ERROR = 3;
    public static final int WAP_ON_PAUSE = 4;
    /**
     * Total bytes received by the whole device at load start, from TrafficStats, so the byte count
     * also includes any other traffic in that interval.
     */
    long mLastRx = 0;
    /**
     * Created with the fragment, so the work posted by unloadWebView runs on the looper of the
     * thread that constructed the fragment.
     */
    private Handler progressBarHandler = new Handler();
    private long startDT = -1;
    private long doneDT = -1;
    private Timer finishTimer = null;

    private volatile Timer mTransferTimeoutTimer = null;

    /**
     * Milliseconds from startDT to the first progress callback; it stays -1, and is reported as
     * -1, if no progress callback ran.
     */
    private long mTimeToFirstProgress = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on each view creation; startDT gets its real value only after the load call below.
        doneDT = startDT = 0;
        View view = inflater.inflate(R.layout.web_page_load_activity, container, false);
        // With a negative index no test is selected, so the view is returned empty and nothing
        // loads.
        if (ScriptRunnerService.mCurrTestIndex < 0) {
            Log.d(TAG, "ScriptRunnerService.mCurrTestIndex is negative. something is fishy.");
        } else {
            mWebView = (WebView) view.findViewById(R.id.webView1);
            // The list entry at the current index must be a WebPageLoadTest, or this cast throws.
            mTestCommand = (WebPageLoadTest) ScriptRunnerService.mTestList.get(ScriptRunnerService.mCurrTestIndex);
            Log.d(TAG, "timout=" + mTestCommand.mTimeout + ", transferTO=" + mTestCommand.mTransferTimeout);
            TextView title = (TextView) view.findViewById(R.id.fragment_title);
            if (mTestCommand.mURL.startsWith("https://www.google.co.in/maps"))
                title.setText("Google Map");
            else
                title.setText(mTestCommand.mURL);
            mUrl = mTestCommand.mURL;
            // The method is fixed to GET here, so the load step below always takes the loadUrl
            // branch.
            mLoadMethod = "GET";

            // History, form data, cache, WebView databases and cookies are cleared so each run
            // fetches the page afresh rather than reusing earlier runs.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.getSettings().setAppCacheMaxSize(1);
            getActivity().deleteDatabase("webview.db");
            getActivity().deleteDatabase("webviewCache.db");
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            mWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView pView, int pNewProgress) {
                    if (!mTestCommand.mIsAbortRequested) {
                        cancelTransferTimeoutTimer();
                        // Only the first progress callback sets this value; later ones leave it
                        // unchanged.
                        if (mTimeToFirstProgress == -1) {
                            mTimeToFirstProgress = (System.currentTimeMillis() - startDT);
                        }
                        notifyProgressUpdate(pNewProgress);
                        // Progress 100 is not forwarded here; onPageFinished reports the finished
                        // state with progress 100 itself.
                        if (pNewProgress != 100) {
                            mTestCommand.updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
                            mTestCommand.updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(pNewProgress));
                            mTestCommand.notifyStatusToService();
                        }
                        super.onProgressChanged(pView, pNewProgress);
                    }
                }


                private void cancelTransferTimeoutTimer() {
                    if (mTransferTimeoutTimer != null) {
                        try {
                            mTransferTimeoutTimer.cancel();
                            mTransferTimeoutTimer = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView pView, String pUrl, Bitmap pFavicon) {
                    Log.d(TAG, "onPageStarted");
                    if (!mTestCommand.mIsAbortRequested) {
                        // A new page start marks the page as not yet done and cancels any pending
                        // finish timer.
                        doneDT = -1;
                        cancelFinalTimer();
                        super.onPageStarted(pView, pUrl, pFavicon);
                    }
                }

                public void onPageFinished(WebView pView, String pUrl) {
                    Log.d(TAG, "onPageFinished");
                    if (!mTestCommand.mIsAbortRequested) {
                        // Latency runs from startDT to this moment; a start at t and a finish at t
                        // + 2000 gives 2000 ms.
                        doneDT = System.currentTimeMillis();
                        cancelFinalTimer();
                        long byteDownloaded = 0;
                        float downloadThrpt = 0;
                        long currRx = TrafficStats.getTotalRxBytes();
                        long latency = doneDT - startDT;
                        // If the start counter read 0, throughput is skipped and reported as 0
                        // bytes and 0 Kbps. Otherwise bytes × 8 / 1000 gives kilobits, divided by
                        // seconds: 500000 bytes over 2000 ms gives 4000 kbit / 2 s = 2000 Kbps.
                        if (mLastRx != 0) {
                            byteDownloaded = (currRx - mLastRx);
                            downloadThrpt = byteDownloaded * 8.0f / 1000 / (latency / 1000.0f);
                            Log.d(TAG, "byteDownloaded=" + byteDownloaded + ", downloadThrpt=" + downloadThrpt);
                        }
                        mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT1, "Page load latency", String.valueOf(latency), "ms");
                        mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT2, "Time to first progress", String.valueOf(mTimeToFirstProgress), "ms");
                        mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT3, "Byte downloaded", String.valueOf(byteDownloaded), "Bytes");
                        mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT4, "Data throughput", String.valueOf(downloadThrpt), "Kbps");
                        // The NAME output tells map navigation loads from plain page loads by URL
                        // prefix, the same test used for the title in onCreateView.
                        if (mTestCommand.mURL.startsWith("https://www.google.co.in/maps"))
                            mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT5, "NAME", "NAVIGATION");
                        else
                            mTestCommand.updateOutput(OutParamIndex.INDEX_OUTPUT5, "NAME", "WEBPAGE_LOAD");
                        mTestCommand.updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
                        mTestCommand.updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
                        // getActivity can return null once the fragment is detached; the
                        // system-state output is then left out.
                        if (getActivity() != null)
                            mTestCommand.updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(getActivity().getApplicationContext()));
                        // The Input output gets the URL with commas swapped for '#', the same form
                        // WebPageLoadTest writes on its failure path.
                        String url = mTestCommand.mURL.replace(',', '#');
                        mTestCommand.updateOutput(OutParamIndex.INDEX_INPUT, "Input", url);

                        super.onPageFinished(pView, pUrl);
                        // Teardown is queued before endTest, so the WebView removal is already
                        // posted when the test thread resumes and sends its unload request.
                        unloadWebView();
                        mTestCommand.endTest();
                    }
                }


                public void onReceivedError(WebView pView, int pErrorCode, String pDescription, String pFailingUrl) {
                    Log.d(TAG, "onReceivedError");
                    // Records the error for the test but does not end it; ending is left to
                    // onPageFinished, stop or the test's own timeout.
                    mTestCommand.mErrorMsg = pErrorCode + ":" + pDescription;
                    mTestCommand.updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", pErrorCode + ":" + pDescription);
                    super.onReceivedError(pView, pErrorCode, pDescription, pFailingUrl);
                }


            });
            // Request headers asking servers and intermediaries not to return a cached copy.
            Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
            noCacheHeaders.put("Pragma", "no-cache");
            noCacheHeaders.put("Cache-Control", "no-cache");
            if (mLoadMethod.equalsIgnoreCase("get"))
                mWebView.loadUrl(mUrl, noCacheHeaders);
            else
                mWebView.postUrl(mUrl, EncodingUtils.getBytes(mLoadMethod, "BASE64"));
            // Stamped right after the load is issued; latency and time to first progress both
            // count from here.
            startDT = System.currentTimeMillis();
            mLastRx = TrafficStats.getTotalRxBytes();
        }
        return view;
    }

    private void notifyProgressUpdate(int pNewProgress) {
        Log.i(TAG, "Progress:" + pNewProgress + ", isAborted:" + mTestCommand.mIsAbortRequested);
        // If the test has been aborted by the time this runs, the WebView is torn down instead.
        if (mTestCommand.mIsAbortRequested) {
            unloadWebView();
        } else {
            Bundle b = new Bundle();
            b.putInt("Progress", pNewProgress);
            if (mTimeToFirstProgress != -1)
                b.putLong("KPI_TIME_TO_FIRST_PROGRESS", mTimeToFirstProgress);
        }
    }


    /**
     * Once finishTimer is null, repeated calls do nothing; errors from cancel or purge are only
     * logged.
     */
    protected void cancelFinalTimer() {
        if (finishTimer != null) {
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
        // Cancels any pending finish timer so it cannot run after the view is destroyed.
        cancelFinalTimer();
        Log.d(TAG, "onDestroyView WebPage Fragment");
        super.onDestroyView();
    }

    public void unloadWebView() {
        // Runs through progressBarHandler so the WebView is touched on that handler's thread; the
        // null check makes any later unload do nothing.
        progressBarHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    Log.d(TAG, "unloadView++");
                    mWebView.stopLoading();
                    mWebView.removeAllViews();
                    // Requires the WebView's parent in the layout to be a LinearLayout; the
                    // WebView is removed from it before destroy.
                    final LinearLayout ll = (LinearLayout) mWebView.getParent();
                    ll.removeView(mWebView);
                    mWebView.destroy();
                    mWebView = null;
                    Log.d(TAG, "unloadView--");
                }
            }
        });

    }


}
