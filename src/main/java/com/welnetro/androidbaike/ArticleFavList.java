/*
 * Lists the user's favourite articles. A LoadFavListTask reads the stored favourite ids and
 * fetches each article through a cached interface-3 request. It then hands the parsed list to an
 * ArticleListAdapter on the main thread. The navigation bar and ad view are taken from an inflated
 * nav_bar layout and moved into this page's layout_nav container. A failed request does not stop
 * the loop; the last error message is shown as a toast once loading ends.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏：收藏的文章，取消勾选即取消收藏
 */
public class ArticleFavList extends Activity {
	private ListView mListView;
	private AdMogoLayout mIVAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.artfavlist);

		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		// nav_bar is inflated without a parent and used only as a source of views. Each wanted
		// view is removed from it before addView, because Android throws when a view that already
		// has a parent is added elsewhere.
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_fav);
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		((TextView) viewNavbarIndexLayout.findViewById(R.id.txt_nav_title)).setText("我的收藏");
		viewNavbarIndexLayout.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
		layout.removeView(mIVAd);
		viewNavbarLayout.addView(mIVAd);

		mListView = (ListView) findViewById(R.id.art_fav_list);
		new LoadFavListTask(this).execute();
		UITool.setAD(mIVAd, this);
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

	/** 逐篇读取收藏的文章（接口3） */
	private static class LoadFavListTask extends WeakAsyncTask<Void, Void, ArrayList<Article>, ArticleFavList> {
		private String mErrorTip;

		public LoadFavListTask(ArticleFavList target) {
			super(target);
		}

		@Override
		protected ArrayList<Article> doInBackground(ArticleFavList target, Void... params) {
			ArrayList<Article> list = new ArrayList<Article>();
			List<Integer> favIds = CommonTool.getFavArtIdAllList(target);
			// With no favourites saved, the list comes back empty, and onPostExecute reports that
			// with the "no favourites yet" toast.
			if (favIds == null) {
				return list;
			}
			String app_baike_id = target.getString(R.string.app_baike_id);
			// Stays at 1 hour when the cache_time_art resource does not parse as a number.
			int cacheArtHours = 1;
			try {
				cacheArtHours = Integer.parseInt(target.getString(R.string.cache_time_art));
			} catch (NumberFormatException e) {
			}
			// Articles are fetched one request at a time in stored id order, so the shown order
			// follows the favourites order.
			for (Integer artId : favIds) {
				String url = CommonTool.getIntefaceURL(3, "baike_id=" + app_baike_id + "&article_id=" + artId);
				String json = (String) FileTool.getUpdatedFileCache(url, cacheArtHours, 1, target, 0, 1);
				// A network marker replaces the article. The message is remembered and the next id
				// is tried, so the list may hold fewer articles than ids.
				if (CommonTool.judgeNetworkError(json) != null) {
					mErrorTip = CommonTool.dealNetworkError(json);
					continue;
				}
				try {
					JSONObject art = (JSONObject) CommonTool.getJsonValue(json);
					// getJsonValue gives null when the server status is not 1, and such an article
					// is skipped without a message.
					if (art != null) {
						list.add(ArticleList.parseArticle(art));
					}
				} catch (JSONException e) {
					Log.e(ArticleFavList.class.getName(), e.getMessage(), e);
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArticleFavList target, ArrayList<Article> artList) {
			// The error toast takes priority over the empty-list toast. The adapter is still set,
			// showing whatever did load.
			if (mErrorTip != null) {
				CommonTool.showToastTip(target, mErrorTip);
			} else if (artList.isEmpty()) {
				CommonTool.showToastTip(target, "还没有收藏文章");
			}
			ArticleListAdapter adapter = new ArticleListAdapter(target, artList);
			// The adapter's id list is filled in the same order as the articles, one ArticleId per
			// entry.
			for (Article art : artList) {
				adapter.mArtIdListData.add(new ArticleId(art.getArt_id()));
			}
			target.mListView.setAdapter(adapter);
		}
	}
}
