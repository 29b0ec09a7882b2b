/*
 * Splash screen: it starts the analytics online config and error reporting and shows a one-time
 * notice about the new Q&A feature. After one second it opens TabWidget and finishes itself. The
 * ad manager is cleared when this screen is destroyed.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.admogo.AdMogoManager;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;
import com.mobclick.android.MobclickAgent;

public class LoadImage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.load_image);

		//在线参数  
		MobclickAgent.updateOnlineConfig(this);
		
		//错误统计  
		MobclickAgent.onError(this);

        //提示新版问答功能上线
        String isCommentListTipShow=CommonTool.getGlobal("data", "isCommentListTipShow", this);
        // A missing or "0" flag shows the notice and stores "1", so the notice does not appear
        // again while the stored flag stays "1".
        if (isCommentListTipShow==null || (isCommentListTipShow!=null&&TextUtils.equals("0",isCommentListTipShow))){
        	Toast.makeText(this,"新版问答功能，给力上线！",Toast.LENGTH_LONG).show();
			CommonTool.setGlobal("data", "isCommentListTipShow", "1", this);
        }

		Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {

			public void run() {

				Intent intent = new Intent();
				intent.setClass(LoadImage.this, TabWidget.class);
				startActivity(intent);
				LoadImage.this.finish();

			}
		});

		// The Thread is never started and serves only as a Runnable, so run() executes on this
		// Handler's thread after 1000 ms. finish() keeps the splash out of the back stack.
		handler.postDelayed(t, 1000);

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
        AdMogoManager.clear();
        super.onDestroy();
    }
}
