/*
 * Checks the categories tab, a category's article list, the newest-articles tab and the file cache
 * behind the categories. categories renders the expandable list's adapter as "group[child, ...]"
 * and compares it with SERVED. Clicks on groups and children are judged by the intent they record.
 * Article lists are read through the adapter wrapped in the header/footer adapter and paged with
 * the footer's more button. Favourites are checked through the list CommonTool stores.
 */
package com.welnetro.androidbaike;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.ArticleClassifyListApater.TreeNode;
import com.welnetro.androidbaike.model.AppParcelable;
import com.welnetro.androidbaike.model.Article;
import com.welnetro.androidbaike.model.ArticleId;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.view.HDPullToRefreshListView;

import java.io.File;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class ArticlesTest extends AppTestBase {
	/**
	 * The expected rendering of the served categories: three groups, with the last one having no
	 * children.
	 */
	private static final String SERVED = "[花卉种类[草本花卉, 木本花卉, 多肉植物], 养护技巧[浇水施肥, 病虫防治], 花语文化[]]";
	private final Context context = RuntimeEnvironment.getApplication();

	/** The categories tab's expandable list once loaded, as "group[child, ...]" entries. */
	private static String categories(ExpandableListView list) {
		// The adapter is set only once the categories have loaded, so its presence is what the
		// test waits for.
		await(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> shown = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			List<String> children = new ArrayList<>();
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Groups and children are all TreeNode items, and each list's toString yields the
				// bracketed form used in SERVED.
				children.add(((TreeNode) a.getChild(g, c)).getCatname());
			}
			shown.add(((TreeNode) a.getGroup(g)).getCatname() + children);
		}
		return shown.toString();
	}

	/** Clicks the entry at a packed position of the expandable list, after laying it out. */
	private static void click(ExpandableListView list, long packedPosition) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// The flat position counts every group and child row shown; subtracting the first visible
		// position turns it into a child view index.
		int flat = list.getFlatListPosition(packedPosition);
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
	}

	private static List<String> titles(ListView list) {
		Adapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			titles.add(((Article) a.getItem(i)).art_title);
		}
		return titles;
	}

	private ExpandableListView categoriesTab() {
		ArticleClassifyList cats = tab(start(TabWidget.class), R.id.rb_category, ArticleClassifyList.class);
		return cats.findViewById(R.id.catExpandableListView);
	}

	@Test
	public void categoriesTabShowsGroupsWithTheirChildrenAndOpensTheArticleListOfOne() {
		ExpandableListView list = categoriesTab();
		// 多肉拼盘 (131) in SERVED's data hangs under 多肉植物, which is not a group: it is dropped
		assertEquals(SERVED, categories(list));

		// Group 1 is expanded so that its first child has a row; clicking it opens that child's
		// list with category_id=21.
		list.expandGroup(1);
		click(list, ExpandableListView.getPackedPositionForChild(1, 0));
		Intent intent = nextStarted();
		assertEquals(ArticleList.class.getName(), intent.getComponent().getClassName());
		assertEquals("category_id=21", intent.getStringExtra("artListPara"));
		assertEquals("浇水施肥", intent.getStringExtra("artCatName"));

		// A group with no children opens its own article list when clicked, with its own id.
		click(list, ExpandableListView.getPackedPositionForGroup(2));
		intent = nextStarted();
		assertEquals(ArticleList.class.getName(), intent.getComponent().getClassName());
		assertEquals("category_id=3", intent.getStringExtra("artListPara"));
		assertEquals("花语文化", intent.getStringExtra("artCatName"));
	}

	@Test
	public void categoriesLoadedByTheRefreshMenuAfterAnOfflineStartOpenTheirArticleList() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be put back after the offline start.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The tab starts while offline; once the network is back, the refresh item loads the
		// categories.
		ArticleClassifyList cats = tab(start(TabWidget.class), R.id.rb_category, ArticleClassifyList.class);
		shadowOf(cm).setActiveNetworkInfo(network);
		cats.onOptionsItemSelected(new RoboMenuItem(cats).setTitle("刷新"));
		ExpandableListView list = cats.findViewById(R.id.catExpandableListView);
		assertEquals(SERVED, categories(list));
		click(list, ExpandableListView.getPackedPositionForGroup(2));
		assertEquals("category_id=3", nextStarted().getStringExtra("artListPara"));
	}

	@Test
	public void categoryArticleListPagesWithMoreAndItsFavouriteBoxStoresTheId() {
		Intent intent = new Intent(context, ArticleList.class).putExtra("artListPara", "category_id=21")
				.putExtra("artCatName", "浇水施肥");
		ArticleList articles = start(ArticleList.class, intent);
		// The nav title is taken from the artCatName extra.
		assertEquals("浇水施肥", text(articles, R.id.txt_nav_title));
		HDPullToRefreshListView list = (HDPullToRefreshListView) articles.getListView();
		await(() -> titles(list).size() == 5);
		assertEquals(Arrays.asList("叶面施肥的方法", "冬季浇水注意事项", "夏季浇水注意事项", "自制有机肥", "施肥的薄肥勤施法"),
				titles(list));

		// The footer row's more button is visible while another page may follow.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		await(() -> titles(list).size() == 7);
		assertEquals(Arrays.asList("如何判断盆土干湿", "浇水的基本原则"), titles(list).subList(5, 7));
		// After the second page, stateFooter reads 6 and the button is hidden.
		assertEquals(6, list.stateFooter);
		assertEquals(View.GONE, more.getVisibility());

		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Child 1 is article row 0, just after the header; its box stores article id 11.
		CheckBox fav = list.getChildAt(1).findViewById(R.id.art_list_fav_checkbox);
		fav.performClick();
		assertEquals(Arrays.asList(11), CommonTool.getFavArtIdAllList(context));
		fav.performClick();
		assertNull(CommonTool.getFavArtIdAllList(context));
	}

	@Test
	public void newestArticlesTabListsTheNewestFirstAndOpensOneWithItsNeighbours() {
		ArticleListNew newest = tab(start(TabWidget.class), R.id.rb_artlist_new, ArticleListNew.class);
		ListView list = newest.getListView();
		await(() -> titles(list).size() == 5);
		assertEquals("向日葵的种植", titles(list).get(0));

		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Child 2 is article row 1; the intent carries that article, the ids of the whole loaded
		// page in list order and its position 1 among them.
		list.getChildAt(2).performClick();
		Intent intent = nextStarted();
		assertEquals(ArticleShow.class.getName(), intent.getComponent().getClassName());
		Article article = (Article) ((AppParcelable) intent.getParcelableExtra("ART_PARCELABLE")).getInfo();
		assertEquals(11, article.getArt_id());
		assertEquals("叶面施肥的方法", article.art_title);
		List<Integer> ids = new ArrayList<>();
		// The id list arrives wrapped in an AppParcelable, and each entry is an ArticleId.
		for (Object id : (List<?>) ((AppParcelable) intent.getParcelableExtra("ART_ID_LIST")).getInfo()) {
			ids.add(((ArticleId) id).getArt_id());
		}
		assertEquals(Arrays.asList(12, 11, 10, 9, 8), ids);
		assertEquals(1, intent.getIntExtra("ART_POSITION", -1));
	}

	@Test
	public void freshCachedCategoriesAreReadOfflineAndStaleOnesAreFetchedAgain() throws Exception {
		// The categories response is cached in the cache directory under the MD5 of its interface
		// URL.
		String url = CommonTool.getIntefaceURL(1, "baike_id=101");
		File cache = new File(context.getCacheDir(), CommonTool.getMD5Str(url));
		// A one-category response is written there, so an offline start can only have taken its
		// content from this file.
		Files.write(cache.toPath(), ("{\"status\":1,\"value\":[{\"id\":5,\"parent_id\":0,\"category_name\":\"缓存的分类\","
				+ "\"baike_id\":101,\"status\":1}]}").getBytes(UTF_8));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("[缓存的分类[]]", categories(categoriesTab()));

		// older than the 24 cache hours of the categories
		cache.setLastModified(System.currentTimeMillis() - 25 * 3600000L);
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals(SERVED, categories(categoriesTab()));
		assertEquals(CommonTool.getDataFromUrl(url, context), new String(Files.readAllBytes(cache.toPath()), UTF_8));
	}
}
