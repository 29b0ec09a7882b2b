package com.welnetro.androidbaike.model;

/**
 * 回答列表项：item_type 0 为问题，1 为回复
 */
public class ListItemModel {
	/**
	 * Cast item_obj according to item_type: 0 is a question, 1 is a reply.
	 */
	public Object item_obj;
	public int item_type;
}
