package com.jalvolio.NPT.tests;

import android.content.Context;
import android.text.TextUtils;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the image asset to Dropbox through its HTTP file API (POST URL/2/files/upload) and reports
 * the throughput. Inputs: URL, Target path (the Dropbox path) and Password (the access token).
 */
public class DbxImageUploadTest extends TestCommand {
	String mURL;
	String mDropboxPath;
	String mAccessToken;
	float mDataThroughput;

	public DbxImageUploadTest(Context context, Command cmd, int index) {
		super(context, cmd, index);
	}

	@Override
	public void init() {
		mOutputParams.clear();
		super.init();
		mErrorMsg = "";
		mDataThroughput = 0;
		for (Param param : mInputParams) {
			if (param.getName().equalsIgnoreCase(TestConstant.ParamName.URL)) {
				mURL = param.getValue();
			} else if (param.getName().equalsIgnoreCase(TestConstant.ParamName.TARGET_PATH)
					|| param.getName().equalsIgnoreCase(TestConstant.ParamName.SOURCE_PATH)) {
				mDropboxPath = param.getValue();
			} else if (param.getName().equalsIgnoreCase(TestConstant.ParamName.PASSWORD)) {
				mAccessToken = param.getValue();
			}
		}
	}

	@Override
	public void start() {
		init();
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(0));
		mCallback.onStatusChangeListener(mOutputParams);
		try {
			transferFile();
		} catch (Exception e) {
			mErrorMsg = e.getMessage();
		}
		finish();
	}

	/** Uploads a copy of the image asset to the Dropbox path. */
	void transferFile() throws Exception {
		File image = Utils.createFileFromAssets(mContext.getAssets().open("img_upload.jpg"), "img_upload.jpg");
		transfer("upload", Utils.getBytes(new FileInputStream(image)));
	}

	/**
	 * Sends one file API call and returns the answer's body; the throughput counts the bigger of
	 * the two bodies. An answer other than 200, or an abort, leaves the error in mErrorMsg.
	 */
	byte[] transfer(String call, byte[] body) throws Exception {
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.STARTED));
		long startTime = System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(mURL + "/2/files/" + call).openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Authorization", "Bearer " + mAccessToken);
		conn.setRequestProperty("Dropbox-API-Arg", new JSONObject().put("path", mDropboxPath).toString());
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		long setupTime = System.currentTimeMillis() - startTime;
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			InputStream err = conn.getErrorStream();
			mErrorMsg = code + " " + (err == null ? conn.getResponseMessage() : Utils.readStream(err));
			return null;
		}
		InputStream in = conn.getInputStream();
		byte[] answer = Utils.getBytes(in);
		in.close();
		if (mIsAbortRequested) {
			return null;
		}
		long time = Math.max(1, System.currentTimeMillis() - startTime);
		mDataThroughput = Math.max(body.length, answer.length) * 8f / time;
		updateOutput(OutParamIndex.INDEX_OUTPUT1, "Data throughput", String.valueOf(mDataThroughput), "Kbps");
		updateOutput(OutParamIndex.INDEX_OUTPUT3, "Connection setup time", String.valueOf(setupTime), "ms");
		return answer;
	}

	private void finish() {
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
		updateOutput(OutParamIndex.INDEX_SYS_STATE, "sysState", Utils.getSystemInfo(mContext));
		updateOutput(OutParamIndex.INDEX_INPUT, "Input", mDropboxPath);
		if (!TextUtils.isEmpty(mErrorMsg)) {
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
		}
		mCallback.onStatusChangeListener(mOutputParams);
	}

	@Override
	public void stop() {
		mIsAbortRequested = true;
		mErrorMsg = "User aborted";
		super.stop();
	}

	/** 0 to 2.4 Mbps maps linearly onto 0 to 100, as the HTTP upload. */
	@Override
	public int getScore() {
		return (int) Math.min(100, Math.max(0, mDataThroughput / 1000 / 2.4f * 100));
	}
}
