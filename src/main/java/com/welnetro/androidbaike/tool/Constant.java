/*
 * Holds one app-wide mutable string shared through a static field.
 */
package com.welnetro.androidbaike.tool;

public class Constant {
	/** 推送服务识别本机的参数，由TabWidget从AppConnect取得 */
	public static String URLMESSAGEPUSHPARAMS = "";
}
