/*
 * Paged article list for one category. Each page is requested from interface 2, with start and
 * limit worked out from the page number, and read through the file cache. A LoadArtListTask parses
 * it, and the result goes into one list and adapter that are reused. reloadUI starts again from
 * page 1 and replaces the list; the pull-to-refresh view's load-more callback asks for the next
 * page and appends it. mPageIndex and mCanLoad carry the paging state between loads, and a short
 * page ends paging. Subclasses change the navigation bar and the category parameter through
 * getNavBarId and initNavBar.
 */
package com.welnetro.androidbaike;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.ArticleListAdapter;
import com.welnetro.androidbaike.model.Article;
import com.welnetro.androidbaike.model.ArticleId;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.FileTool;
import com.welnetro.androidbaike.tool.UITool;
import com.welnetro.androidbaike.tool.WeakAsyncTask;
import com.welnetro.androidbaike.view.HDPullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某分类的文章列表（extras: artListPara 如 category_id=3, artCatName），按页加载，"更多"追加下一页
 */
public class ArticleList extends HDBaseListActivity {
	private List<Article> mArtListData;
	private ArticleListAdapter mAdapter;
	private AdMogoLayout mIVAd;
	/** 分类参数，如 category_id=3&；最新文章列表为空 */
	protected String mCategoryPara = "";
	/**
	 * Default cache lifetime in hours, kept when the resource read in initNavBar does not parse.
	 */
	protected int cacheArtListHours = 168;
	private String app_baike_id;
	/**
	 * Raw reply of the latest page. getData writes it on the background thread, and onDataLoaded
	 * checks it for network markers.
	 */
	private String mJsonListData;
	private int mPageIndex = 1;
	/**
	 * Becomes false once a page comes back shorter than pagePerCount. onPageChanging then does
	 * nothing until reloadUI sets it true again.
	 */
	private boolean mCanLoad;
	/**
	 * True for loads started by reloadUI, whose result replaces the list; false for load-more,
	 * whose result is appended.
	 */
	private boolean mIsRefresh;
	/**
	 * 1 lets a fresh cache entry pass the check in onPageChanging; 0, used by the refresh button,
	 * requires a connection. Load-more reuses the value from the last reloadUI.
	 */
	private int mIsReadCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setListView(R.layout.artlist, 20001);

		// 导航栏
		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout.findViewById(getNavBarId());
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		// Must run before reloadUI, because it sets mCategoryPara and cacheArtListHours, which the
		// page URL and the cache check use.
		initNavBar(viewNavbarIndexLayout);
		mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
		layout.removeView(mIVAd);
		viewNavbarLayout.addView(mIVAd);

		((HDPullToRefreshListView) getListView()).setOnLoadMoreListener(new HDPullToRefreshListView.OnLoadMoreListener() {
			public void onLoadMore() {
				mIsRefresh = false;
				onPageChanging(mIsReadCache);
			}
		});
		app_baike_id = getString(R.string.app_baike_id);
		// pagePerCount is a static field of HDBaseListActivity, so this value is shared by every
		// list page. It is parsed before the first load needs it.
		pagePerCount = Integer.parseInt(getString(R.string.art_list_per_count));
		reloadUI(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected int getNavBarId() {
		return R.id.layout_nav_custom_list;
	}

	/** 分类文章列表：返回、分类名、刷新 */
	protected void initNavBar(View nav) {
		Bundle bundle = getIntent().getExtras();
		// The extra, e.g. "category_id=3", becomes "category_id=3&" so that getPageURL can append
		// baike_id directly.
		mCategoryPara = bundle.getString("artListPara") + "&";
		((TextView) nav.findViewById(R.id.txt_nav_title)).setText(bundle.getString("artCatName"));
		try {
			cacheArtListHours = Integer.parseInt(getString(R.string.cache_time_catartlist));
		} catch (NumberFormatException e) {
		}
		((Button) nav.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) nav.findViewById(R.id.button_refresh)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reloadUI(0);
			}
		});
	}

	@Override
	protected void reloadUI(int isReadCache) {
		mIsReadCache = isReadCache;
		mIsRefresh = true;
		((HDPullToRefreshListView) getListView()).showHeadViewProgress();
		// The list and adapter are created once and then reused; later reloads clear them in
		// onDataLoaded, and only when a load succeeds.
		if (mAdapter == null) {
			mArtListData = new ArrayList<Article>();
			mAdapter = new ArticleListAdapter(this, mArtListData);
			getListView().setAdapter(mAdapter);
		}
		mCanLoad = true;
		mPageIndex = 1;
		onPageChanging(isReadCache);
		UITool.setAD(mIVAd, this);
	}

	private String getPageURL(int pageIndex) {
		// start is the zero-based offset of the page's first item. With pagePerCount 10, page 3
		// gives start=20&limit=10.
		return CommonTool.getIntefaceURL(2, mCategoryPara + "baike_id=" + app_baike_id + "&start="
				+ (pageIndex - 1) * pagePerCount + "&limit=" + pagePerCount);
	}

	@Override
	public void onPageChanging(int isReadCache) {
		// Always loads mPageIndex. No task starts when paging has ended, or when there is no fresh
		// cache and no connection; in that second case the network settings dialog is shown.
		if (mCanLoad && CommonTool.checkCacheAndNetWorkWithNetSetting(this, getPageURL(mPageIndex),
				cacheArtListHours, 1, 0, isReadCache)) {
			new LoadArtListTask(this).execute(mPageIndex, isReadCache);
		}
	}

	@Override
	public ArrayList<Article> getData(int pageSize, int pageIndex, int isReadCache) {
		mJsonListData = (String) FileTool.getUpdatedFileCache(getPageURL(pageIndex), cacheArtListHours, 1, this, 0,
				isReadCache);
		try {
			JSONArray ja = (JSONArray) CommonTool.getJsonValue(mJsonListData);
			// Null when the reply is a network marker or the server status is not 1. A single
			// malformed item throws JSONException, which also turns the whole page into null.
			if (ja == null) {
				return null;
			}
			ArrayList<Article> list = new ArrayList<Article>();
			for (int i = 0; i < ja.length(); i++) {
				list.add(parseArticle(ja.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			Log.e(ArticleList.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	/** 文章列表和收藏列表的一项，显示收藏框 */
	static Article parseArticle(JSONObject jo) throws JSONException {
		// id and title are required, and a missing one throws; a missing summary or image_url
		// becomes an empty string.
		return new Article(jo.getInt("id"), jo.getString("title"), jo.optString("summary"), jo.optString("image_url"), 1);
	}

	private void onDataLoaded(ArrayList<Article> artList) {
		HDPullToRefreshListView listView = (HDPullToRefreshListView) getListView();
		if (mIsRefresh) {
			listView.onRefreshComplete();
		}
		// Footer state 5 is set after every load. It becomes 6 below when an error leaves the list
		// empty or when paging has ended.
		listView.stateFooter = 5;
		String info_tip = CommonTool.dealNetworkError(mJsonListData);
		// The network marker's message comes first. A null list without a marker means the reply
		// could not be parsed.
		if (info_tip != null || artList == null) {
			CommonTool.showToastTip(this, info_tip != null ? info_tip : "获取文章列表出错，请刷新后重试!");
			if (mArtListData.isEmpty()) {
				listView.stateFooter = 6;
			}
		} else {
			// A refresh clears the old items only after a successful load, so a failed refresh
			// keeps what was shown.
			if (mIsRefresh) {
				mArtListData.clear();
				mAdapter.mArtIdListData.clear();
			}
			if (artList.isEmpty()) {
				CommonTool.showToastTip(this, mArtListData.isEmpty() ? "没有找到文章!" : "没有更多文章!");
			}
			mArtListData.addAll(artList);
			for (Article art : artList) {
				mAdapter.mArtIdListData.add(new ArticleId(art.getArt_id()));
			}
			mAdapter.notifyDataSetChanged();
			if (mIsRefresh) {
				listView.setSelection(0);
			}
			// The page counter advances only on success, so a failed load-more retries the same
			// page.
			mPageIndex++;
			// 本页不满，说明没有更多了
			mCanLoad = artList.size() >= pagePerCount;
			// With pagePerCount 10, a page of 7 items ends paging. A full page of 10 allows one
			// more request, which may return nothing and show the "no more articles" toast.
			if (!mCanLoad) {
				listView.stateFooter = 6;
			}
		}
		listView.onLoadMoreComplete();
	}

	private static class LoadArtListTask extends WeakAsyncTask<Integer, Void, ArrayList<Article>, ArticleList> {
		public LoadArtListTask(ArticleList target) {
			super(target);
		}

		@Override
		protected ArrayList<Article> doInBackground(ArticleList target, Integer... params) {
			// Runs on the background thread, keeping getData's cache and network work off the main
			// thread. params are the page index and the isReadCache flag passed to execute.
			return target.getData(pagePerCount, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ArticleList target, ArrayList<Article> artList) {
			target.onDataLoaded(artList);
		}
	}
}
