/*
 * Serializable holder of one article id, kept in adapters next to each Article.
 */
package com.welnetro.androidbaike.model;

import java.io.Serializable;

/**
 * 文章id，用于文章显示页的上一篇、下一篇
 */
public class ArticleId implements Serializable {
	private static final long serialVersionUID = 1L;
	private int art_id;

	public ArticleId(int art_id) {
		this.art_id = art_id;
	}

	public int getArt_id() {
		return art_id;
	}
}
