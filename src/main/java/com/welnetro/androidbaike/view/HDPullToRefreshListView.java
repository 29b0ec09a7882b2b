/*
 * Extends ListView with a refresh header and a load-more footer whose states the caller drives.
 * Clicking the footer button switches the footer to loading and calls the OnLoadMoreListener. The
 * caller then sets stateFooter and calls onLoadMoreComplete to restore the footer.
 * showHeadViewProgress shows the header, and onRefreshComplete hides it again after stamping a new
 * last-updated time.
 */
package com.welnetro.androidbaike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavex.hysc.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带刷新头部和"更多"底部的ListView（设置的适配器会被包装成HeaderViewListAdapter）
 */
public class HDPullToRefreshListView extends ListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/** 底部状态：5 可加载更多，6 没有更多 */
	public int stateFooter = 5;

	private final View mHeadContent;
	private final View mLoadMoreButton;
	private final View mLoadingProgress;
	private final View mLoadingTip;
	private OnLoadMoreListener mOnLoadMoreListener;

	public HDPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mHeadContent = header.findViewById(R.id.head_contentLayout);
		// The header is added as not selectable, so list clicks and selection skip it; the footer
		// is added the same way.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.common_listview_footer, this, false);
		mLoadMoreButton = footer.findViewById(R.id.btn_more);
		mLoadingProgress = footer.findViewById(R.id.progress_bar_loading);
		mLoadingTip = footer.findViewById(R.id.txt_loading_tip);
		// The button starts hidden, so no load-more is offered until onLoadMoreComplete first
		// shows it.
		mLoadMoreButton.setVisibility(View.GONE);
		mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setFooterLoading(true);
				if (mOnLoadMoreListener != null) {
					mOnLoadMoreListener.onLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	/** 显示头部的刷新进度 */
	public void showHeadViewProgress() {
		mHeadContent.setVisibility(View.VISIBLE);
		((TextView) mHeadContent.findViewById(R.id.head_tipsTextView)).setText("正在刷新...");
	}

	public void onRefreshComplete() {
		((TextView) mHeadContent.findViewById(R.id.head_lastUpdatedTextView))
				.setText("最近更新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		mHeadContent.setVisibility(View.GONE);
	}

	/** 按stateFooter恢复底部 */
	public void onLoadMoreComplete() {
		setFooterLoading(false);
		// setFooterLoading(false) always shows the button, so this line hides it again whenever
		// stateFooter is not 5, for example 6.
		mLoadMoreButton.setVisibility(stateFooter == 5 ? View.VISIBLE : View.GONE);
	}

	private void setFooterLoading(boolean loading) {
		int visibility = loading ? View.VISIBLE : View.GONE;
		mLoadingProgress.setVisibility(visibility);
		mLoadingTip.setVisibility(visibility);
		mLoadMoreButton.setVisibility(loading ? View.GONE : View.VISIBLE);
	}
}
