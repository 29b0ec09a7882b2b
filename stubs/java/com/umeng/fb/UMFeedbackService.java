/*
 * Stand-in for the feedback service SDK (com.umeng.fb), which cannot be had here.
 * Opening the feedback screen only logs the call.
 */
package com.umeng.fb;

import android.app.Activity;
import android.util.Log;

public class UMFeedbackService {
	public static void openUmengFeedbackSDK(Activity activity) {
		Log.d("UMFeedbackService", "openUmengFeedbackSDK from " + activity.getClass().getSimpleName());
	}
}
