/*
 * Exercises the app-download list screen and the image loader under Robolectric, with the backend
 * started by AppTestBase. The list tests read titles from the adapter wrapped inside the list's
 * header/footer adapter. They drive the screen through the footer's more button, the refresh menu
 * item and a row click. Each load runs off the main thread, so every check waits with await. A
 * third test removes the active network before the screen starts and expects a dialog and an empty
 * list.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.App;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.FileTool;
import com.welnetro.androidbaike.tool.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class AppListTest extends AppTestBase {

	/**
	 * Unwraps the HeaderViewListAdapter so the count leaves out header and footer rows; every item
	 * must be an App or the cast fails.
	 */
	private static List<String> titles(ListView list) {
		Adapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			titles.add(((App) a.getItem(i)).app_title);
		}
		return titles;
	}

	@Test
	public void appListPagesRefreshesAndHandsTheChosenAppsUrlOnToBeViewed() {
		AppList apps = start(AppList.class);
		ListView list = apps.getListView();
		// The first page holds five apps; await keeps idling the main looper until the background
		// load has posted them.
		await(() -> titles(list).size() == 5);
		assertEquals(Arrays.asList("花期日历", "浇水提醒", "识花相机", "多肉图鉴", "阳台菜园"), titles(list));

		// The last adapter position is the footer, so clicking its btn_more asks for the next
		// page, which appends two apps at positions 5 and 6.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_more)
				.performClick();
		await(() -> titles(list).size() == 7);
		assertEquals(Arrays.asList("插花教室", "病虫害诊断"), titles(list).subList(5, 7));

		// Refresh is chosen by the item's title and replaces all seven loaded apps with the first
		// page, so the count drops back to 5.
		apps.onOptionsItemSelected(new RoboMenuItem(apps).setTitle("刷新"));
		await(() -> titles(list).size() == 5);
		assertEquals("花期日历", titles(list).get(0));

		// Without a measure and layout pass the ListView has no child views to click.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// With one header view before the rows, child 2 is app row 1, the second title, which the
		// confirmation dialog names.
		list.getChildAt(2).performClick();
		assertEquals("即将下载浇水提醒...", shadowOf(latestDialog()).getMessage().toString());
		// Confirming starts an ACTION_VIEW intent on the app's apk URL; the looper is idled so
		// that the start is recorded before nextStarted reads it.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://att.welnetro.com/apk/water_remind.apk", view.getDataString());
	}

	@Test
	public void oneImageLoaderAskedForTwoPicturesCachesAndShowsEachInItsOwnView() {
		Context context = RuntimeEnvironment.getApplication();
		ImageLoader loader = new ImageLoader();
		ImageView first = new ImageView(context), second = new ImageView(context);
		String firstUrl = "http://att.welnetro.com/icons/loader-a.png", secondUrl = "http://att.welnetro.com/icons/loader-b.png";
		// loadImg returns null for a picture that is not cached yet and fetches it in the
		// background; two requests on one loader must each end up in their own view.
		assertNull(loader.loadImg(firstUrl, first));
		assertNull(loader.loadImg(secondUrl, second));
		await(() -> first.getDrawable() != null && second.getDrawable() != null);
		for (String url : Arrays.asList(firstUrl, secondUrl)) {
			// Each fetched picture is cached under the MD5 string of its URL with .png appended.
			assertNotNull(FileTool.readCacheFile(1, CommonTool.getMD5Str(url) + ".png", context, 1));
		}
	}

	@Test
	public void withTheNetworkDownAListScreenOffersTheNetworkSettingsAndLoadsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection before the activity is even
		// started.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppList apps = start(AppList.class);
		// Idling lets the screen's start-up post its no-network dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有网络连接，是否设置网络？", shadowOf(latestDialog()).getMessage().toString());
		assertEquals(0, titles(apps.getListView()).size());
	}
}
