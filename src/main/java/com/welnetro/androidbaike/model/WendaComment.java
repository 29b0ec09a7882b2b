/*
 * Plain data for one comment: text, author, time and referer.
 */
package com.welnetro.androidbaike.model;

/**
 * 问答-评论
 */
public class WendaComment {
	public String comment;
	public String usernick;
	public String comment_time;
	public String referer;
}
