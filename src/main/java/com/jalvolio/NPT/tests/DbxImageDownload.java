package com.jalvolio.NPT.tests;

import android.content.Context;

import com.jalvolio.NPT.common.NPTApplication;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.model.Command;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads a file from Dropbox through its HTTP file API (POST URL/2/files/download) into
 * NPT/TestFiles and reports the throughput. Inputs as the upload: URL, Source path, Password.
 */
public class DbxImageDownload extends DbxImageUploadTest {

	public DbxImageDownload(Context context, Command cmd, int index) {
		super(context, cmd, index);
	}

	@Override
	public void start() {
		init();
		updateOutput(2, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(3, "Progress", String.valueOf(0));
		mCallback.onStatusChangeListener(mOutputParams);
		try {
			byte[] file = transfer("download", new byte[0]);
			if (file != null) {
				File target = new File(NPTApplication.STORAGE_DIR, "NPT/TestFiles/" + new File(mDropboxPath).getName());
				target.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(target);
				out.write(file);
				out.close();
			}
		} catch (Exception e) {
			mErrorMsg = e.getMessage();
		}
		finish();
	}

	/** 0 to 10 Mbps maps linearly onto 0 to 100, as the HTTP download. */
	@Override
	public int getScore() {
		return (int) Math.min(100, Math.max(0, mDataThroughput / 1000 / 10f * 100));
	}
}
