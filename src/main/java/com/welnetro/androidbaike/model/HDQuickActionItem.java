/*
 * Popup menu entry whose id and icon are fixed at construction. Its title and sticky flag can
 * change later, and sticky starts false.
 */
package com.welnetro.androidbaike.model;

import android.graphics.drawable.Drawable;

/**
 * 弹出菜单的一项；sticky 的项点击后菜单不关闭
 */
public class HDQuickActionItem {
	private final int mActionId;
	private String mTitle;
	private final Drawable mIcon;
	private boolean mSticky;

	public HDQuickActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public boolean isSticky() {
		return mSticky;
	}

	public void setSticky(boolean sticky) {
		mSticky = sticky;
	}
}
