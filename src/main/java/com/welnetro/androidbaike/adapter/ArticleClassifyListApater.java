/*
 * Adapter for an expandable category list. mGroup holds the top-level categories, and mChild,
 * index-aligned with it, holds each group's subcategories or null. Counts, items and ids come
 * straight from these lists, and the views reuse convertView when one is given.
 */
package com.welnetro.androidbaike.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavex.hysc.R;

import java.util.List;

/**
 * 分类的可展开列表：组及其子分类（没有子分类的组，其子列表为null）
 */
public class ArticleClassifyListApater extends BaseExpandableListAdapter {

	/**
	 * Category data. getId supplies the adapter's stable ids, and getCatname supplies the shown
	 * text.
	 */
	public static class TreeNode {
		private int id;
		private String catname;
		private int baikeId;
		private int parentId;
		private int status;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getCatname() {
			return catname;
		}

		public void setCatname(String catname) {
			this.catname = catname;
		}

		public void setBaikeId(int baikeId) {
			this.baikeId = baikeId;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}

	private final Activity mActivity;
	private final List<TreeNode> mGroup;
	/**
	 * Must be the same size as mGroup; entry i holds the children of group i.
	 */
	private final List<List<TreeNode>> mChild;

	public ArticleClassifyListApater(Context context, Activity activity, List<TreeNode> group,
			List<List<TreeNode>> child) {
		mActivity = activity;
		mGroup = group;
		mChild = child;
	}

	public int getGroupCount() {
		return mGroup.size();
	}

	public int getChildrenCount(int groupPosition) {
		List<TreeNode> children = mChild.get(groupPosition);
		// A null child list counts as no children, which also hides the group's indicator.
		return children == null ? 0 : children.size();
	}

	public TreeNode getGroup(int groupPosition) {
		return mGroup.get(groupPosition);
	}

	public TreeNode getChild(int groupPosition, int childPosition) {
		return mChild.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids come from the categories, so hasStableIds true relies on category ids being unique and
	 * unchanged across data updates.
	 */
	public long getGroupId(int groupPosition) {
		return mGroup.get(groupPosition).getId();
	}

	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getId();
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses the recycled row when there is one; otherwise the row is inflated with
		// attachToRoot false so the list can attach it. INVISIBLE keeps the indicator's space. The
		// rotation is set on every bind, 90 when expanded and 0 otherwise, so a recycled row never
		// keeps an old angle.
		View view = convertView != null ? convertView
				: mActivity.getLayoutInflater().inflate(R.layout.article_classify_list_group, parent, false);
		((TextView) view.findViewById(R.id.groupText)).setText(getGroup(groupPosition).getCatname());
		// 有子分类的组显示展开标识
		view.findViewById(R.id.groupIndicator)
				.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.INVISIBLE);
		((ImageView) view.findViewById(R.id.groupIndicator)).setRotation(isExpanded ? 90 : 0);
		return view;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView != null ? convertView
				: mActivity.getLayoutInflater().inflate(R.layout.article_classify_list_child, parent, false);
		((TextView) view.findViewById(R.id.childText)).setText(getChild(groupPosition, childPosition).getCatname());
		return view;
	}

	/**
	 * Every subcategory row can be clicked.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
