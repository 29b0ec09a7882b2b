/*
 * The More tab. It builds its navigation bar from the shared nav_bar layout and offers login or
 * logout on one button whose label follows the stored login state. It also opens the
 * recommended-app list. The label is refreshed in onResume, so returning from the Login page shows
 * the new state.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.UITool;
import com.mobclick.android.MobclickAgent;

/**
 * "更多"tab页：登录/注销，推荐应用
 */
public class MoreIndexActivity extends Activity {
	private Button mBtnLogin;
	private AdMogoLayout mIVAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		// Views are detached from the inflated nav_bar before being added here, because a view can
		// have only one parent.
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_more);
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		viewNavbarIndexLayout.findViewById(R.id.button_baikemarket).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UITool.dealButtonShujiaClick((Activity) v.getContext());
			}
		});
		viewNavbarIndexLayout.findViewById(R.id.button_fav_my).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UITool.dealButtonFavClick((Activity) v.getContext());
			}
		});
		mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
		layout.removeView(mIVAd);
		viewNavbarLayout.addView(mIVAd);

		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When not logged in, this opens Login. Otherwise logoff clears the stored user
				// data, and the toast and relabel happen only if that write succeeded.
				if (!CommonTool.isLogin(MoreIndexActivity.this)) {
					startActivity(new Intent(MoreIndexActivity.this, Login.class));
				} else if (CommonTool.logoff(MoreIndexActivity.this)) {
					CommonTool.showToastTip(MoreIndexActivity.this, "注销成功");
					changeLoginState();
				}
			}
		});
		// 推荐应用
		findViewById(R.id.list1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MoreIndexActivity.this, AppList.class));
			}
		});
		UITool.setAD(mIVAd, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate has set mBtnLogin, and again each time the tab comes back, e.g.
		// after Login finishes.
		changeLoginState();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to UITool's tab handling, and its result reports whether the key was
			// consumed.
			return UITool.onBackButtonPressedAtTabIndex(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 按登录状态显示登录或注销 */
	public void changeLoginState() {
		// The login state is whether the User preferences hold a non-empty hduser value.
		mBtnLogin.setText(CommonTool.isLogin(this) ? "注销" : "登录");
	}
}
