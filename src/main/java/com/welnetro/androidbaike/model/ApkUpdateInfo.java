/*
 * Holds one process-wide Intent in a static field, null until something sets it.
 */
package com.welnetro.androidbaike.model;

import android.content.Intent;

/**
 * 应用更新：正在运行的更新服务的Intent
 */
public class ApkUpdateInfo {
	public static Intent updateIntent = null;
}
