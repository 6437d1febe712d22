package com.jalvolio.NPT.tests;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.experiencemeprotest.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Upload test: builds a local file of the requested size, POSTs it with HttpClient and records
 * setup time, time to first byte and throughput into the numbered output slots.
 */
public class HTTPUploadTest extends TestCommand {

	 private HttpClient mHttpClient;
	 private String mTargetPath;
	/** Data source path */
	private String mSourcePath;
	/** The file name */
	private String mFileName;
	/** The file size */
	private long mFileSize;
	private int mTransferTimeout;
	private int mConnectionTimeout;
	private int mBufferSize;
	
	private boolean isTimeBound;

	/** The safe timeout mutiply factor */
	private final float safeTimeoutMutiplyFactor = 1.0f;

	// connection times
	private long mConnectionConnectedTimeStamp;
	private long mConnectionInitTimeStamp;

	float mDataThroughput;
	private long mSetupTime;
	float mSessionThroughput;
	long mTotalSessionTime;
	int mTimeToFirstByte;


	protected String TAG = "NPTAppHTTPTestCommand";

	private int lastProgress = 0;
	private long mFirstByteReceptionTimeStamp = -1;
	
	private boolean isAutoCreatedFileRequiredForUpload = true;

	public HTTPUploadTest(Context context, Command command, int index) {
		super(context, command, index);
	}

	@Override
	public void start() {
		// Must run first. It rebuilds mOutputParams with its 13 slots, and updateOutput() fails on
		// an index the list doesn't have yet.
		init();
	
		// update status and set to IDLE
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
		mCallback.onStatusChangeListener(mOutputParams);
		// Runs on the calling thread and returns only after the request and the response are done.
		upload();

		super.start();
	}

	private void upload() {

		try {

			// execution of the data upload starts here

			
				// fall back to the app's external files directory if no source path is set
				if (mSourcePath == null) {
					mSourcePath = mContext.getExternalFilesDir(null).getAbsolutePath();
				}
				File folder = new File(mSourcePath);
				
				// construct the path of the file to be uploaded to network
				File upLoadfile = new File(folder, mFileName);
				
				if (isAutoCreatedFileRequiredForUpload)
				{
					// create the upload file with the required size
					Utils.autoCreateFile(upLoadfile, mFileSize);
					
				}
				
				if (upLoadfile.exists()) {
					
					updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.STARTED));

					URL requestURL = new URL(mTargetPath);
					mHttpClient = createHttpClient(requestURL);
					HttpPost httpRequest = new HttpPost(mTargetPath);

					// measure time here and save here as total connection set up time
					mConnectionInitTimeStamp = System.currentTimeMillis();

					

					InputStream is = new FileInputStream(upLoadfile);
					// The body is written by writeTo() through uploadData(), which opens its own
					// stream on the file set below. The declared length is the file's real size,
					// not mFileSize.
					CustomInputStreamEntity reqEntity = new CustomInputStreamEntity(is, upLoadfile.length());
					reqEntity.setContext(mContext);
					reqEntity.setInputFile(upLoadfile);
					httpRequest.setEntity(reqEntity);
					
					Log.d(TAG,"pre execute");
					// Blocks while writeTo() streams the file, so every transfer metric is filled
					// in before this returns.
					HttpResponse response = mHttpClient.execute(httpRequest);
					is.close();
					
					Log.d(TAG,"post execute");
					
					// In time-bound mode a 500 status leaves mErrorMsg as it was. Any other
					// non-200 status is recorded.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						if (!isTimeBound) {
							mErrorMsg = response.getStatusLine().toString();
							Log.d(TAG, "mErrorMsg=" + mErrorMsg);
						} else {
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
								mErrorMsg = response.getStatusLine().toString();
								Log.d(TAG, "mErrorMsg=" + mErrorMsg);
							}
						}
					} else {
						// upload is successful, null out the mErrorMsg
						mErrorMsg = null;
					}
				} else {
					mErrorMsg = "file to be uploaded does not exist on device";
				}
		} catch (Exception e) {
			// getMessage() may be null or empty, and then no "Error cause" is written below.
			mErrorMsg = e.getMessage();
			e.printStackTrace();
		} finally {
			try {
				// Shutting the manager down releases its connections. Nulling the client makes the
				// next run build a fresh one.
				if (mHttpClient != null) {
					ClientConnectionManager mgr = mHttpClient.getConnectionManager();
					mgr.shutdown();
					mHttpClient = null;
				} 
				
				updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
				updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
				updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
				updateOutput(OutParamIndex.INDEX_INPUT, "Input", mTargetPath);

				// Slot 5 is written only on error. A "User aborted" set by stop() stays unless it
				// is overwritten here.
				if (!TextUtils.isEmpty(mErrorMsg)) {
					updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
				}
				
				mCallback.onStatusChangeListener(mOutputParams);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Must run before super.init(). Clearing the list lets the re-added slots start at index 0
	 * without old values. A setup time of -1 means no byte was written.
	 */
	private void resetValues() {
		lastProgress = 0;
		mFirstByteReceptionTimeStamp = -1;

		mSetupTime = -1;
		mConnectionConnectedTimeStamp = 0;
		mConnectionInitTimeStamp = 0;
		
		mDataThroughput = 0.0f;
		mSessionThroughput = 0.0f;
		mTotalSessionTime = 0;
		mTimeToFirstByte = 0;
		
		mOutputParams.clear();

		isTimeBound = false;
	}

	@Override
	public void stop() {
		// Needs init() to have created slot 5. The transfer loop checks the flag before each 1 KB
		// chunk, so the abort takes effect at the next chunk.
		updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");

		mIsAbortRequested = true;
		super.stop();
	}

	@Override
	public void init() {
		resetValues();
		super.init();

		// A "File size" param is required, because it is dereferenced after the loop to build the
		// file name.
		Param fileSizeParam = null;
		for (Param param : mInputParams) {
			Log.d(TAG, "name=" + param.getName() + ", val=" + param.getValue());
			if (param.getName().equalsIgnoreCase("Source path"))
				mSourcePath = param.getValue();
			else if (param.getName().equalsIgnoreCase("Target path"))
				mTargetPath = param.getValue();
			else if (param.getName().equalsIgnoreCase("File name"))
				mFileName = param.getValue();
			else if (param.getName().equalsIgnoreCase("File size")) {
				fileSizeParam = param;
				double size = Utils.parseDouble(param.getValue());
				// convert to bytes
				mFileSize = Utils.convertInBytes(size, param.getUnit());
			} else if (param.getName().equalsIgnoreCase("Transfer timeout")) {

				mTransferTimeout = Utils.parseInt(param.getValue());
				// convert to milli seconds
				mTransferTimeout = Utils.convertInMs(mTransferTimeout, param.getUnit());

			} else if (param.getName().equalsIgnoreCase("Connection timeout")) {
				// No unit conversion is applied here. The value goes to the connection timeout as
				// milliseconds.
				mConnectionTimeout = Utils.parseInt(param.getValue());

			}
			else if (param.getName().equalsIgnoreCase("isTimeBound")) {
				isTimeBound = Utils.parseBoolean(param.getValue());

			}
		}

		
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Replaces any "File name" param. For example, value "5" with unit "MB" gives
		// "5MB_<deviceId>.txt".
		mFileName = fileSizeParam.getValue()  + fileSizeParam.getUnit()  + "_"+tm.getDeviceId()+".txt";
		
		// The target path gets the same device-id suffix, so each device uploads to its own name.
		mTargetPath = mTargetPath + "_"+tm.getDeviceId()+".txt";
		// the source directory is always the app's test files directory
		mSourcePath = NPTApplication.STORAGE_DIR.getAbsolutePath() + "/NPT/TestFiles/";
	
	}

	/**
	 * Returns null if building the client throws. The caller's execute() then throws, and upload()
	 * catches it.
	 */
	public DefaultHttpClient createHttpClient(URL requestURL) throws Exception {

		DefaultHttpClient httpClient = null;

		try {

			HttpParams httpParameters = new BasicHttpParams();
			// in case of HTTP/1.1 redirect message received by the client
			// the client is allowed to redirect upload to the location
			// specified in the Location field of the header received
			// from the remote host
			httpParameters.setParameter(org.apache.http.client.params.ClientPNames.HANDLE_REDIRECTS, true);

			// set version HTTP/1.1
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

			// if the connection timeout is set then set it in the httpParameters
			if (mConnectionTimeout >= 0) {
				int timeOut = mConnectionTimeout;

				if (isTimeBound) {
					// With a factor of 1.0 the value is unchanged, for example 3000 ms stays 3000
					// ms.
					timeOut = (int) (mConnectionTimeout * safeTimeoutMutiplyFactor);
				}
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
			}

			// if Transfer timeout is set then ...
			if (mTransferTimeout >= 0) {
				int timeOut = mTransferTimeout;
				// Time-bound runs replace the transfer timeout with a fixed 500 ms socket timeout.
				// The transfer duration is enforced in uploadData().
				if (isTimeBound) {
					// use a fixed socket timeout of 500 ms
					timeOut = 500;
				}
				HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
			}

			// if Buffer size is set then ...
			if (mBufferSize >= 0) {
				HttpConnectionParams.setSocketBufferSize(httpParameters, mBufferSize);
			}

			SchemeRegistry registry = new SchemeRegistry();
			// Only plain http on port 80 is registered, so an https target has no scheme.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParameters, registry);
			httpClient = new DefaultHttpClient(manager, httpParameters);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}

		return httpClient;
	}

	private long uploadData(File upLoadfile, long fileSize, OutputStream os) throws FileNotFoundException, IOException {
		
		long totalDataTransferred = 0;
		
		mConnectionConnectedTimeStamp = System.currentTimeMillis();
		long fileLength = fileSize;

		// read the data from the file and write it over the output stream
		FileInputStream fis = new FileInputStream(upLoadfile);
		byte[] b = new byte[1024];

		// The first byte is written and flushed on its own so its timestamp marks when data first
		// reached the socket. For an empty file the timestamp stays -1.
		int bytesRead = fis.read();
		
		// keep track of the number of bytes read
		if(bytesRead!=-1)
		{
			totalDataTransferred+=1;
			
			// measure the time at which the first byte was received
			mFirstByteReceptionTimeStamp = System.currentTimeMillis();
			mSetupTime = mFirstByteReceptionTimeStamp - mConnectionInitTimeStamp;
			// write the first byte of the stream to the output stream
			os.write(bytesRead);
			os.flush();
		}
		
		// This chunk is written at the top of the loop.
		bytesRead = fis.read(b, 0, b.length);
		
		// keep track of the number of bytes read
		if(bytesRead!=-1)
		{
			totalDataTransferred+=bytesRead;
		}

		// save first byte fetch time
		mTimeToFirstByte = (int)(mFirstByteReceptionTimeStamp - mConnectionInitTimeStamp);

		// if connection timeout value is set for the time bound test then
		// check if this value is exceeded which will then abort the connection
		// attempt
		if (!isTimeBound || (isTimeBound && (mTimeToFirstByte < mConnectionTimeout))) {

			while (bytesRead > -1) {
				if (mIsAbortRequested) {
					Log.d(TAG, "got AbortRequest");
					break;
				}

				// calculate the total time since the first byte was received
				int transferIncrTime = (int)(System.currentTimeMillis() - mFirstByteReceptionTimeStamp);

				//if it is time bound test and the time elapsed for the transfer of this file
				// exceeds the max transfer time set for this resource then end the transfer
				if (isTimeBound && (transferIncrTime > mTransferTimeout)) {
					Log.d(TAG, "Time bound upload end.");
					break;
				} else {

					// read() can return 0, and a 0-length chunk is skipped.
					if (bytesRead > 0)
						os.write(b, 0, bytesRead);

					int currentSpeed = 0;
					bytesRead = fis.read(b, 0, b.length);
					if (bytesRead!=-1) {
						// increment the total number of bytes
						totalDataTransferred+=bytesRead;
						
						// calculate the data rate measured currently
						float percent = (float)(((double) (100 * totalDataTransferred)) / fileLength);

						// set the data throughput as zero during first half of
						// second
						if (percent > 0 && transferIncrTime > 500) {
							// Kbps over the time since the first byte. For example, 125000 bytes
							// in 1000 ms gives 1000 Kbps. It is skipped in the first 500 ms.
							currentSpeed = (int)((8.0f * totalDataTransferred) / 1000.0f / (transferIncrTime / 1000.0f));
							if (currentSpeed > 0) updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(currentSpeed), "Kbps");
						}

						if (isTimeBound) {
							// Time-based progress uses integer math before it becomes a float. For
							// example, (200+2800)*100/(1000+9000) = 30.
							percent = (mTimeToFirstByte + transferIncrTime) * 100 / (mConnectionTimeout + mTransferTimeout);
						}

						if (percent > 100) {
							percent = 100;
						}
						// progress for every 2 percent change
						if ((lastProgress + 2 <= percent) || percent == 100) {
							Log.d(TAG, "Upload Progress: " + (percent) + "%, " + currentSpeed);
							updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
							updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf((int) percent));
							mCallback.onStatusChangeListener(mOutputParams);
							lastProgress = (int) percent;
						}
					}
				}
			}
			Log.d(TAG, "Outside while loop");
		} else {
			mErrorMsg =(mContext.getString(R.string.test_network_fail));
			Log.d(TAG, "errorMsg="+mErrorMsg);
		}
		Log.d(TAG, "Outside while loop1");
		fis.close();
		Log.d(TAG, "Outside while loop2");
		os.flush();
		Log.d(TAG, "Outside while loop3");
		os.close();
		Log.d(TAG, "Outside while loop4");
		long endTime = System.currentTimeMillis();
		
		// in Kbps
		mDataThroughput = ((8.0f * totalDataTransferred) / 1000.0f / ((endTime - mConnectionConnectedTimeStamp) / 1000.0f));
		Log.d(TAG, "Outside while loop5");
		
		return totalDataTransferred;
	}
	
	@Override
	public int getScore() {
		// score is the data throughput in Mbps scaled linearly between the min and max data rate
		float minDataRate = 0;
		float maxDataRate = 2.4f;
		float txSpeedInMbps = (mDataThroughput / 1000); 
		int score = 0;
		if (txSpeedInMbps >= maxDataRate)
		{
			score = 100;
		}
		else if (txSpeedInMbps <= minDataRate)
		{
			score = 0;
		}
		else
		{
			score = (int) ((txSpeedInMbps / maxDataRate) * 100);
		}
		return score;
	}
			
	
	
	/**
	 * Entity whose writeTo() sends inputFile through uploadData() instead of reading the wrapped
	 * stream, so setInputFile() must be called before execute().
	 */
	class CustomInputStreamEntity extends InputStreamEntity {
		
		private Context context = null;
		private File inputFile = null;
		private long fileSize = -1;

		public CustomInputStreamEntity(InputStream instream, long length) {
			super(instream, length);
			
			fileSize = length;
		}

		@Override
		public long getContentLength() {
			return super.getContentLength();
		}

		
		@Override
		public boolean isRepeatable() {
			return super.isRepeatable();
		}

		
		@Override
		public boolean isStreaming() {
			return true;
		}

		
		@Override
		public Header getContentEncoding() {
			return super.getContentEncoding();
		}

		
		@Override
		public void setContentEncoding(String pCeString) {
			super.setContentEncoding(pCeString);
		}

		
		@Override
		public Header getContentType() {
			return super.getContentType();
		}

		
		@Override
		public void setContentType(String pCtString) {
			super.setContentType(pCtString);
		}

		/**
		 * Never chunked, so the request carries a Content-Length equal to the file size.
		 * setChunked() ignores its argument.
		 */
		@Override
		public boolean isChunked() {
			return false;
		}

		@Override
		public void setChunked(boolean pB) {
			super.setChunked(false);
		}

		
		@Override
		public void setContentEncoding(Header pContentEncoding) {
			super.setContentEncoding(pContentEncoding);
		}

		
		@Override
		public void setContentType(Header pContentType) {
			super.setContentType(pContentType);
		}

		@Override
		public InputStream getContent() throws IOException {
			return super.getContent();
		}

		@Override
		public void writeTo(OutputStream os) throws IOException {
			uploadDataFromLocalStreamToNetworkStreamWithHttpClient(context, getContent(), os);
		}

		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		
		@Override
		public void consumeContent() throws IOException {
			super.consumeContent();
		}

		public File getInputFile() {
			return inputFile;
		}

		public void setInputFile(File inputFile) {
			this.inputFile = inputFile;
		}

		/**
		 * Every Throwable is caught, so writeTo() never throws. The metrics below are written to
		 * slots 7–10 whether or not the transfer succeeded.
		 */
		private boolean uploadDataFromLocalStreamToNetworkStreamWithHttpClient(Context context, InputStream inputStream, OutputStream os) {
			boolean error = false;
			long totalDataTransferred = 0;
			
			try {
				
				totalDataTransferred = uploadData(getInputFile(), fileSize, os);
				Log.d(TAG, "Outside while loop6");
				// return the success string return
				error = false;

			} catch (Throwable e) {
				Log.d(TAG, "Outside while loop7");
				
				// return the failure string
				error = true;
				e.printStackTrace();
			} finally {
				Log.d(TAG, "Outside while loop8");
				
				// calculate all theamount of time since connection was initiated
				mTotalSessionTime = System.currentTimeMillis() - mConnectionInitTimeStamp;
				
				// calculate the session throughput value as the total number of bytes uploaded
				// during the session divideed by the total elapsed time
				mSessionThroughput = (8.0f * totalDataTransferred) / 1000.0f / (mTotalSessionTime / 1000.0f);
				
				updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(mDataThroughput), "Kbps");
				updateOutput(OutParamIndex.INDEX_OUTPUT2, "Time to first byte", String.valueOf(mTimeToFirstByte), "ms");
				updateOutput(OutParamIndex.INDEX_OUTPUT3, "Connection setup time", String.valueOf(mSetupTime), "ms");
				updateOutput(OutParamIndex.INDEX_OUTPUT4, "Session throughput", String.valueOf(mSessionThroughput), "Kbps");
				
			}

			return !error;
		}

	}

}
