package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavex.hysc.R;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

/** Starts the backend stand-in and offers the waits and lookups the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The registered user of stubs/data.json. */
	static final String EMAIL = "huayou@example.com", PASSWORD = "flower123";

	/**
	 * Runs before every test so the server is up before any activity reaches the network.
	 */
	@Before
	public void startBackend() {
		StubServer.start();
	}

	/** Runs the main looper until cond holds, while background work finishes; at most 15 s. */
	static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idles before each check so results posted from background threads are delivered; a
			// condition met on the last pass still counts.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Gives background threads time between checks without a busy spin.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Clicks a button that posts to the backend and returns the toast its reply ends with. The
	 * reply must be handled after the click has returned: the post runs off the UI thread.
	 */
	static String post(View button) {
		// Only toasts shown after this count belong to the click.
		int shown = ShadowToast.shownToastCount();
		button.performClick();
		assertEquals("a reply was handled before the click returned", shown, ShadowToast.shownToastCount());
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the steps while every connection goes through a proxy on a closed port, so no server can be reached. */
	static void unreachable(Runnable steps) {
		ProxySelector direct = ProxySelector.getDefault();
		// The proxy applies to every URI; the finally restores the default so a failing step
		// cannot cut off later tests.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
		try {
			steps.run();
		} finally {
			ProxySelector.setDefault(direct);
		}
	}

	static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() drives the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The activity the app asked to start last (null when none). */
	static Intent nextStarted() {
		// Each call removes the intent it returns, so a second call gives the next one or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Chooses a tab by its radio button and returns the tab's activity. */
	static <T extends Activity> T tab(TabWidget tabs, int radioId, Class<T> type) {
		tabs.findViewById(radioId).performClick();
		// The tab switch is handled on the main looper, so idle before reading the current
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		return type.cast(tabs.getCurrentActivity());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Logs in through the Login screen as the registered user. */
	static void logIn() {
		Login login = start(Login.class);
		type(login, R.id.login_email_edittext, EMAIL);
		type(login, R.id.login_pass_edittext, PASSWORD);
		// Returns only after the reply's toast, so the login has finished when this does.
		post(login.findViewById(R.id.login_button));
	}
}
