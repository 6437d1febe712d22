/*
 * Callback reporting whether a test finished successfully.
 */
package com.jalvolio.NPT.tests;

public interface TestFinishedStatus {
	
	public abstract void onTestFinished(boolean result);

}
