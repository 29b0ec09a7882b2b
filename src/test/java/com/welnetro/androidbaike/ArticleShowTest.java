/*
 * Drives the article reader, ArticleShow, opened from the newest-articles tab, from a category
 * list, or from an article id alone. Its WebView loads an asset page whose script talks to the
 * object registered as artShowAction. shown waits for that page, calls the bridge's loadPage by
 * reflection and reads back the javascript: URL the bridge then loads. bridge calls any other
 * interface method the same way. The tests cover prev and next across a list page, offline
 * behaviour, a loader thread that outlives its screen, favourites, sharing, font size, full-screen
 * mode and opening a tapped picture.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ArticleShowTest extends AppTestBase {
	/**
	 * The asset page each article is rendered into; shown waits until the WebView has loaded it
	 * before running the bridge.
	 */
	static final String PAGE = "file:///android_asset/article.html";

	@Test
	public void newestRowOpensTheArticleAndItsPageShowsIt() throws Exception {
		ArticleShow show = openNewest(0);
		// The script hands four quoted fields to the page's showArt function, in the order the
		// bridge builds them.
		assertEquals("javascript:showArt('向日葵的种植','郑海棠','向日葵喜光，春季播种，夏季开花。','周映荷')", shown(show));
		// The bridge must give the page exactly the content field of the value object served at
		// the same interface URL.
		String served = CommonTool.getDataFromUrl(CommonTool.getIntefaceURL(3, "baike_id=101&article_id=12"), show);
		assertEquals(new JSONObject(served).getJSONObject("value").getString("content"), bridge(show, "getArticleContent"));
	}

	@Test
	public void prevAndNextWalkTheListPageWithTipsAtBothEnds() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleList.class)
				.putExtra("artListPara", "category_id=21").putExtra("artCatName", "浇水施肥");
		ArticleShow show = open(start(ArticleList.class, intent), 0);
		// This article's last showArt field is empty, and the bridge likewise returns an empty
		// creator image.
		assertEquals("javascript:showArt('叶面施肥的方法','吴桂香','叶面喷肥见效快，浓度要低。','')", shown(show));
		assertEquals("", bridge(show, "getArticleCreatorImg"));

		// At position 0, prev does not move and only toasts; the four next clicks then walk rows 1
		// to 4 of the five-article page in order.
		show.findViewById(R.id.art_toolbar_prev_button).performClick();
		assertEquals("已经到第一篇文章！", ShadowToast.getTextOfLatestToast());
		for (String title : Arrays.asList("冬季浇水注意事项", "夏季浇水注意事项", "自制有机肥", "施肥的薄肥勤施法")) {
			show.findViewById(R.id.art_toolbar_next_button).performClick();
			assertTrue(shown(show).startsWith("javascript:showArt('" + title + "'"));
		}
		// A fifth next would pass the last row of the loaded page, so it toasts instead of moving;
		// prev then steps back to row 3.
		show.findViewById(R.id.art_toolbar_next_button).performClick();
		assertEquals("已经到当前分页的最后一篇文章！", ShadowToast.getTextOfLatestToast());
		show.findViewById(R.id.art_toolbar_prev_button).performClick();
		assertTrue(shown(show).startsWith("javascript:showArt('自制有机肥'"));

		// opened by its id alone, the article is the only one of its page
		show = start(ArticleShow.class, new Intent(RuntimeEnvironment.getApplication(), ArticleShow.class).putExtra("artID", 12));
		// Started with only artID 12, the screen has a one-article list, so prev and next both
		// answer with their end-of-list toasts.
		assertTrue(shown(show).startsWith("javascript:showArt('向日葵的种植'"));
		show.findViewById(R.id.art_toolbar_prev_button).performClick();
		assertEquals("已经到第一篇文章！", ShadowToast.getTextOfLatestToast());
		show.findViewById(R.id.art_toolbar_next_button).performClick();
		assertEquals("已经到当前分页的最后一篇文章！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineAnUnreadArticleIsRefusedButAReadOneComesFromTheCache() throws Exception {
		// The first article is opened and shown while online, so it has been read before the
		// network goes away.
		ArticleListNew list = tab(start(TabWidget.class), R.id.rb_artlist_new, ArticleListNew.class);
		ArticleShow show = open(list, 0);
		shown(show);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.getListView().getChildAt(2).performClick(); // row 1, article 11: not read yet
		// The list refuses the unread article with the no-network dialog and starts no activity.
		assertEquals("没有网络连接，是否设置网络？", shadowOf(latestDialog()).getMessage().toString());
		assertNull(nextStarted());
		// Next, towards an article not yet read, fails with a toast that comes from the background
		// load, so the test waits for it rather than reading it at once.
		show.findViewById(R.id.art_toolbar_next_button).performClick();
		awaitToast("没有网络连接，请设置网络后重试");
		// Prev returns to article 12, which still loads offline because it was read before.
		show.findViewById(R.id.art_toolbar_prev_button).performClick();
		assertTrue(shown(show).startsWith("javascript:showArt('向日葵的种植'"));

		// opened by its id alone, the unread article is refused; refresh and back still answer
		ArticleShow refused = start(ArticleShow.class, new Intent(context, ArticleShow.class).putExtra("artID", 11));
		// The refused screen must still handle the refresh item and the back key, and back
		// finishes it.
		refused.onOptionsItemSelected(new RoboMenuItem(refused).setTitle("刷新"));
		refused.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(refused.isFinishing());
	}

	@Test
	public void leavingWhileTheArticleLoadsLetsItsLoaderEndQuietly() throws Exception {
		// The default selector is saved so the finally block can restore it for later tests.
		ProxySelector direct = ProxySelector.getDefault();
		// A one-slot array lets the handler lambda record an exception thrown on the loader
		// thread.
		Throwable[] crash = new Throwable[1];
		Thread loader;
		// the loader's request goes to a proxy that holds it until the screen is left, then fails
		try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Every connection is sent to a local server socket that accepts but never replies, so
			// the article request blocks.
			ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", stall.getLocalPort())));
			// accept gives up after 15 s, which fails the test instead of hanging if no request
			// ever arrives.
			stall.setSoTimeout(15000);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleShow.class).putExtra("artID", 10);
			ActivityController<ArticleShow> show = Robolectric.buildActivity(ArticleShow.class, intent).setup();
			try (Socket request = stall.accept()) {
				// The loader is the thread with a stack frame in a nested or anonymous class of
				// ArticleShow; get() throws if no such thread is running.
				loader = Thread.getAllStackTraces().entrySet().stream()
						.filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(ArticleShow.class.getName() + "$")))
						.findFirst().get().getKey();
				// Exceptions escaping the loader are captured so the test can assert that none
				// occurred.
				loader.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
				// The screen is destroyed while the request is held; the accepted socket closes at
				// the end of the try, and the request then fails.
				show.pause().stop().destroy();
			}
		} finally {
			ProxySelector.setDefault(direct);
		}
		// The loader has to end within 15 s after the connection closes, without throwing into its
		// handler.
		loader.join(15000);
		assertFalse(loader.isAlive());
		assertNull(crash[0]);
	}

	@Test
	public void toolbarFavouritesAndSharesTheArticle() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ArticleShow show = openNewest(0);
		shown(show);
		View fav = show.findViewById(R.id.art_toolbar_fav_button);
		// The button toggles: the first click stores 12 as the only favourite, the second removes
		// it, and an empty list reads back as null.
		fav.performClick();
		assertEquals(Arrays.asList(12), CommonTool.getFavArtIdAllList(context));
		fav.performClick();
		assertNull(CommonTool.getFavArtIdAllList(context));

		// Share starts a chooser wrapping an ACTION_SEND whose subject prefixes the title and
		// whose text contains the article's page link.
		show.findViewById(R.id.art_toolbar_share_button).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("【分享】向日葵的种植", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://flower.wiki.example/article-12.html"));
	}

	@Test
	public void fontSizeIsTakenFromTheStoreAndTheDialogSetsStoresAndMarksIt() throws Exception {
		// Stored size 0 gives LARGEST, and choosing row 4 gives size 4 and SMALLEST, so the index
		// runs from the largest size down.
		CommonTool.setGlobal("Config", "ART_FONT_SIZE", "0", RuntimeEnvironment.getApplication());
		ArticleShow show = openNewest(0);
		WebView web = show.findViewById(R.id.wv_art_show);
		assertEquals(WebSettings.TextSize.LARGEST, web.getSettings().getTextSize());
		ListView sizes = fontDialog(show);
		View smallest = sizes.getChildAt(4);
		assertEquals("极小", text(smallest, R.id.art_fontsize_setting_item_textview));
		// Choosing a row stores its index as text, applies it to the WebView at once and closes
		// the dialog.
		sizes.performItemClick(smallest, 4, 4);
		assertEquals("4", CommonTool.getGlobal("Config", "ART_FONT_SIZE", show));
		assertEquals(WebSettings.TextSize.SMALLEST, web.getSettings().getTextSize());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A dialog opened again checks the row of the stored size.
		assertTrue(((CheckedTextView) fontDialog(show).getChildAt(4)).isChecked());
		// a row recycled for another size shows that size
		ListAdapter adapter = sizes.getAdapter();
		// Row 0's view passed in as convertView checks that the adapter rebinds both text and
		// check state instead of keeping the recycled row's.
		CheckedTextView recycled = (CheckedTextView) adapter.getView(4, adapter.getView(0, null, sizes), sizes);
		assertEquals("极小", recycled.getText().toString());
		assertTrue(recycled.isChecked());
	}

	@Test
	public void fullScreenMenuHidesTheBarsAndNormalModeShowsThem() {
		ArticleShow show = openNewest(0);
		// The activity builds the menu itself so the item can be found by its title.
		RoboMenu menu = new RoboMenu(show);
		show.onCreateOptionsMenu(menu);
		MenuItem item = menu.findMenuItem("全屏模式");
		// One item toggles the mode: the first selection hides the toolbar and nav bar and
		// retitles the item, the second shows both again.
		show.onOptionsItemSelected(item);
		assertEquals(View.GONE, show.findViewById(R.id.art_toolbar_layout).getVisibility());
		assertEquals(View.GONE, show.findViewById(R.id.layout_nav).getVisibility());
		assertEquals("正常模式", item.getTitle());
		show.onOptionsItemSelected(item);
		assertEquals(View.VISIBLE, show.findViewById(R.id.art_toolbar_layout).getVisibility());
		assertEquals(View.VISIBLE, show.findViewById(R.id.layout_nav).getVisibility());
	}

	@Test
	public void tappedPictureOpensImageShowWithTheLargeImage() throws Exception {
		ArticleShow show = openNewest(0);
		shown(show);
		// A picture URL that is not in the article's content starts nothing.
		bridge(show, "showImg", "http://pictures.example/a.jpg");
		assertNull(nextStarted());
		// The first src attribute in the content gives a picture the article does contain.
		Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher((String) bridge(show, "getArticleContent"));
		assertTrue(src.find());
		bridge(show, "showImg", src.group(1));
		Intent[] started = new Intent[1];
		// The start follows a background step, so nextStarted is polled, and the one-slot array
		// keeps the intent out of the lambda.
		await(() -> (started[0] = nextStarted()) != null);
		// The large-image URL inserts _950 before .jpg, so a.jpg becomes a_950.jpg.
		assertEquals(src.group(1).replace(".jpg", "_950.jpg"), started[0].getStringExtra("imgURL"));

		ImageShow image = start(ImageShow.class, started[0]);
		View pb = image.findViewById(R.id.art_show_iv_loading_pb);
		// ImageShow hides its progress bar once the image is in; the served picture is 64 pixels
		// wide.
		await(() -> pb.getVisibility() == View.GONE);
		ImageView iv = image.findViewById(R.id.art_show_iv);
		assertEquals(64, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Starts the tab host, switches to the newest-articles tab and opens the given row there.
	 */
	private static ArticleShow openNewest(int row) {
		TabWidget tabs = start(TabWidget.class);
		return open(tab(tabs, R.id.rb_artlist_new, ArticleListNew.class), row);
	}

	/** Clicks a row of the article list and starts ArticleShow with the intent the row hands on. */
	private static ArticleShow open(ArticleList list, int row) {
		ListView lv = list.getListView();
		// The count includes one header and one footer, so a count above row + 2 means the row's
		// own item has loaded.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > row + 2);
		layOut(lv);
		// Header views come first among the children, so the row's view is offset by their count.
		lv.getChildAt(row + lv.getHeaderViewsCount()).performClick();
		// The row click only records an intent, and the test starts ArticleShow from it.
		return start(ArticleShow.class, nextStarted());
	}

	/**
	 * Opens the font-size dialog from the toolbar and lays out its list so that its rows exist as
	 * children.
	 */
	private static ListView fontDialog(ArticleShow show) {
		show.findViewById(R.id.art_toolbar_fontset_button).performClick();
		ListView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.art_fontsize_setting_listview);
		layOut(sizes);
		return sizes;
	}

	/**
	 * measure(0, 0) passes UNSPECIFIED specs, and the 480 by 800 layout creates child views for
	 * the rows that fit.
	 */
	private static void layOut(View list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
	}

	/** Waits for the article page, runs its onload (the bridge's loadPage) and returns the script it loads. */
	private static String shown(ArticleShow show) throws Exception {
		WebView web = show.findViewById(R.id.wv_art_show);
		// loadPage is called by hand once the asset page is the last loaded URL, since the page's
		// own script does not run here; the bridge's load then becomes the last URL.
		await(() -> PAGE.equals(shadowOf(web).getLastLoadedUrl()));
		bridge(show, "loadPage");
		return shadowOf(web).getLastLoadedUrl();
	}

	private static Object bridge(ArticleShow show, String name, String... args) throws Exception {
		// Looks up the object registered as artShowAction and invokes one of its declared methods,
		// with every parameter typed String; setAccessible lets the reflective call through
		// whatever the access level.
		Object plugin = shadowOf((WebView) show.findViewById(R.id.wv_art_show)).getJavascriptInterface("artShowAction");
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = plugin.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(plugin, (Object[]) args);
	}
}
