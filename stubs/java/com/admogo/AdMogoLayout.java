/*
 * Stand-in for the ad banner view of the ad SDK (com.admogo), which cannot be had here.
 * It is an empty LinearLayout: no ads are fetched or shown.
 */
package com.admogo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdMogoLayout extends LinearLayout {
	public AdMogoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
