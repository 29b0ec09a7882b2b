/*
 * Handles a tap on a pushed ad: it asks for the ad's notification to be cleared, logs the click
 * with the ad title, and shows a dialog built from the Advertising extra. Confirming a type 1 ad
 * starts DownLoadService with that ad and logs an install click. Confirming any other type, or
 * pressing the cancel button, just closes the activity.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.Advertising;
import com.welnetro.androidbaike.service.DownLoadService;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MessageSendActivity extends Activity {
	private Advertising advertising;

	private int notificationID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advitise_down);

		// The id defaults to 0 when the extra is missing, and it is forwarded as is to
		// cancelNotification.
		notificationID = getIntent().getIntExtra("notificationID", 0);
		cancelNotification(notificationID);

		advertising = (Advertising) getIntent().getSerializableExtra("advertising");
		Map<String,String> mapApp = new HashMap<String,String>();
		mapApp.put("appname", advertising.title);
		MobclickAgent.onEvent(this, "ad_push_app_click", mapApp);
		showDownLoadDialog(advertising);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void showDownLoadDialog(final Advertising advertising) {

		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
				advertising.title).setMessage(advertising.message);
		b.setPositiveButton("确认下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 下载应用
				switch (advertising.type) {
				case 1:
					//下载service
					Intent intent = new Intent(MessageSendActivity.this,
							DownLoadService.class);
					// The service receives the whole Advertising object as a Serializable extra,
					// the same way onCreate read it.
					intent.putExtra("advertising", advertising);
					startService(intent);
					// finish() only ends the activity after this callback returns, so the
					// analytics event below still runs with this activity as its context.
					MessageSendActivity.this.finish();
					Map<String,String> mapInstallApp = new HashMap<String,String>();
					mapInstallApp.put("appInstallname", advertising.title);
					MobclickAgent.onEvent(MessageSendActivity.this, "ad_push_app_install_click", mapInstallApp);
					break;

				default:
					MessageSendActivity.this.finish();
					break;
				}

			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 用户取消
				MessageSendActivity.this.finish();
			}
		}).show();
	}

	public void cancelNotification(int notificationID) {

		// Does not cancel anything directly: it broadcasts the id with the RECEIVE_MSG action and
		// leaves the cancel to whatever receiver handles that action.
		Intent intent = new Intent();
		intent.putExtra("notificationID", notificationID);
		intent.setAction("com.vallavex.hangjia.RECEIVE_MSG");
		sendBroadcast(intent);

	}
}
