/*
 * Shows one image full-screen. The URL from the imgURL extra is stored as the ImageView's tag, and
 * an ImageDownload2RomCacheTask is run on that view. The progress view is hidden when the task
 * finishes.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.ImageDownload2RomCacheTask;
import com.mobclick.android.MobclickAgent;

/**
 * 显示文章中点击的图片（extra: imgURL）
 */
public class ImageShow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.art_show_img);

		final View pb = findViewById(R.id.art_show_iv_loading_pb);
		ImageView iv = (ImageView) findViewById(R.id.art_show_iv);
		iv.setTag(getIntent().getStringExtra("imgURL"));
		new ImageDownload2RomCacheTask() {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The superclass result handling runs first. The spinner is hidden on success and
				// failure alike, and only a null bitmap adds the failure toast.
				super.onPostExecute(bitmap);
				pb.setVisibility(View.GONE);
				if (bitmap == null) {
					CommonTool.showToastTip(ImageShow.this, "图片获取失败");
				}
			}
		}.execute(iv);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
