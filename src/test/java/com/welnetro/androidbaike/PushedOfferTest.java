/*
 * Follows a pushed download offer from the notification the app posts at start-up, through
 * MessageSendActivity's confirmation dialog, to DownLoadService saving the file and asking to
 * install it. Both tests take the offer from notification id 1. The second test cancels the
 * dialog, then points the offer at a URL the server does not serve, so the download fails.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.welnetro.androidbaike.model.Advertising;
import com.welnetro.androidbaike.service.DownLoadService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushedOfferTest extends AppTestBase {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric shadows this manager, so posted notifications can be read back by their id.
	 */
	private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void offerIsNotifiedAndConfirmingDownloadsAndInstallsIt() throws Exception {
		Notification pushed = pushed();
		assertEquals("识花相机", pushed.extras.getString(Notification.EXTRA_TITLE));

		// The activity is started with the intent saved inside the notification's PendingIntent.
		MessageSendActivity message = start(MessageSendActivity.class, shadowOf(pushed.contentIntent).getSavedIntent());
		// Confirming finishes the activity and starts the download service with the Advertising
		// object as a serializable extra.
		assertEquals("确认下载", click(AlertDialog.BUTTON_POSITIVE));
		assertTrue(message.isFinishing());
		Intent service = shadowOf(context).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
		Advertising ad = (Advertising) service.getSerializableExtra("advertising");
		assertEquals("http://att.welnetro.com/apk/flower_camera.apk", ad.url);

		// Starting a service here only records the intent, so the service is created and sent one
		// start command by hand.
		Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, 1);
		Intent[] started = new Intent[1];
		// The download runs in the background, so the test polls for the install intent.
		await(() -> (started[0] = nextStarted()) != null);
		File apk = new File(context.getFilesDir(), "download_1.apk");
		// The saved file must match the served offer.apk byte for byte, and the install intent
		// must point at it with the package-archive type.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "offer.apk")), Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertEquals("下载完成", notifiedText());
	}

	@Test
	public void cancelStartsNoDownloadAndAnUnservedFileIsNotifiedAsFailed() throws Exception {
		Intent offer = shadowOf(pushed().contentIntent).getSavedIntent();
		MessageSendActivity message = start(MessageSendActivity.class, offer);
		// The neutral button cancels: the activity finishes and no service is started.
		assertEquals("取消", click(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(message.isFinishing());
		assertNull(shadowOf(context).getNextStartedService());

		Advertising ad = (Advertising) offer.getSerializableExtra("advertising");
		// With an unserved URL, the service changes notification 1 to the failure text and starts
		// nothing.
		ad.url += ".gone";
		Intent service = new Intent(context, DownLoadService.class).putExtra("advertising", ad);
		Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, 1);
		await(() -> "下载失败".equals(notifiedText()));
		assertNull(nextStarted());
	}

	/** Starts the app and returns the notification it posts for the stand-in's offer. */
	private Notification pushed() {
		start(TabWidget.class);
		// The offer is fetched in the background after start-up, so the test waits for
		// notification 1.
		await(() -> shadowOf(nm).getNotification(1) != null);
		return shadowOf(nm).getNotification(1);
	}

	private String notifiedText() {
		Notification n = shadowOf(nm).getNotification(1);
		// Null until the notification is posted, which lets await poll for it.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** Clicks a button of the latest dialog and returns its label. */
	private static String click(int button) {
		Button b = latestDialog().getButton(button);
		b.performClick();
		// Idling runs whatever the click posted before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
		return b.getText().toString();
	}
}
