/*
 * Drives the TabWidget options menu the way the framework would. select builds a RoboMenu through
 * onCreateOptionsMenu, finds an item by its title and passes it to onOptionsItemSelected. The
 * favourites and about items must start their activities, and About is also checked for its
 * version row and intro text. Feedback must start nothing and only reach the feedback call, and
 * exit must finish the tab host.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import com.vallavex.hysc.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

public class TabMenuTest extends AppTestBase {

	@Test
	public void favouritesItemOpensTheFavouriteList() {
		TabWidget tabs = start(TabWidget.class);
		select(tabs, "我的收藏");
		assertEquals(ArticleFavList.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aboutItemOpensAboutWithVersionAndIntro() {
		TabWidget tabs = start(TabWidget.class);
		select(tabs, "关于");
		Intent intent = nextStarted();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = start(About.class, intent);
		assertEquals("版本信息 1.0 版", text(about, R.id.about_row12));
		assertEquals(about.getString(R.string.app_name) + about.getString(R.string.app_intro), text(about, R.id.app_intro));
	}

	@Test
	public void feedbackOnlyReachesTheFeedbackServiceAndExitFinishes() {
		TabWidget tabs = start(TabWidget.class);
		// Clearing the log first means a matching entry can only come from this selection, not
		// from startup.
		ShadowLog.clear();
		// A true return shows the item was handled even though no activity is started.
		assertTrue(select(tabs, "反馈"));
		assertNull(nextStarted());
		assertTrue(ShadowLog.getLogsForTag("UMFeedbackService").stream()
				.anyMatch(l -> l.type == Log.DEBUG && l.msg.equals("openUmengFeedbackSDK from TabWidget")));
		assertFalse(tabs.isFinishing());

		select(tabs, "退出");
		assertTrue(tabs.isFinishing());
	}

	/** Builds the menu as the app does and selects the item with that title. */
	private static boolean select(TabWidget tabs, String title) {
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		// findMenuItem looks items up by title, so the titles the tests pass must match the app's
		// menu text exactly.
		MenuItem item = menu.findMenuItem(title);
		return tabs.onOptionsItemSelected(item);
	}
}
