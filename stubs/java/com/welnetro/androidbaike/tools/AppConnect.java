/*
 * Stand-in for the ad and push platform's SDK, which cannot be had here.
 * It only builds the query string that identifies this install to the push service
 * (package name, device id and the uid it was given); no connection is made.
 */
package com.welnetro.androidbaike.tools;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class AppConnect {
	private final Context mContext;
	private final String mUid;

	private AppConnect(Context context, String uid) {
		mContext = context.getApplicationContext();
		mUid = uid;
	}

	public static AppConnect getInstance(Context context, String uid) {
		AppLog.d("getInstance uid=" + uid);
		return new AppConnect(context, uid);
	}

	public static AppConnect getInstanceNoConnect(Context context) {
		return new AppConnect(context, null);
	}

	public String getUrlMessagePushParams() {
		String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return "package=" + Uri.encode(mContext.getPackageName()) + "&device_id=" + Uri.encode(deviceId == null ? "" : deviceId)
				+ "&uid=" + Uri.encode(mUid == null ? "" : mUid);
	}
}
