/*
 * Binds each row of a script's test list to a row layout. The list is the static
 * ScriptRunnerService.mTestList, which getCount, getItem and getView all read, so rows follow that
 * list. getView fills a recycled row from the test's output params: the main value and unit,
 * progress, and any error. It also reads the service's static mScriptState and mCurrTestIndex to
 * decide which row shows progress and which rows hide their results. Error texts are kept per
 * position in oldError so that a reused row view shows the error for its own position.
 */
package com.jalvolio.NPT.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.common.TestConstant.OutParamIndex;
import com.jalvolio.NPT.common.Utils;
import com.jalvolio.NPT.model.Param;
import com.jalvolio.NPT.services.ScriptRunnerService;
import com.jalvolio.NPT.tests.TestCommand;
import com.jalvolio.experiencemeprotest.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ScriptListAdapter extends BaseAdapter {

	private static final String TAG = "ScriptListAdapter";
	private Context context;

	private LayoutInflater inflater;

	public int selectedIndex = -1;

	/**
	 * Holds the row's child views, stored in the row's tag, so findViewById runs only when a row
	 * view is first inflated.
	 */
	private static class MyViewHolder {
		TextView testError;
		ImageView testIcon;
		TextView testInput;
		TextView testName;
		TextView testOutput;
		TextView testOutputUnit;
		ProgressBar testProgress;
	}

	/**
	 * Maps a row position to the last error text shown for it; getView writes an entry when the
	 * row has a non-empty error param.
	 */
	HashMap<Integer, String> oldError;

	public ScriptListAdapter(Context context) {
		this.context = context;
		// 30 is only the initial capacity, not a count of entries, so size() on this new map is 0.
		oldError = new HashMap<Integer, String>(30);
		for (int i = 0; i < oldError.size(); i++) {
			oldError.put(i, "");
		}
	}

	@Override
	public int getCount() {
		return getList().size();
	}

	@Override
	public TestCommand getItem(int position) {
		return getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the service's static list itself, so changes made by the service show here without
	 * copying.
	 */
	private ArrayList<TestCommand> getList() {
		return ScriptRunnerService.mTestList;
	}

	/***
	 * Code to populate list items.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		MyViewHolder mViewHolder;
		// A recycled view keeps the texts of whatever row it last showed, which is why every field
		// below is set again on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.script_list_item, parent,
					false);

			mViewHolder = new MyViewHolder();

			mViewHolder.testError = (TextView) convertView
					.findViewById(R.id.txtError);
			mViewHolder.testInput = (TextView) convertView
					.findViewById(R.id.txtInput);
			mViewHolder.testOutput = (TextView) convertView
					.findViewById(R.id.txtOutput);
			mViewHolder.testOutputUnit = (TextView) convertView
					.findViewById(R.id.txtUnit);
			mViewHolder.testIcon = (ImageView) convertView
					.findViewById(R.id.testIcon);
			mViewHolder.testName = (TextView) convertView
					.findViewById(R.id.txtTestName);
			mViewHolder.testProgress = (ProgressBar) convertView
					.findViewById(R.id.progressTest);

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (MyViewHolder) convertView.getTag();
		}

		final TestConstant.TestType testType = getList().get(position).mTestType;

		/*
		 * Test Name
		 */
		mViewHolder.testName.setText(testType.toString().replace("_", " "));

		/*
		 * Get Output Params
		 */
		ArrayList<Param> outputParamList = getList().get(position).mOutputParams;
		Param outputParam = null;
		// index 7: throughput output
		if (OutParamIndex.INDEX_OUTPUT1 < outputParamList.size()) {
			outputParam = outputParamList.get(OutParamIndex.INDEX_OUTPUT1);
		}
		String value = "-";
		String unit = "-";

		if (outputParam != null) {
			// Keeps only the integer part so that Integer.parseInt works below, e.g. "1234.56"
			// becomes "1234".
			if (outputParam.getValue().contains(".")) {
				value = outputParam.getValue().split("\\.")[0];
			} else {
				value = outputParam.getValue();
			}
			unit = outputParam.getUnit();

			/*
			 * Convert to Mbps/sec unit, roundoff to 2 decimal places
			 */
			if (unit != null && unit.equalsIgnoreCase("Kbps")) {
				// Kbps to Mbps, e.g. 1234 Kbps gives 1234 / 1000.0f = 1.234, then
				// Utils.getRoundOffValue(2, ...) is applied.
				int thrptInKbps = Integer.parseInt(value);
				value = String.valueOf(Utils.getRoundOffValue(2,
						(thrptInKbps / 1000.0f)));
				unit = "Mbps";
			} else if (unit != null && unit.equalsIgnoreCase("ms")) {
				// Milliseconds to seconds the same way, e.g. 2500 ms gives 2.5 before rounding.
				value = String.valueOf(Utils.getRoundOffValue(2,
						(Integer.parseInt(value) / 1000.0f)));
				unit = "sec";
			}
		}

		// For WAIT, an empty value means the text the view already shows is kept, and the unit is
		// set to dBm.
		if (testType == TestConstant.TestType.WAIT) {
			if (TextUtils.isEmpty(value)) {
				value = (String) mViewHolder.testOutput.getText();
				unit = "dBm";
			}
		}

		int progress = 0;
		final TestCommand testCmd = ScriptRunnerService.mTestList.get(position);
		// index 3: test progress output
		if (OutParamIndex.INDEX_PROGRESS < testCmd.mOutputParams.size()) {
			outputParam = testCmd.mOutputParams.get(OutParamIndex.INDEX_PROGRESS);
		}

		if (outputParam != null) {
			progress = Utils.parseInt(outputParam.getValue());
		}
		// Only the row at mCurrTestIndex shows progress, and only while the script is RUNNING.
		// When the script is not running, that row's bar keeps whatever visibility the recycled
		// view had.
		if (ScriptRunnerService.mScriptState == TestConstant.TestState.RUNNING
				&& ScriptRunnerService.mCurrTestIndex == position) {
			// update progress bar if running.
			mViewHolder.testProgress.setVisibility(View.VISIBLE);
			mViewHolder.testProgress.setIndeterminate(false);
			mViewHolder.testProgress.setProgress(progress);

		} else if (position > ScriptRunnerService.mCurrTestIndex
				|| position < ScriptRunnerService.mCurrTestIndex) {
			// hide progress bar for the other rows.
			mViewHolder.testProgress.setVisibility(View.INVISIBLE);

		}
		mViewHolder.testIcon.setImageResource(getImage(testType));

		/*
		 * Get Input Params
		 */
		String input = testCmd.mInputParams.get(0)
				.toString();
		// A first input starting with this maps URL is shown as NAVIGATION, replacing the name and
		// icon set above.
		if (input.startsWith("URL: https://www.google.co.in/maps")) {
			mViewHolder.testName.setText("NAVIGATION");
			mViewHolder.testInput.setText("NAVIGATION");
			mViewHolder.testIcon.setImageResource(R.drawable.navigation);
		} else {
			mViewHolder.testInput.setText(input);
		}

		mViewHolder.testOutput.setText(value);
		mViewHolder.testOutputUnit.setText(unit);

		// index 5: error message output
		if (OutParamIndex.INDEX_ERROR_MSG < outputParamList.size()) {
			Param errorParam = outputParamList.get(OutParamIndex.INDEX_ERROR_MSG);
			if (errorParam != null) {
				if (!TextUtils.isEmpty(errorParam.getValue())) {

					// Raw error text is mapped to resource strings by substring. For example,
					// "read timeout" gets test_timeout, while "connection timed out" matches
					// "timed out" in the second check and gets test_network_fail. The second check
					// runs after the first, so it sees the text that the first check may have
					// replaced.
					String errorMsg = "Error: " + errorParam.getValue();
					Log.i(TAG, "RECEIVED ERROR " + errorParam.getValue()
							+ " AT POSITION: " + position + "");

					// error msg casting
					if (errorMsg.contains("too slow")
							|| errorMsg.contains("timeout")) {
						errorMsg = context.getString(R.string.test_timeout);
					}

					if (errorMsg.contains("find the URL")
							|| errorMsg.contains("address")
							|| errorMsg.contains("resolve host")
							|| errorMsg.contains("NOT_RESOLVED")
							|| errorMsg.contains("UNREACHABLE")
							|| errorMsg.contains("RESET")
							|| errorMsg.contains("NOT_CONNECTED")
							|| errorMsg.contains("TIMED_OUT")
							|| errorMsg.contains("timed out")
							|| errorMsg.contains("refused")
							|| errorMsg.contains("ECONNRESET")
							|| errorMsg.contains("ETIMEDOUT")
							|| errorMsg.contains("Service Unavailable")
							|| errorMsg.contains("Bad Gateway")) {
						errorMsg = context.getString(R.string.test_network_fail);
					}
					mViewHolder.testError.setVisibility(View.VISIBLE);
					mViewHolder.testError.setText(errorMsg);
					oldError.put(position, errorMsg);

					mViewHolder.testOutput.setText("-");
					mViewHolder.testOutputUnit.setText("-");
				}
			}
		}
		// Every row takes its error text from oldError, so an error stays on its position after
		// the param is cleared. A position with no entry gets null.
		mViewHolder.testError.setText(oldError.get(position));
		// A converted zero, e.g. 0 Kbps giving 0 / 1000.0f = 0.0, is shown as dashes.
		if (value.equals("0.0")) {
			mViewHolder.testOutputUnit.setText("-");
			mViewHolder.testOutput.setText("-");
		}

		// YOUTUBE rows show the OUTPUT6 param in the input field. The listed download, upload and
		// Facebook types have their input field cleared.
		if (testType == TestConstant.TestType.YOUTUBE) {
			// Show average resolution if available (index 12)
			if (OutParamIndex.INDEX_OUTPUT6 < outputParamList.size()) {
				Param outputAvrResParam = outputParamList.get(OutParamIndex.INDEX_OUTPUT6);
				if (outputAvrResParam != null) {
					mViewHolder.testInput.setText(outputAvrResParam.toString());
				}
			}
		} else if (testType == TestConstant.TestType.HTTP_DOWNLOAD
				|| testType == TestConstant.TestType.CAPACITY_DL
				|| testType == TestConstant.TestType.FACEBOOK_PHOTO
				|| testType == TestConstant.TestType.FACEBOOK_STATUS) {
			mViewHolder.testInput.setText("");
		} else if (testType == TestConstant.TestType.HTTP_UPLOAD) {
			mViewHolder.testInput.setText("");
		}

		// PING shows the OUTPUT2 value as packets received only once the script is not RUNNING.
		if (testType == TestConstant.TestType.PING) {
			if (ScriptRunnerService.mScriptState != TestConstant.TestState.RUNNING) {
				// index 8: packets received output
				if (OutParamIndex.INDEX_OUTPUT2 < outputParamList.size()) {
					Param ping = outputParamList.get(OutParamIndex.INDEX_OUTPUT2);
					mViewHolder.testInput.setText("Packets received: " + ping.getValue() + " %");
				}
			}
		}

		// Later tests should not show result
		if (ScriptRunnerService.mScriptState == TestConstant.TestState.RUNNING
				&& position > ScriptRunnerService.mCurrTestIndex) {
			// While running, rows after the current test hide the error and show dashes, even if a
			// reused view held values.
			mViewHolder.testError.setVisibility(View.INVISIBLE);
			mViewHolder.testOutputUnit.setText("-");
			mViewHolder.testOutput.setText("-");
		}
		return convertView;

	}

	/**
	 * Maps a test type to its icon; any type without a case keeps the arrow drawable.
	 */
	private int getImage(TestConstant.TestType testType) {
		int icon = R.drawable.arrow;
		switch (testType) {

		case HTTP_DOWNLOAD:
			icon = R.drawable.http_download;
			break;

		case HTTP_UPLOAD:
			icon = R.drawable.http_upload;
			break;

		case WEBPAGE_LOAD:
			icon = R.drawable.webpage_load;
			break;

		case FACEBOOK_STATUS:
			icon = R.drawable.facebook;
			break;

		case FACEBOOK_PHOTO:
			icon = R.drawable.facebook;
			break;

		case YOUTUBE:
			icon = R.drawable.youtube;
			break;
		case WAIT:
			icon = R.drawable.coverage;
			break;
		case EMAIL_SEND:
			icon = R.drawable.mail;
			break;
		case EMAIL_RECEIVE:
			icon = R.drawable.mail;
			break;
		case CAPACITY_DL:
			icon = R.drawable.capacity_dl;
			break;
		default:
			break;
		}
		return icon;
	}
}
