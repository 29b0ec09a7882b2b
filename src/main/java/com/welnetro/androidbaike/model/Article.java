/*
 * Serializable article summary for list rows, with public text fields and a read-only id and
 * favourite-box flag.
 */
package com.welnetro.androidbaike.model;

import java.io.Serializable;

/**
 * 文章列表项
 */
public class Article implements Serializable {
	private static final long serialVersionUID = 1L;
	public String art_title;
	public String art_summary;
	public String art_image_url;
	/**
	 * The constructor overwrites this default; parseArticle supplies the server id.
	 */
	private int art_id = -1;
	/** 1: 列表中显示收藏框 */
	private int art_is_fav_show;

	public Article(int art_id, String art_title, String art_summary, String art_image_url, int art_is_fav_show) {
		this.art_id = art_id;
		this.art_title = art_title;
		this.art_summary = art_summary;
		this.art_image_url = art_image_url;
		this.art_is_fav_show = art_is_fav_show;
	}

	public int getArt_id() {
		return art_id;
	}

	public int getArt_is_fav_show() {
		return art_is_fav_show;
	}
}
