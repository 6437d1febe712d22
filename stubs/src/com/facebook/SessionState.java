/* Stand-in for the Facebook Android SDK 3.x SessionState (see Session). */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
