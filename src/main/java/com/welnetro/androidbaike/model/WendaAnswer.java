/*
 * Plain data for one answer, with its author, time, vote count and comment count.
 */
package com.welnetro.androidbaike.model;

/**
 * 问答-回复
 */
public class WendaAnswer {
	public int answer_id;
	public String answer;
	public String answer_nick;
	public String answer_time;
	public String referer;
	/** 1: 最佳答案 */
	public int accept_state;
	public int vote_total;
	public int comment_total;
}
