/*
 * Builds a popup menu of icon-and-title items and shows it as a drop-down under an anchor view.
 * Each added item gets an inflated row in the tracks container. A row's position is both its index
 * in mActionItems and its child index in that container, and a click reports that position and the
 * item's action id to the listener. Clicking a non-sticky item also closes the popup. animDing
 * plays a short animation on a separate view inside the same popup.
 */
package com.welnetro.androidbaike.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.HDQuickActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 锚定在某个View下方的弹出操作菜单
 */
public class HDQuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(HDQuickAction source, int pos, int actionId);
	}

	private final LayoutInflater mInflater;
	private final ViewGroup mTrack;
	private final View mDingView;
	/**
	 * This list is kept in step with mTrack's children by index, and setActionItem relies on that
	 * to find the row to rebind.
	 */
	private final List<HDQuickActionItem> mActionItems = new ArrayList<HDQuickActionItem>();
	private OnActionItemClickListener mItemClickListener;

	public HDQuickAction(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		View root = mInflater.inflate(R.layout.hdquickaction, null);
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		mDingView = root.findViewById(R.id.tv_ding);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// The window is focusable, accepts outside touches and has a background drawable, so a tap
		// outside it can dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void addActionItem(final HDQuickActionItem item) {
		final int pos = mActionItems.size();
		mActionItems.add(item);
		View itemView = mInflater.inflate(R.layout.hd_action_item, mTrack, false);
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The item is looked up when clicked rather than captured when added, so an item
				// replaced through setActionItem is the one reported.
				HDQuickActionItem clicked = mActionItems.get(pos);
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(HDQuickAction.this, pos, clicked.getActionId());
				}
				if (!clicked.isSticky()) {
					dismiss();
				}
			}
		});
		mTrack.addView(itemView);
		bindItemView(itemView, item);
	}

	public HDQuickActionItem getActionItem(int pos) {
		return mActionItems.get(pos);
	}

	/** 替换某位置的项并更新其显示 */
	public void setActionItem(HDQuickActionItem item, int pos) {
		mActionItems.set(pos, item);
		bindItemView(mTrack.getChildAt(pos), item);
	}

	private void bindItemView(View itemView, HDQuickActionItem item) {
		((ImageView) itemView.findViewById(R.id.iv_icon)).setImageDrawable(item.getIcon());
		((TextView) itemView.findViewById(R.id.tv_title)).setText(item.getTitle());
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	/** 顶成功后的+1动画 */
	public void animDing() {
		Animation anim = AnimationUtils.loadAnimation(mDingView.getContext(), R.anim.ding);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The view is hidden again when the animation ends, so each call shows it only while
			// the animation plays.
			public void onAnimationEnd(Animation animation) {
				mDingView.setVisibility(View.GONE);
			}
		});
		mDingView.setVisibility(View.VISIBLE);
		mDingView.startAnimation(anim);
	}
}
