/*
 * Measures download capacity by running several HTTP GET downloads of the same source in parallel
 * and reporting throughput, bytes and progress through the output params and the callback. start
 * reads the inputs, starts one worker thread per configured count, each running download, and then
 * blocks in one of two monitor loops that poll once a second. Workers and monitor share two
 * per-thread arrays, a status slot and a byte-count slot; each slot is written by its own worker
 * and summed by the monitor. The abort flag, set by stop or by the monitor, tells workers to drop
 * their connection, and a worker marks its slot FINISHED when it exits.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.experiencemeprotest.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class CapacityDLTest extends TestCommand {

    /**
     * The status values are chosen so that the sum of the array shows the phase: with n threads,
     * all IDLE sums to -n, all RUNNING to 0 and all FINISHED to n.
     */
    private final int IDLE = -1;
    private final int RUNNING = 0;
    private final int FINISHED = 1;
    /**
     * Multiplier for both HTTP timeouts when the test is time-bound.
     */
    private final int safeTimeoutMutiplyFactor = 10;

    private String mSourcePath;
    private String mTargetPath;
    private String mFileName;
    private long mFileSize;
    private int mTransferTimeout;
    private int mConnectionTimeout;
    private int mBufferSize;
    private int mThreadCount;
    private boolean isTimeBound;
    private long mStartTime;
    /**
     * Indexed by the worker's thread name. The byte counts trail the real totals because each
     * worker publishes only every few reads.
     */
    private volatile long[] mDownloadedByteCountArray;
    private volatile int[] mRunningStatusArray;
    protected String TAG = "NPTAppCapacityDLTest";
    float mDataThroughput = 0.0f;
    int intermediateAvgSpeed = 0;
    /**
     * Wall-clock time when the status sum first reached zero in time-bound mode; -1 means the
     * measuring window has not opened yet.
     */
    private long mAllThreadActiveTime;

    public CapacityDLTest(Context pContext, Command pCommand, int testId) {
        super(pContext, pCommand, testId);
        this.mAllThreadActiveTime = -1;
    }

    /**
     * Runs on the caller's thread and does not return until a monitor loop breaks. init must run
     * first because it sets mThreadCount, which sizes the arrays.
     */
    @Override
    public void start() {
        init();

        updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
        updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
        // Publishes the IDLE snapshot before any worker starts.
        mCallback.onStatusChangeListener(this.mOutputParams);

        mStartTime = System.currentTimeMillis();
        // The arrays are built after init, because resetValues sets them to null.
        mDownloadedByteCountArray = new long[mThreadCount];
        mRunningStatusArray = new int[mThreadCount];

        for (int i = 0; i < mThreadCount; i++) {

            mDownloadedByteCountArray[i] = 0;
            mRunningStatusArray[i] = IDLE;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    download();
                }
            });
            // The name carries the slot index, which download parses back with Integer.valueOf, so
            // it has to be set before the thread starts.
            t.setName(String.valueOf(i));
            t.start();
        }
        if (this.isTimeBound)
            checkAndFinishTimeBoundTest();
        else
            checkAndFinishTest();
        super.start();
    }

    /**
     * Time-bound monitor: it waits for the downloads to ramp up, then measures throughput over a
     * 10 second window that opens when the status sum first hits zero. mTimeout only scales the
     * progress figure: it starts at three times the transfer timeout and moves to elapsed + 10 s
     * once the window is set.
     */
    private void checkAndFinishTimeBoundTest() {
        long totalBytes;
        this.mTimeout = this.mTransferTimeout * 3;
        int ttfb = 0;
        long offsetByteCount = 0;
        try {
            while (true) {
                Thread.sleep(1000);
                if (mIsAbortRequested) {
                    updateOutput(OutParamIndex.INDEX_INPUT, "Input", String.valueOf(mThreadCount));
                    updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
                    updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
                    mCallback.onStatusChangeListener(this.mOutputParams);
                    break;
                }

                totalBytes = mThreadCount * mFileSize;

                long totalDownloadBytes = 0;
                int overallThreadStatus = 0;
                for (int j = 0; j < mThreadCount; j++) {
                    totalDownloadBytes += mDownloadedByteCountArray[j];
                    overallThreadStatus += mRunningStatusArray[j];
                }
                int totalElapedMs = (int) (System.currentTimeMillis() - mStartTime);
                // Ends the run as a network failure when no worker has published any bytes within
                // 10 s of start.
                if ((totalElapedMs >= (10 * 1000)) && totalDownloadBytes == 0) {
                    mIsAbortRequested = true;
                    mErrorMsg = mContext.getString(R.string.test_network_fail);
                    updateOutput(OutParamIndex.INDEX_INPUT, "Input", String.valueOf(mThreadCount));
                    updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
                    updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
                    updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
                    mCallback.onStatusChangeListener(this.mOutputParams);
                    break;
                }
                // Records time to first byte on the first tick where any slot has left IDLE; with
                // four threads, for example, a sum of -3 against -4.
                if (ttfb == 0 && (overallThreadStatus) > mThreadCount * IDLE) {
                    ttfb = totalElapedMs;
                }
                // If 10 s pass after the first byte and some thread is still IDLE, the bytes seen
                // so far become the window's baseline and the progress scale is reset. Only IDLE
                // is negative, so a negative sum proves that at least one thread is IDLE.
                if (offsetByteCount == 0 && (totalElapedMs - ttfb >= 10 * 1000) && (overallThreadStatus) < 0) {
                    offsetByteCount = totalDownloadBytes;
                    mTimeout = totalElapedMs + 10 * 1000;
                }
                // The window opens on the first tick where the sum is zero, for example with every
                // thread RUNNING (one IDLE and one FINISHED also cancel out). Bytes already
                // downloaded become the offset unless the branch above already took one.
                if (this.mAllThreadActiveTime == -1 && overallThreadStatus == 0) {
                    this.mAllThreadActiveTime = System.currentTimeMillis();
                    if (offsetByteCount == 0)
                        offsetByteCount = totalDownloadBytes;
                    mTimeout = totalElapedMs + 10 * 1000;
                    Log.d(TAG, "Resetting ALL Thread started");
                }
                int activeDownloadTime = 0;
                if (this.mAllThreadActiveTime > 0) {
                    activeDownloadTime = (int) (System.currentTimeMillis() - this.mAllThreadActiveTime);
                }
                if (activeDownloadTime > 0) {
                    // Bytes × 8 per ms equals kbit/s, so the result is in Kbps; for example,
                    // 2,500,000 bytes over 10,000 ms gives 20,000,000 / 10,000 = 2000. The
                    // division is done on integers, so any fraction is dropped before the float
                    // store.
                    this.mDataThroughput = (totalDownloadBytes - offsetByteCount) * 8 / (activeDownloadTime);
                }
                // Progress is elapsed time against mTimeout, capped at 100; for example, 4000 ms
                // elapsed with mTimeout at 14000 gives about 28.
                double progressPercentage = ((float) (totalElapedMs * 100) / mTimeout);
                if (progressPercentage > 100)
                    progressPercentage = 100;
                updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(this.mDataThroughput), "Kbps");
                updateOutput(OutParamIndex.INDEX_OUTPUT2, "Byte downloaded", String.valueOf(totalDownloadBytes), "Bytes");
                updateOutput(OutParamIndex.INDEX_OUTPUT3, "TimeTaken", String.valueOf(activeDownloadTime), "ms");

                // After 10 s in the window the abort flag stops the workers. If every slot is
                // already FINISHED the loop ends here; otherwise the abort check at the top of the
                // next tick ends it.
                if (activeDownloadTime >= 10 * 1000) {
                    mIsAbortRequested = true;
                    if (overallThreadStatus == mThreadCount) {
                        updateOutput(OutParamIndex.INDEX_INPUT, "Input", String.valueOf(mThreadCount));
                        updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
                        updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
                        mCallback.onStatusChangeListener(this.mOutputParams);
                        break;
                    }
                } else {
                    updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
                    updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf((int) progressPercentage));
                    mCallback.onStatusChangeListener(this.mOutputParams);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Size-bound monitor: once a second it sums the slots, reports progress as a share of threads
     * × file size, and finishes once every thread is FINISHED.
     */
    private void checkAndFinishTest() {
        long totalBytes;
        try {
            while (true) {
                Thread.sleep(1000);
                if (mIsAbortRequested) {
                    updateOutput(OutParamIndex.INDEX_INPUT, "Input", String.valueOf(mThreadCount));
                    updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
                    updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
                    mCallback.onStatusChangeListener(this.mOutputParams);
                    break;
                }

                totalBytes = mThreadCount * mFileSize;

                long totalDownloadBytes = 0;
                int overallThreadStatus = 0;
                for (int j = 0; j < mThreadCount; j++) {
                    totalDownloadBytes += mDownloadedByteCountArray[j];
                    overallThreadStatus += mRunningStatusArray[j];
                }

                // Long division runs before the double store, so progress moves in whole percents;
                // for example, 1,000,000 of 3,000,000 bytes gives 33.
                double progressPercentage = 100 * totalDownloadBytes / totalBytes;
                int totalElapedMs = (int) (System.currentTimeMillis() - mStartTime);
                // Average rate since start, in Kbps as in the time-bound path. The one-second
                // sleep keeps elapsed time above zero on the first tick.
                mDataThroughput = 8 * totalDownloadBytes / (totalElapedMs);

                updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(mDataThroughput), "Kbps");
                // A sum equal to the thread count means every slot is FINISHED, whether each
                // download completed, failed or was aborted.
                if (overallThreadStatus == mThreadCount) {
                    updateOutput(OutParamIndex.INDEX_INPUT, "Input", String.valueOf(mThreadCount));
                    updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
                    updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
                    mCallback.onStatusChangeListener(this.mOutputParams);
                    break;
                }
                updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
                updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf((int) progressPercentage));
                mCallback.onStatusChangeListener(this.mOutputParams);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only raises the flag: workers see it on their next read and the monitor loop on its next
     * tick.
     */
    @Override
    public void stop() {
        mIsAbortRequested = true;
        updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
        super.stop();
    }

    @Override
    public void init() {
        // Clears the previous run's state first, including the output params.
        this.resetValues();
        super.init();

        mFileName = "";
        // Default target directory, replaced if a Target path param is given. The file name
        // defaults to empty, and download then substitutes a fixed name.
        mTargetPath = NPTApplication.STORAGE_DIR.getAbsolutePath() + "/NPT/TestFiles/";
        // Params are matched by name, ignoring case. Unknown names are skipped, and a repeated
        // name keeps its last value.
        for (Param inputParam : mInputParams) {
            if (inputParam.getName().equalsIgnoreCase("Source path"))
                mSourcePath = inputParam.getValue();
            else if (inputParam.getName().equalsIgnoreCase("Target path"))
                mTargetPath = inputParam.getValue();
            else if (inputParam.getName().equalsIgnoreCase("File name"))
                mFileName = inputParam.getValue();
            else if (inputParam.getName().equalsIgnoreCase("File size")) {
                double fileSize = Utils.parseDouble(inputParam.getValue());
                // Converted to bytes using the param's unit. It sets the progress total and the
                // size passed to the storage check.
                this.mFileSize = Utils.convertInBytes(fileSize, inputParam.getUnit());
            } else if (inputParam.getName().equalsIgnoreCase("Transfer timeout")) {
                this.mTransferTimeout = Utils.parseInt(inputParam.getValue());
                // Converted to milliseconds using the param's unit; the connection timeout below
                // is taken without any unit conversion.
                this.mTransferTimeout = Utils.convertInMs(this.mTransferTimeout, inputParam.getUnit());
            } else if (inputParam.getName().equalsIgnoreCase("Connection timeout"))
                this.mConnectionTimeout = Utils.parseInt(inputParam.getValue());
            else if (inputParam.getName().equalsIgnoreCase("Thread count"))
                this.mThreadCount = Utils.parseInt(inputParam.getValue());
            else if (inputParam.getName().equalsIgnoreCase("isTimeBound")) {
                this.isTimeBound = Utils.parseBoolean(inputParam.getValue());
            }
        }
    }

    /**
     * Worker body, run once per thread: it GETs the source, streams the data to its own file when
     * storage allows, and publishes its byte count to its slot. It must run on a thread started by
     * start, since the slot index comes from the thread name.
     */
    public void download() {
        int threadIndex = Integer.valueOf(Thread.currentThread().getName());
        int bufferSize = 1024;
        OutputStream output = null;
        InputStream input = null;
        HttpClient httpClient = null;
        long loopCount = 0, tmpByte;
        long totalDataTransferred = 0;
        try {
            File folder = new File(this.mTargetPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // With a single thread the name is used as is; with more threads, _index is appended
            // so the files don't collide.
            if (TextUtils.isEmpty(mFileName))
                mFileName = "httpDownTestFile";
            // each thread has a file of its own
            File downloadfile = new File(folder, mThreadCount > 1 ? mFileName + "_" + threadIndex : mFileName);
            URL url = new URL(this.mSourcePath);
            httpClient = this.createHttpClient(url);
            HttpGet httpRequest = new HttpGet(url.toURI());
            HttpResponse response = httpClient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                input = new BufferedInputStream(response.getEntity().getContent());

                boolean isSDCardWritable = false;
                // The size is passed in whole MB by integer division, so 5,500,000 bytes gives 5.
                // If the check fails, the data is still read and counted but not saved.
                isSDCardWritable = Utils.checkSdCard(mFileSize / (1024 * 1024));
                if (isSDCardWritable) {
                    output = new FileOutputStream(downloadfile.getAbsolutePath());
                }
                byte data[] = new byte[bufferSize];
                long count = 0;
                // Reading one byte first marks the moment this thread turns RUNNING, which the
                // time-bound monitor uses for time to first byte and for opening its window.
                if ((tmpByte = input.read()) != -1) {
                    this.mRunningStatusArray[threadIndex] = RUNNING;
                    count = 1;
                    totalDataTransferred = totalDataTransferred + count;
                    if (output != null) {
                        output.write((int) tmpByte);
                    }
                    loopCount = 0;
                }

                while ((count = input.read(data)) != -1) {
                    if (!mIsAbortRequested) {
                        totalDataTransferred += count;
                        if (output != null) {
                            output.write(data, 0, (int) count);
                        }
                        // publish the byte count only every few reads
                        if (loopCount < (this.mThreadCount * 5)) {
                            loopCount++;
                        } else {
                            // With four threads the counter climbs to 20 and the 21st read
                            // publishes and resets it, so the slot can trail by up to 21 reads of
                            // 1024 bytes.
                            this.mDownloadedByteCountArray[threadIndex] = totalDataTransferred;
                            Log.d(TAG, "mDownloadedByteCountArray[" + threadIndex + "] = " + totalDataTransferred);
                            loopCount = 0;
                        }
                    } else {
                        Log.d(TAG, "Abort requested.");
                        // Aborting the request and shutting the connection manager ends the
                        // transfer; the client is nulled so that finally does not shut it down a
                        // second time.
                        httpRequest.abort();
                        httpClient.getConnectionManager().shutdown();
                        httpClient = null;
                        break;
                    }

                }
                Log.d(TAG, "after while.");
                // Guarded by the storage flag because output stays null when nothing is saved.
                if (isSDCardWritable) {
                    output.flush();
                    output.close();
                }
                try {
                    Log.d(TAG, "before input close");
                    input.close();
                    Log.d(TAG, "after input close");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A non-200 reply downloads nothing: the thread never turns RUNNING, and finally
                // still marks it FINISHED.
                Log.d(TAG, "errorMsg[" + threadIndex + "] = " + mErrorMsg);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception errorMsg[" + threadIndex + "] = " + mErrorMsg);
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                try {
                    Log.d(TAG, "before httpClient close");
                    httpClient.getConnectionManager().shutdown();
                    Log.d(TAG, "before httpClient close");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "finally++[" + threadIndex + "]");
            // Any error message set on the shared field is copied into the outputs.
            if (!TextUtils.isEmpty(mErrorMsg)) {
                updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
            }
            try {
                // Marking FINISHED on every exit path lets the monitors count this thread as done
                // after success, error or abort.
                this.mRunningStatusArray[threadIndex] = FINISHED;
            } catch (Exception e) {
                // the status array may have been cleared by a reset
            }
            Log.d(TAG, "mRunningStatusArray[" + threadIndex + "] = FINISHED");
        }
        Log.d(TAG, "Thread end[" + threadIndex + "]");
    }

    /**
     * Puts the run's counters, timeouts, flags and outputs back to their start values: -1 for
     * thread count, timeouts and times, null arrays, a cleared abort flag, an empty error message
     * and zero throughput.
     */
    private void resetValues() {

        this.mAllThreadActiveTime = -1;
        this.mStartTime = -1;
        this.isTimeBound = false;
        this.mThreadCount = -1;
        this.mTransferTimeout = -1;
        this.mConnectionTimeout = -1;
        for (int i = 0; i < mThreadCount; i++) {
            mDownloadedByteCountArray[i] = -1;
            mRunningStatusArray[i] = IDLE;
        }
        mDownloadedByteCountArray = null;
        mRunningStatusArray = null;
        mIsAbortRequested = false;
        mErrorMsg = "";
        intermediateAvgSpeed = 0;
        mDataThroughput = 0.0f;

        mOutputParams.clear();
        Log.d(TAG, "RESETTING All values");
    }

    /**
     * Builds an Apache HttpClient with redirects on, HTTP/1.1 and the configured timeouts. Both
     * branches are the same except that https URLs also get an https scheme on port 443 backed by
     * CustomSslSocketFactory. Returns null if building the client throws.
     */
    public DefaultHttpClient createHttpClient(URL requestURL) throws Exception {
        DefaultHttpClient mHttpClient;
        if (requestURL.getProtocol().equalsIgnoreCase("https")) {
            try {

                mHttpClient = null;

                BasicHttpParams basichttpparams = new BasicHttpParams();
                basichttpparams.setParameter("http.protocol.handle-redirects", true);
                HttpProtocolParams.setVersion(basichttpparams, HttpVersion.HTTP_1_1);

                // A negative value, such as the -1 left by resetValues, leaves the timeout unset.
                // In time-bound mode the value is multiplied by 10, so 3000 ms becomes 30000 ms.
                if (mConnectionTimeout >= 0) {
                    int timeout = mConnectionTimeout;
                    if (isTimeBound) {
                        timeout = mConnectionTimeout * safeTimeoutMutiplyFactor;
                    }
                    HttpConnectionParams.setConnectionTimeout(basichttpparams, timeout);
                }
                if (mTransferTimeout >= 0) {
                    int timeout = mTransferTimeout;
                    if (isTimeBound) {
                        timeout = mTransferTimeout * safeTimeoutMutiplyFactor;
                    }
                    HttpConnectionParams.setSoTimeout(basichttpparams, timeout);
                }
                if (mBufferSize >= 0) {
                    HttpConnectionParams.setSocketBufferSize(basichttpparams, mBufferSize);
                }

                SchemeRegistry schemeregistry = new SchemeRegistry();
                schemeregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeregistry.register(new Scheme("https", new CustomSslSocketFactory(), 443));

                ThreadSafeClientConnManager threadsafeclientconnmanager = new ThreadSafeClientConnManager(
                        basichttpparams, schemeregistry);

                mHttpClient = new DefaultHttpClient(threadsafeclientconnmanager, basichttpparams);

            } catch (Throwable e) {
                e.printStackTrace();
                mHttpClient = null;
            }
        } else {
            try {
                mHttpClient = null;

                BasicHttpParams basichttpparams = new BasicHttpParams();
                basichttpparams.setParameter("http.protocol.handle-redirects", true);
                HttpProtocolParams.setVersion(basichttpparams, HttpVersion.HTTP_1_1);

                // Same rules as the https branch: a negative value skips the timeout, and
                // time-bound mode multiplies it by 10.
                if (mConnectionTimeout >= 0) {
                    int timeout = mConnectionTimeout;
                    if (isTimeBound) {
                        timeout = mConnectionTimeout * safeTimeoutMutiplyFactor;
                    }
                    HttpConnectionParams.setConnectionTimeout(basichttpparams, timeout);
                }
                if (mTransferTimeout >= 0) {
                    int timeout = mTransferTimeout;
                    if (isTimeBound) {
                        timeout = mTransferTimeout * safeTimeoutMutiplyFactor;
                    }
                    HttpConnectionParams.setSoTimeout(basichttpparams, timeout);
                }
                if (mBufferSize >= 0) {
                    HttpConnectionParams.setSocketBufferSize(basichttpparams, mBufferSize);
                }

                SchemeRegistry schemeregistry = new SchemeRegistry();
                schemeregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                ThreadSafeClientConnManager threadsafeclientconnmanager = new ThreadSafeClientConnManager(
                        basichttpparams, schemeregistry);

                mHttpClient = new DefaultHttpClient(threadsafeclientconnmanager, basichttpparams);

            } catch (Throwable e) {
                e.printStackTrace();
                mHttpClient = null;
            }
        }
        return mHttpClient;
    }

    /**
     * Maps throughput to a 0–100 score: Kbps / 1000 gives Mbps, scaled linearly so that 21 Mbps or
     * more scores 100. For example, 10,500 Kbps gives 10.5 / 21 × 100 = 50.
     */
    @Override
    public int getScore() {
        float min = 0f;
        float max = 21.0f;
        float output = this.mDataThroughput / 1000;
        int score = 0;
        if (output >= max) {
            score = 100;
        } else if (output <= min) {
            score = 0;
        } else {
            score = (int) ((output / max) * 100);
        }
        return score;
    }
}
