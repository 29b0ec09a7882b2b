/*
 * Started service that downloads the app named by the advertising extra into the private files
 * directory on a worker thread. It keeps one notification per advertising id up to date with the
 * download state. When the file is complete, it opens the package installer on it. Each start
 * stops itself with its own startId when its thread ends.
 */
package com.welnetro.androidbaike.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.Advertising;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载推送的应用（extra: advertising），通知栏显示进度，完成后交给安装程序
 */
public class DownLoadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Null, so the service can be started but not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Advertising advertising = (Advertising) intent.getSerializableExtra("advertising");
		notify(advertising, "正在下载...");
		// The download runs on a new thread because network I/O is not allowed on the main thread;
		// onStartCommand returns at once.
		new Thread(new Runnable() {
			public void run() {
				// One file per advertising id, so downloading the same app again overwrites that
				// file.
				File apkfile = new File(getFilesDir(), "download_" + advertising.id + ".apk");
				if (download(advertising.url, apkfile)) {
					DownLoadService.this.notify(advertising, "下载完成");
					// Makes the file readable by all apps so that the installer, which runs as
					// another app, can open it from this private directory.
					apkfile.setReadable(true, false);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} else {
					DownLoadService.this.notify(advertising, "下载失败");
				}
				// stopSelf(startId) stops the service only if no newer start has arrived, so
				// parallel downloads are not cut short.
				stopSelf(startId);
			}
		}).start();
		// The service is not restarted if the process is killed, so an unfinished download is
		// dropped.
		return START_NOT_STICKY;
	}

	private void notify(Advertising advertising, String text) {
		// Notifications use the advertising id, so each state update replaces that download's
		// previous notification.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(advertising.title).setContentText(text).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(advertising.id, notification);
	}

	private boolean download(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at the end of the stream, which ends the copy.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.close();
			is.close();
			return true;
		} catch (IOException e) {
			Log.e(DownLoadService.class.getName(), url, e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
