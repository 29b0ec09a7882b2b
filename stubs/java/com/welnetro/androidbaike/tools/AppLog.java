/*
 * Stand-in for the log switch of the ad and push platform's SDK, which cannot be had here.
 */
package com.welnetro.androidbaike.tools;

import android.util.Log;

public class AppLog {
	static boolean enabled = false;

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}

	static void d(String msg) {
		if (enabled) {
			Log.d("AppConnect", msg);
		}
	}
}
