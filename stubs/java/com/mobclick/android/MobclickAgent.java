/*
 * Stand-in for the analytics SDK (com.mobclick.android), which cannot be had here.
 * It only logs the calls the app makes; nothing is sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.d(TAG, "onEvent " + eventId + " " + map);
	}

	public static void onError(Context context) {
		Log.d(TAG, "onError");
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig");
	}
}
