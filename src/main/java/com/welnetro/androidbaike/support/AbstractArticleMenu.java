/*
 * Base activity that inflates the shared options menu and handles its three items: the About page,
 * the Umeng feedback screen, and finishing the current activity.
 */
package com.welnetro.androidbaike.support;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.About;
import com.umeng.fb.UMFeedbackService;

/**
 * 带通用菜单（关于、反馈、退出）的页面基类
 */
public abstract class AbstractArticleMenu extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_common, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_about:
			startActivity(new Intent(this, About.class));
			return true;
		case R.id.item_feedback:
			UMFeedbackService.openUmengFeedbackSDK(this);
			return true;
		case R.id.item_exit:
			finish();
			return true;
		default:
			// Any other item falls back to the platform's handling.
			return super.onOptionsItemSelected(item);
		}
	}
}
