/*
 * Checks the home tab's market button for both cases of the target package. When the package is
 * absent, the button's dialog either copies the bundled APK into the files directory and starts an
 * installer intent for it, or, on the negative button, stores the time under the Config key. When
 * the package is installed, the button launches it and deletes an earlier copied APK.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ShelfButtonTest extends AppTestBase {

	@Test
	public void withoutTheShelfAppItsDialogInstallsTheBundledApkOrRemembersTheDelay() throws Exception {
		// The button lives on the index tab, so the TabWidget is started first and that tab
		// chosen.
		Activity home = tab(start(TabWidget.class), R.id.rb_index, IndexActivity.class);
		home.findViewById(R.id.button_baikemarket).performClick();
		// No package with the expected name is installed in this test, so the click must raise the
		// install prompt instead of launching anything.
		assertEquals("欢迎安装百科行家客户端，享千款百科应用，确认安装吗？", shadowOf(latestDialog()).getMessage().toString());
		assertEquals("立即安装", click(AlertDialog.BUTTON_POSITIVE));
		File apk = new File(home.getFilesDir(), "xiaobaike.apk");
		try (InputStream bundled = home.getAssets().open("xiaobaike.apk")) {
			// The copy must match the asset byte for byte, so a truncated copy fails here.
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		// The installer is reached only through an ACTION_VIEW intent, and its action, APK MIME
		// type and file URI of the copy are all checked.
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());

		// The stored time must fall between a reading taken before the click and one taken after
		// it, so an older stored value fails.
		long before = System.currentTimeMillis();
		home.findViewById(R.id.button_baikemarket).performClick();
		assertEquals("以后再说", click(AlertDialog.BUTTON_NEGATIVE));
		assertNull(nextStarted());
		long stored = Long.parseLong(CommonTool.getGlobal("Config", "XBKSetupTipLastShowTime", home));
		assertTrue(stored >= before && stored <= System.currentTimeMillis());
	}

	@Test
	public void withTheShelfAppInstalledItIsLaunchedAndACopiedApkRemoved() throws Exception {
		Activity home = tab(start(TabWidget.class), R.id.rb_index, IndexActivity.class);
		// Registering a PackageInfo with the shadow package manager makes the target package
		// appear installed, with no application flags set.
		PackageInfo shelf = new PackageInfo();
		shelf.packageName = "com.welnetro.hangjia";
		shelf.applicationInfo = new ApplicationInfo();
		shelf.applicationInfo.packageName = shelf.packageName;
		shelf.applicationInfo.flags = 0;
		shadowOf(home.getPackageManager()).installPackage(shelf);
		File apk = new File(home.getFilesDir(), "xiaobaike.apk");
		// createNewFile returns true only if the file did not exist, so a copy is planted here for
		// the launch path to delete.
		assertTrue(apk.createNewFile());

		home.findViewById(R.id.button_baikemarket).performClick();
		Intent launch = nextStarted();
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertEquals(new ComponentName("com.welnetro.hangjia", "com.vallavex.hangjia.activity.LoadImage"), launch.getComponent());
		assertFalse(apk.exists());
	}

	/** Clicks a button of the latest dialog and returns its label. */
	private static String click(int button) {
		Button b = latestDialog().getButton(button);
		b.performClick();
		// Idling the main looper runs whatever the click posted, so the caller's checks see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
		return b.getText().toString();
	}
}
