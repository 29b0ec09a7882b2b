/*
 * Plain data for one question. tags is a list of string maps, and totalQuestionCount travels with
 * it for the list header.
 */
package com.welnetro.androidbaike.model;

import java.util.List;
import java.util.Map;

/**
 * 问答-问题
 */
public class WendaQuestion {
	public int id;
	public String question;
	public String usernick;
	public String question_time;
	public int reply_total;
	public String referer;
	public String sid;
	public List<Map<String, String>> tags;
	/** 列表头部显示的问答总数 */
	public int totalQuestionCount;
}
