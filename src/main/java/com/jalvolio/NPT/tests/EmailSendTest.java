/*
 * Runs an email-send test and reports its latency. init resets the fields and reads the input
 * params into sender, recipient, SMTP and attachment settings and timeouts. start reports IDLE,
 * then starts a watchdog thread that counts seconds against the transfer timeout. It then calls
 * sendEmail on the calling thread, which creates the attachment file, builds a MailSenderHelper,
 * sends, and reports FINISHED with either a latency or an error. The watchdog and sendEmail share
 * mTimeOutOccurred: the watchdog sets it when time runs out, and sendEmail sets it at its end so
 * the watchdog loop exits.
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

import java.io.File;
import java.io.IOException;

public class EmailSendTest extends TestCommand {

	protected String TAG = "NPTAppEmailSendCommand";
	private String mEmailFrom;
	private String mEmailFromPwd;
	private String mEmailTo;
	private String mEmailToPwd;
	private String mEmailCC;
	private String mEmailSubject;
	private String mEmailBody;
	private String mEmailSendHost;
	private String mEmailSendPort;
	private String mEmailSendDomain;
	private String mEmailSendProto;
	private String mEmailRecHost;
	private String mEmailRecPort;
	private String mEmailRecDomain;
	private String mEmailRecProto;
	private int mBufferSize;
	private long mFileSize;
	private int mConnectionTimeout;
	private int mTransferTimeout;
	private String mFileName;
	/**
	 * Shared between the watchdog thread and sendEmail; resetValues clears it before each run.
	 */
	private boolean mTimeOutOccurred;
	volatile long mSendEndTime = 0;
	int intermediateAvgSpeed = 0;
	private String mAttachmentPath;
	long startTime;
	/**
	 * No code in this class changes it from true, so sendEmail always tries to create the
	 * attachment file.
	 */
	private boolean isAutoCreateAttachment = true;
	/**
	 * Milliseconds counted by the watchdog, 1000 per tick; resetValues sets it back to 0.
	 */
	private int mTotalExecutionTime = 0;

	public EmailSendTest(Context mContext, Command cmd, int index) {
		super(mContext, cmd, index);
	}
	
	/**
	 * Replaced with a new instance on each sendEmail call.
	 */
	private MailSenderHelper mMailSenderHelper;
	
	public MailSenderHelper getMailSenderHelper() {
		return mMailSenderHelper;
	}

	public void setMailSenderHelper(MailSenderHelper pMailSenderHelper) {
		this.mMailSenderHelper = pMailSenderHelper;
	}

	@Override
	public void start() {
		
		// init has to run first, because the watchdog compares against mTransferTimeout and
		// sendEmail uses the fields that init fills.
		init();
		
		updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.IDLE));
		updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(-1));
		mCallback.onStatusChangeListener(mOutputParams);

		// Watchdog: reports a transfer timeout once the configured time has passed.
		new Thread(new Runnable() {
			public void run() {
				// The flag is checked before each sleep, so once sendEmail finishes the thread
				// exits within about a second. With a 30000 ms timeout, the counter reaches 31000
				// after 31 ticks, 31000 > 30000, and the timeout is reported. With no "Transfer
				// timeout" param the value stays 0, and the first tick already exceeds it.
				while (true) {
					try {
						if (mTimeOutOccurred) {
							break;
						}
						Thread.sleep(1000);
						mTotalExecutionTime += 1000;

						if (mTotalExecutionTime > mTransferTimeout) {
							mTimeOutOccurred = true;
							updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
							updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress",String.valueOf(100));
							updateOutput(OutParamIndex.INDEX_INPUT, "Input", "TO EMAIL=" + mEmailTo);
							updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "transfer timeout");
							notifyStatusToService();
							break;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		// Blocks until the send returns or fails, so super.start() runs only after the result has
		// been reported.
		sendEmail();

		super.start();
	}

	@Override
	public void stop() {
		// Only sets the flag and message; nothing here interrupts a send already in progress.
		mIsAbortRequested = true;
		updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "User aborted");
		super.stop();
	}

	@Override
	public void init() {
		// resetValues clears the strings and outputs, but mEmailFrom, mFileSize and the timeouts
		// keep earlier values unless a param below overwrites them.
		resetValues();

		super.init();

		mFileName = "";
		// Only the directory here; the file name is appended after the loop.
		mAttachmentPath = NPTApplication.STORAGE_DIR.getAbsolutePath() + "/NPT/TestFiles/";

		for (Param inputParam : mInputParams) {
			Log.d(TAG, "name=" + inputParam.getName());
			if (inputParam.getName().equalsIgnoreCase("From")) {
				String mailid = inputParam.getValue();
				mEmailFrom = mailid.split("@")[0];
				// An address without "@" keeps an empty domain, and the send reports it.
				mEmailSendDomain = mailid.contains("@") ? mailid.split("@")[1] : ""; 
			} else if (inputParam.getName().equalsIgnoreCase("From password")) {
				mEmailFromPwd = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("To")) {
				mEmailTo = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Subject")) {
				mEmailSubject = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Body")) {
				mEmailBody = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Send host")) {
				mEmailSendHost = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Send port")) {
				mEmailSendPort = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Send protocol")) {
				mEmailSendProto = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Attachment size")) {
				double fileSize = Utils.parseDouble(inputParam.getValue());
				mFileSize = Utils.convertInBytes(fileSize,inputParam.getUnit());
				// For value "2" and unit "MB" the name becomes "2MB.txt"; a later "File name"
				// param replaces it, because the last matching param wins.
				mFileName = inputParam.getValue() + inputParam.getUnit()+ ".txt";
			} else if (inputParam.getName().equalsIgnoreCase("File name")) {
				mFileName = inputParam.getValue();
			} else if (inputParam.getName().equalsIgnoreCase("Transfer timeout")) {
				mTransferTimeout = Utils.parseInt(inputParam.getValue());
				// The raw number is converted to milliseconds using the param's unit.
				mTransferTimeout = Utils.convertInMs(mTransferTimeout,inputParam.getUnit());
			} else if (inputParam.getName().equalsIgnoreCase("Connection timeout")) {
				// Used as given, without any unit conversion.
				mConnectionTimeout = Utils.parseInt(inputParam.getValue());
			}
		}
		// Built once, after every param has been read.
		mAttachmentPath += mFileName;
	}

	public void sendEmail() {
		try {
			if (mAttachmentPath != null) {
				if (isAutoCreateAttachment) {
					File attFile = new File(mAttachmentPath);
					if (!Utils.autoCreateFile(attFile, mFileSize)) {
						mErrorMsg = "Unable to auto create attachment file";
						// Thrown so that the catch reports it and the test finishes at once,
						// before the watchdog's timeout.
						throw new IOException(mErrorMsg);
					}
				}
			}
			
			// Rejoins the parts split in init.
			String from = mEmailFrom + "@" + mEmailSendDomain;
			
			// Getting the port number.
			int portNumber = Integer.parseInt(mEmailSendPort);
			
			// Taken after the file is created and the port is parsed, so latency covers only
			// building the helper and sending.
			startTime = System.currentTimeMillis();

			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.RUNNING));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(50));

			Log.d(TAG, "new MailSenderHelper:" + "from=" + from + ", mEmailSendHost=" +mEmailSendHost
					+", portNumber="+portNumber+", mEmailSendProto="+mEmailSendProto +", mConnectionTimeout=" +mConnectionTimeout+", mTransferTimeout="+mTransferTimeout );
			// Create instance of mail sender helper.
			// And set those settings here.
			setMailSenderHelper(new MailSenderHelper(from, mEmailFromPwd,mEmailSendHost, portNumber, mEmailSendProto,
							String.valueOf(mConnectionTimeout),String.valueOf(mTransferTimeout), "", ""));

			Log.d(TAG,"Calling send mail, mEmailSubject=" + mEmailSubject + ", mEmailBody=" + mEmailBody
					+ ", from=" + from + ", mEmailTo=" + mEmailTo
					+ ", mAttachmentPath=" + mAttachmentPath + ", mEmailCC="+ mEmailCC);
			// Send email.
			getMailSenderHelper().sendMail(mEmailSubject, mEmailBody, from, mEmailTo,
					mAttachmentPath, mEmailCC, null);

		} catch (Exception e) {
			// The whole stack trace text becomes the reported error cause.
			mErrorMsg = Utils.getStackTraceAsString(e);
			e.printStackTrace();
		} finally {
			Log.d(TAG, "mErrorMsg=" + mErrorMsg);
			// Runs for the file-creation failure and for any exception thrown during the send.
			if (!TextUtils.isEmpty(mErrorMsg)) {
				updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", mErrorMsg);
			}
		}
		mSendEndTime = System.currentTimeMillis();
		// For example, start 1000 and end 3500 give 2500 ms. This value is reported only when
		// mErrorMsg is empty.
		int latency =  (int) (mSendEndTime - startTime);
		
		// If the watchdog has already fired, the else branch writes the timeout outputs again and
		// notifies the service.
		if(!mTimeOutOccurred){
			// No timeout occurred: report the latency.
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
			updateOutput(OutParamIndex.INDEX_INPUT, "Input", "TO EMAIL=" + mEmailTo);
			// A failed send has no latency.
			if (TextUtils.isEmpty(mErrorMsg))
				updateOutput(OutParamIndex.INDEX_OUTPUT1, "Latency", String.valueOf(latency), "ms");
			// Will notify the last status. doing everything just before notify.
			mCallback.onStatusChangeListener(mOutputParams);	
		}else {
			// Timeout occurred: report it.
			updateOutput(OutParamIndex.INDEX_STATUS, "Status", String.valueOf(TestConstant.TestState.FINISHED));
			updateOutput(OutParamIndex.INDEX_PROGRESS, "Progress", String.valueOf(100));
			updateOutput(OutParamIndex.INDEX_INPUT, "Input", "TO EMAIL=" + mEmailTo);
			updateOutput(OutParamIndex.INDEX_ERROR_MSG, "Error cause", "transfer timeout");
			notifyStatusToService();
		}
		// Makes the watchdog leave its loop at its next check.
		mTimeOutOccurred = true;
	}
	
	/**
	 * Clears per-run state; mOutputParams is emptied so that no output from a previous run
	 * remains.
	 */
	private void resetValues() {
		mTotalExecutionTime = 0;
		mTimeOutOccurred = false;
		startTime = 0;
		mErrorMsg = "";
		mEmailFromPwd = "";
		mEmailTo = "";
		mEmailToPwd = "";
		mEmailCC = "";
		mEmailSubject = "";
		mEmailBody = "";
		mEmailSendHost = "";
		mEmailSendPort = "";
		mEmailSendDomain = "";
		mEmailSendProto = "";
		mEmailRecHost = "";
		mEmailRecPort = "";
		mEmailRecDomain = "";
		mEmailRecProto = "";
		mOutputParams.clear();
	}
}
