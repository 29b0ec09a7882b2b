/*
 * Stand-in for the ad SDK's manager (com.admogo), which cannot be had here.
 * clear() only logs: the stand-in holds no ads to release.
 */
package com.admogo;

import android.util.Log;

public class AdMogoManager {
	public static void clear() {
		Log.d("AdMogoManager", "clear");
	}
}
