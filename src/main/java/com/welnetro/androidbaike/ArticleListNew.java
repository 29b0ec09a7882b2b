/*
 * Uncategorised ArticleList used as a tab page. It installs its own navigation bar, sends no
 * category parameter and reads a separate cache lifetime.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.UITool;

/**
 * 最新文章（tab页）：不分类的文章列表
 */
public class ArticleListNew extends ArticleList {

	@Override
	protected int getNavBarId() {
		return R.id.layout_nav_art_new_list;
	}

	@Override
	protected void initNavBar(View nav) {
		mCategoryPara = "";
		// The 1-hour default replaces the 168 used for category lists, and is kept when the
		// resource does not parse.
		cacheArtListHours = 1;
		try {
			cacheArtListHours = Integer.parseInt(getString(R.string.cache_time_newartlist));
		} catch (NumberFormatException e) {
		}
		nav.findViewById(R.id.button_baikemarket).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UITool.dealButtonShujiaClick((Activity) v.getContext());
			}
		});
		nav.findViewById(R.id.button_fav_my).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UITool.dealButtonFavClick((Activity) v.getContext());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to UITool's tab handling, and its result tells whether the key was
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return UITool.onBackButtonPressedAtTabIndex(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
