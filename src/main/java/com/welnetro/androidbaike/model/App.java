/*
 * Recommended-app entry with public display fields and a read-only id and download URL.
 */
package com.welnetro.androidbaike.model;

/**
 * 推荐应用
 */
public class App {
	public String app_title;
	public String app_summary;
	public String app_icon;
	/**
	 * -1 is only the field default, and the constructor always sets the id. getAppListData passes
	 * -1 when the server gives no id.
	 */
	private int app_id = -1;
	private String app_url;

	public App(int app_id, String app_title, String app_summary, String app_icon, String app_url) {
		this.app_id = app_id;
		this.app_title = app_title;
		this.app_summary = app_summary;
		this.app_icon = app_icon;
		this.app_url = app_url;
	}

	public int getApp_id() {
		return app_id;
	}

	public String getApp_url() {
		return app_url;
	}

	public String getApp_title() {
		return app_title;
	}
}
