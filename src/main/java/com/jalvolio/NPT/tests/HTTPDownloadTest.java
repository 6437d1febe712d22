/*
 * Runs a timed HTTP GET download as a test command and reports its metrics. start() calls init()
 * to reset results and read the input parameters, then runs download(), then super.start().
 * download() builds an Apache HttpClient through createHttpClient(), stamps connection start,
 * status receipt and first byte, and streams the body to a file when storage allows. It reports
 * progress through updateOutput() and mCallback, and its finally block publishes the final
 * timings, throughputs and any error text. stop() only sets mIsAbortRequested, which the read loop
 * checks between chunks, and getScore() maps the stored data throughput onto 0 to 100.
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
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPDownloadTest extends TestCommand {
	private String mSourcePath;
	private String mTargetPath;
	private String mFileName;
	/**
	 * Size in bytes, converted from the "File size" parameter and its unit; it is used only for
	 * the free-space check.
	 */
	private long mFileSize;
	/**
	 * Milliseconds after convertInMs; it is the socket read timeout, and when time bound it is
	 * also the transfer limit and the base of the progress percentage.
	 */
	private int mTransferTimeout;
	/**
	 * Taken as given with no unit conversion; it is passed to HttpClient as the connect timeout
	 * and compared against the time to first byte.
	 */
	private int mConnectionTimeout;
	/**
	 * Applied to both timeouts when time bound; at 1.0 the timeouts are unchanged.
	 */
	private final float safeTimeoutMutiplyFactor = 1.0f;
	/**
	 * When true, the download stops mTransferTimeout ms after the first byte, and progress is
	 * based on elapsed time rather than bytes.
	 */
	private boolean isTimeBound;
	/**
	 * Wall-clock milliseconds of the first body byte; -1 means no byte was received.
	 */
	private long mFirstByteReceptionTimeStamp;
	private long mConnectionConnectedTimeStamp;
	private long mConnectionInitTimeStamp;
	private HttpClient mHttpClient;
	long mTotalSessionTime;
	float mSessionThroughput;
	int mTimeToFirstByte;
	private long mSetupTime;
	private long mDataTransferLatencyTime;
	float mDataThroughput;
	private int mBufferSize;
	private boolean isAutoCreatedFileRequiredForUpload;
	protected String TAG = "NPTAppHTTPTestCommand";
	/**
	 * Last reported percentage; a new report is sent only after it rises 5 points or reaches 100.
	 */
	private float lastProgress;
	/**
	 * Kbps since the first byte as seen at the latest chunk; it is shown in progress reports and
	 * cleared after each one.
	 */
	int intermediateAvgSpeed;

	public HTTPDownloadTest(Context context, Command cmd, int testId) {
		super(context, cmd, testId);
		lastProgress = 0f;
		intermediateAvgSpeed = 0;
		mFirstByteReceptionTimeStamp = -1l;
		isAutoCreatedFileRequiredForUpload = true;
	}


	@Override
	public void start() {
		// Must run first: it clears mOutputParams and sets the paths and timeouts that download()
		// reads.
		init();
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
		mCallback.onStatusChangeListener(mOutputParams);
		// download() is synchronous, so super.start() runs only after the transfer and the final
		// report are done.
		download();
		super.start();
	}


	@Override
	public void stop() {
		// Only a flag; the read loop sees it at its next chunk, so a blocked read holds the stop
		// until it returns or the socket timeout fires.
		mIsAbortRequested = true;
		updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
		super.stop();
	}

	@Override
	public void init() {
		resetValues();
		super.init();
		mFileName = "";
		// Default target, set before the loop so a "Target path" parameter replaces it.
		mTargetPath = NPTApplication.STORAGE_DIR.getAbsolutePath() + "/NPT/TestFiles/";
		Param param;
		// Names match case-insensitively, unknown names are ignored, and a repeated name keeps its
		// last value.
		for (int i = 0; i < mInputParams.size(); i++) {
			param = mInputParams.get(i);
			Log.d(TAG, "name=" + param.getName() + ", val=" + param.getValue());
			if (param.getName().equalsIgnoreCase("Source path"))
				mSourcePath = param.getValue();
			else if (param.getName().equalsIgnoreCase("Target path"))
				mTargetPath = param.getValue();
			else if (param.getName().equalsIgnoreCase("File name"))
				mFileName = param.getValue();
			else if (param.getName().equalsIgnoreCase("File size")) {
				double size = Utils.parseDouble(param.getValue());
				mFileSize = Utils.convertInBytes(size, param.getUnit());
			} else if (param.getName().equalsIgnoreCase("Transfer timeout")) {
				mTransferTimeout = Utils.parseInt(param.getValue());
				mTransferTimeout = Utils.convertInMs(mTransferTimeout, param.getUnit());
			} else if (param.getName().equalsIgnoreCase("Connection timeout")) {
				mConnectionTimeout = Utils.parseInt(param.getValue());
			} else if (param.getName().equalsIgnoreCase("isTimeBound")) {
				isTimeBound = Utils.parseBoolean(param.getValue());
			}
		}
	}

	/**
	 * Performs the GET and records metrics; every exception is caught into mErrorMsg, so callers
	 * learn of failure only from the published outputs.
	 */
	public void download() {
		long totalDataTransferred = 0l;
		try {
			File rootSDFolder = new File(mTargetPath);
			if (!rootSDFolder.exists()) {
				rootSDFolder.mkdirs();
			}
			// A null or empty name falls back to a fixed file name.
			if (TextUtils.isEmpty(mFileName))
				mFileName = "httpDownTestFile";
			File downloadfile = new File(rootSDFolder, mFileName);

			URL url;
			url = new URL(mSourcePath);

			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.STARTED));
			// Session time, setup time and time to first byte are all measured from this stamp,
			// taken before the client is built.
			mConnectionInitTimeStamp = System.currentTimeMillis();
			mHttpClient = createHttpClient(url);
			HttpGet httpRequest = new HttpGet(url.toURI());
			HttpResponse response = mHttpClient.execute(httpRequest);
			// Any status other than 200 skips the transfer and keeps the reason phrase as the
			// error.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				mConnectionConnectedTimeStamp = System.currentTimeMillis();
				// The library returns -1 when the length is unknown; it is used only as the
				// divisor for byte-based progress.
				long fileLength = response.getEntity().getContentLength();
				//  get inputstream
				InputStream input = new BufferedInputStream(response.getEntity().getContent());
				//write file to sdcard
				OutputStream output = null;
				boolean isSDCardWritable;
				// Bytes to MiB, e.g. 5242880 gives 5; if the check fails, data is still read and
				// counted but not written, so throughput is still measured.
				isSDCardWritable = Utils.checkSdCard(mFileSize / 1048576);
				if (isSDCardWritable) {
					output = new FileOutputStream(downloadfile.getAbsolutePath());
				}
				byte data[] = new byte[1024];
				int count = 0;

				// A one-byte read isolates first-byte timing from the bulk loop; it counts as 1
				// byte of the total.
				int firstByte = input.read();
				Log.d(TAG, "Firstbyte read, size = " + firstByte);
				if (firstByte != -1) {
					mFirstByteReceptionTimeStamp = System.currentTimeMillis();
					// Setup spans from just before the client is built until the status line
					// arrived.
					mSetupTime = mConnectionConnectedTimeStamp - mConnectionInitTimeStamp;
					count++;
					totalDataTransferred += count;
					if (isSDCardWritable) {
						output.write(firstByte);
					}
				}
				// If no byte arrived, the first-byte stamp is still -1, so this value comes out
				// negative.
				mTimeToFirstByte = (int) (mFirstByteReceptionTimeStamp - mConnectionInitTimeStamp);

				// Without a time bound the loop always runs; with one, only when the first byte
				// came within the connection timeout.
				if (!isTimeBound || (isTimeBound && mTimeToFirstByte < mConnectionTimeout)) {
					while ((count = input.read(data)) != -1) {
						if (mIsAbortRequested) {
							Log.d(TAG, "Abort requested.");
							break;
						}
						// Milliseconds since the first byte; it drives both the time limit and the
						// speed.
						int totaltime = (int) (System.currentTimeMillis() - mFirstByteReceptionTimeStamp);
						if (isTimeBound && (totaltime > (mTransferTimeout))) {
							Log.d(TAG, "Time bound download end.");
							break;
						}
						totalDataTransferred += count;
						if (isSDCardWritable) {
							output.write(data, 0, count);
						}
						// Byte-based share, e.g. 512000 of 1024000 bytes gives 50.0.
						float progressPercentage = (float) ((double) (totalDataTransferred * 100L) / fileLength);
						// Speed is computed only after 500 ms; e.g. 250000 bytes over 2000 ms is
						// 2000 kbit over 2 s, or 1000 Kbps.
						if (progressPercentage > 0 && totaltime > 500) {
							int currentSpeed = (int) ((totalDataTransferred * 8f / 1000f) / (totaltime / 1000f));
							if (currentSpeed > 0 && totaltime > 0) {
								intermediateAvgSpeed = currentSpeed;
							}
						}
						if (isTimeBound)
							progressPercentage = ((mTimeToFirstByte + totaltime) * 100) / mTransferTimeout;
						if (progressPercentage > 100f)
							progressPercentage = 100f;
						// Throttles callbacks: after a report at 10, the next one goes out at 15
						// or above, or at 100.
						if ((lastProgress + 5f <= progressPercentage) || (progressPercentage == 100f)) {
							Log.d(TAG, "Download Progress: " + progressPercentage + "%, speed:" + intermediateAvgSpeed);
							updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(intermediateAvgSpeed), "Kbps");
							updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
							updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf((int) (progressPercentage)));
							mCallback.onStatusChangeListener(mOutputParams);
							//reset value for the next interval
							intermediateAvgSpeed = 0;
							lastProgress = progressPercentage;
						}
					}
				} else {
					// Reached when the first byte came too late; the localized network failure
					// text becomes the error.
					if ((!isTimeBound) || (isTimeBound && intermediateAvgSpeed == 0)) {
						// 超时的试验
						Log.d(TAG, "errorMsg=" + mErrorMsg);
						mErrorMsg = mContext.getString(R.string.test_network_fail);
					}
					Log.d(TAG, "Else outside errorMsg=" + mErrorMsg);
				}
				Log.d(TAG, "after while.");
				// Taken before the streams close, so closing time is left out of the data transfer
				// latency.
				long endTime = System.currentTimeMillis();
				if (isSDCardWritable) {
					output.flush();
					output.close();
				}
				// The response stream is closed on its own thread so that download() does not wait
				// for the close.
				final InputStream finalinput = input;
				// close the input stream on a separate thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Log.d(TAG, "before dl input close");
							finalinput.close();
							Log.d(TAG, "after dl input close");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();

				// Kilobits per second from status receipt to loop end, e.g. 1000000 bytes in 4000
				// ms gives 2000 Kbps.
				mDataTransferLatencyTime = (endTime - mConnectionConnectedTimeStamp);
				mDataThroughput = ((totalDataTransferred * 8f / 1000f) / (mDataTransferLatencyTime / 1000f));
			} else {
				mErrorMsg = response.getStatusLine().getReasonPhrase();
				Log.d(TAG, "errorMsg=" + mErrorMsg);
			}
		} catch (Exception e) {
			mErrorMsg = e.getMessage();
			Log.d(TAG, "Exception errorMsg=" + mErrorMsg);
			e.printStackTrace();
		} finally {
			Log.d(TAG, "finally++");
			try {
				// Shutting down the manager releases its connections, and clearing the field lets
				// the next run build a new client.
				if (mHttpClient != null) {
					mHttpClient.getConnectionManager().shutdown();
					mHttpClient = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Measured from the connection start stamp, so it includes setup and also covers runs
			// that ended in an error.
			mTotalSessionTime = System.currentTimeMillis() - mConnectionInitTimeStamp;
			mSessionThroughput = ((totalDataTransferred * 8f / 1000f) / (mTotalSessionTime / 1000f));
			Log.d(TAG, "mTotalSessionTime=" + mTotalSessionTime);
			Log.d(TAG, "mSessionThroughput=" + mSessionThroughput);
			Log.d(TAG, "mSetupTime=" + mSetupTime);
			Log.d(TAG, "mTimeToFirstByte=" + mTimeToFirstByte);
			// These final values replace the interim speed in the throughput slot with
			// mDataThroughput.
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
			updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));

			updateOutput(OutParamIndex.INDEX_INPUT, "Input", mSourcePath);
			updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(mDataThroughput), "Kbps");
			updateOutput(OutParamIndex.INDEX_OUTPUT2, "Time to first byte", String.valueOf(mTimeToFirstByte), "ms");
			updateOutput(OutParamIndex.INDEX_OUTPUT3, "Connection setup time", String.valueOf(mSetupTime), "ms");
			updateOutput(OutParamIndex.INDEX_OUTPUT4, "Session throughput", String.valueOf(mSessionThroughput), "Kbps");
			// Written only when non-empty, so a run without an error keeps whatever the slot
			// already held, such as the text stop() writes.
			if (!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			}
			mCallback.onStatusChangeListener(mOutputParams);
		}
	}

	/**
	 * Returns the per-run state to defaults so a repeated start() carries over no timings,
	 * progress or errors; -1 marks a value not yet measured.
	 */
	private void resetValues() {
		lastProgress = 0;
		mFirstByteReceptionTimeStamp = -1l;
		mSetupTime = -1l;
		mConnectionConnectedTimeStamp = 0l;
		mConnectionInitTimeStamp = 0l;
		mDataTransferLatencyTime = -1;
		mDataThroughput = 0;
		mSessionThroughput = 0;
		mTotalSessionTime = 0l;
		mTimeToFirstByte = 0;
		mOutputParams.clear();
		isTimeBound = false;
		intermediateAvgSpeed = 0;
		mErrorMsg = "";
	}

	/**
	 * Builds an HTTP/1.1 client with redirects and the configured timeouts; for https it registers
	 * both the http and https schemes, otherwise only http on 80. Any Throwable is printed and the
	 * caller gets null.
	 */
	public DefaultHttpClient createHttpClient(URL requestURL) throws Exception {
		DefaultHttpClient httpClient = null;
		if (requestURL.getProtocol().equalsIgnoreCase("https")) {
			try {
				BasicHttpParams params = new BasicHttpParams();
				params.setParameter("http.protocol.handle-redirects", true);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				// Negative values leave the library default; zero is passed through, which
				// HttpClient treats as no timeout.
				if (mConnectionTimeout >= 0) {
					int connTimeout = mConnectionTimeout;
					if (isTimeBound) {
						connTimeout = (int) (mConnectionTimeout * safeTimeoutMutiplyFactor);
					}
					HttpConnectionParams.setConnectionTimeout(params, connTimeout);
				}
				if (mTransferTimeout >= 0) {
					int transferout = mTransferTimeout;
					if (isTimeBound) {
						transferout = (int) (mTransferTimeout * safeTimeoutMutiplyFactor);
					}
					HttpConnectionParams.setSoTimeout(params, transferout);
				}
				if (mBufferSize >= 0) {
					HttpConnectionParams.setSocketBufferSize(params, mBufferSize);
				}
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http",
						PlainSocketFactory
								.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https",
						SSLSocketFactory.getSocketFactory(),
						443));
				// The thread-safe manager and the client share one params object.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				httpClient = new DefaultHttpClient(ccm, params);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			try {
				BasicHttpParams params = new BasicHttpParams();
				params.setParameter("http.protocol.handle-redirects", true);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				if (mConnectionTimeout >= 0) {
					int connTimeout = mConnectionTimeout;
					if (isTimeBound) {
						connTimeout = (int) (mConnectionTimeout * safeTimeoutMutiplyFactor);
					}
					HttpConnectionParams.setConnectionTimeout(params, connTimeout);
				}
				if (mTransferTimeout >= 0) {
					int transferout = mTransferTimeout;
					if (isTimeBound) {
						transferout = (int) (mTransferTimeout * safeTimeoutMutiplyFactor);
					}
					HttpConnectionParams.setSoTimeout(params, transferout);
				}
				if (mBufferSize >= 0) {
					HttpConnectionParams.setSocketBufferSize(params, mBufferSize);
				}

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http",
						PlainSocketFactory.getSocketFactory(), 80));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				httpClient = new DefaultHttpClient(ccm, params);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return httpClient;
	}

	@Override
	public int getScore() {
		int score = 0;
		final float ms = 0;
		final float me = 10f; //max linearity
		float ft = mDataThroughput / 1000;// Kbps to Mbps
		if (ft >= me) {
			score = 100;// max
		} else {
			if ((ft <= ms)) {
				score = 0;
			} else {
				score = (int) ((ft / me) * 100);
			}
		}
		return score;
	}

}
