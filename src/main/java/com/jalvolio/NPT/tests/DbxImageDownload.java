package com.jalvolio.NPT.tests;

import android.content.Context;

import com.jalvolio.NPT.common.NPTApplication;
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

	/** Downloads the Dropbox path into NPT/TestFiles. */
	@Override
	void transferFile() throws Exception {
		byte[] file = transfer("download", new byte[0]);
		if (file != null) {
			File target = new File(NPTApplication.STORAGE_DIR, "NPT/TestFiles/" + new File(mDropboxPath).getName());
			target.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(target);
			out.write(file);
			out.close();
		}
	}

	/** 0 to 10 Mbps maps linearly onto 0 to 100, as the HTTP download. */
	@Override
	public int getScore() {
		return (int) Math.min(100, Math.max(0, mDataThroughput / 1000 / 10f * 100));
	}
}
