/*
 * Base class for network tests. Subclasses read mInputParams, report results by writing fixed
 * slots of mOutputParams through updateOutput, and push that list to the registered callback. init
 * must run before any updateOutput call because it creates the slots. register must come before
 * notifyStatusToService, since the callback is used without a null check.
 */
package com.jalvolio.NPT.tests;

import android.content.Context;

import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.model.Command;
import com.jalvolio.NPT.model.Param;

import java.util.ArrayList;

public class TestCommand {
	/**
	 * Volatile so that a stop request set on one thread is seen by a transfer loop polling it on
	 * another.
	 */
	volatile boolean mIsAbortRequested = false;

	public interface OnStatusChangeCallBack {
		public void onStatusChangeListener(ArrayList<Param> result);
	}

	public interface Callback {

	}

	public int mIndex;
	public TestConstant.TestType mTestType;
	public ArrayList<Param> mInputParams;
	public ArrayList<Param> mOutputParams;

	Context mContext;
	int mTimeout;
	OnStatusChangeCallBack mCallback;
	String mErrorMsg;

	TestCommand(Context context, Command command, int index) {
		// The command's type number is used as an ordinal into TestType, so it must lie within the
		// enum's range.
		mTestType = TestConstant.TestType.values()[command.getType()];
		mIndex = index;
		mInputParams = command.getInputParam();
		mOutputParams = new ArrayList<Param>();
		mContext = context;
	}

	public void register(OnStatusChangeCallBack callback) {
		mCallback = callback;
	}

	public void start() {
	}

	public void stop() {

	}

	public void updateInput(ArrayList<Param> inputParam) {
		mInputParams = inputParam;
	}

	public void updateOutput(int index, String name, String value) {
		updateOutput(index, name, value, null);
	}

	public void updateOutput(int index, String name, String value, String unit) {
		// Throws an index error until init has built the thirteen slots. A null slot gets a new
		// Param; an existing one is overwritten in place.
		Param param = mOutputParams.get(index);
		if (param == null) {
			param = new Param(name, value, unit);
		} else {
			param.setName(name);
			param.setValue(value);
			param.setUnit(unit);
		}
		mOutputParams.set(index, param);
	}

	public void notifyStatusToService() {
		mCallback.onStatusChangeListener(mOutputParams);
	}

	/*
	 * resets the value of the is abort requested flag
	 */
	public void resetAbortFlag() {
		mIsAbortRequested = false;
	}

	public void init() {
		// write index first
		mOutputParams.add(new Param("Index", String.valueOf(mIndex)));

		// write type second
		mOutputParams.add(new Param("Type", String.valueOf(mTestType)));

		// set output param number for each test 
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);
		mOutputParams.add(null);

	}
	
	public int getScore() {
		return 0;
	}
	

}
