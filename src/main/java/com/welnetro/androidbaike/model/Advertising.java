/*
 * Pushed message data. It is Serializable so it can travel as the advertising Intent extra, and
 * its id doubles as the notification id.
 */
package com.welnetro.androidbaike.model;

import java.io.Serializable;

/**
 * 推送的应用消息，type 1 为可下载的应用
 */
public class Advertising implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String title;
	public String message;
	public int type;
	public String url;
}
