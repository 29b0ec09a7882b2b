/*
 * Shows a paged, pull-to-refresh list of downloadable apps. reloadUI resets to page 1 and calls
 * onPageChanging, which builds the request URL for the current page, checks cache and network
 * through CommonTool, and starts a LoadAppListTask. Load-more from the list footer calls
 * onPageChanging again with isRefresh cleared, so results append. The task fetches JSON through
 * FileTool in the background and advances pageIndexGlobal and canLoad there. Then onPostExecute
 * trims summaries, updates mAppListData behind the adapter and sets the footer state, while
 * goToAppShow asks for confirmation before opening a download URL with ACTION_VIEW.
 */
package com.welnetro.androidbaike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.AppListAdapter;
import com.welnetro.androidbaike.model.App;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.FileTool;
import com.welnetro.androidbaike.tool.UITool;
import com.welnetro.androidbaike.tool.WeakAsyncTask;
import com.welnetro.androidbaike.view.HDPullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppList extends HDBaseListActivity {
	private Handler handler = new Handler();
	/**
	 * The adapter created in reloadUI receives this same list, and the task clears or appends to
	 * it and then notifies that adapter.
	 */
	private List<App> mAppListData; // 应用列表数据
	/**
	 * Gates onPageChanging: reloadUI sets it and a non-empty page keeps it set, while an empty or
	 * short page clears it so load-more does nothing until the next refresh.
	 */
	private boolean canLoad;
	private AdMogoLayout mIVAd;
	/**键值对**/
	private String appListPara = "";
	/** 参数模板 */
	private String appListParaTemplet;
	/** 缓存时间-小时 */
	private int cacheAppListHours = 0;
    private int cacheAppListLocation = 0;
	private String urlAppList = null;
	/**
	 * Remembers the flag last given to reloadUI, so load-more requests use the same cache mode.
	 */
	protected int isReadCache = 0;
	String app_baike_id=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		setListView(R.layout.applist, 10006);
		// 导航栏
		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_applist);
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		Button btn_back = (Button) viewNavbarIndexLayout.findViewById(R.id.button_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 刷新按钮
		Button btn_nav_refresh = (Button) viewNavbarIndexLayout.findViewById(R.id.button_refresh);
		btn_nav_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reloadUI(0);
			}
		});
		
		// 广告设置
		mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
		layout.removeView(mIVAd);
		viewNavbarLayout.addView(mIVAd);
		// 更多响应
		((HDPullToRefreshListView) getListView()).setOnLoadMoreListener(new HDPullToRefreshListView.OnLoadMoreListener() {
			public void onLoadMore() {
				// Clearing isRefresh makes onPostExecute append the next page instead of clearing
				// the list and collapsing the pull-down header.
				isRefresh = false;
				onPageChanging(isReadCache);
			}
		});
        // 从资源文件获取百科ID
		app_baike_id = getString(R.string.app_baike_id);
		// 每页
		String appCountStr = getString(R.string.app_list_per_count);
		pagePerCount = Integer.parseInt(appCountStr);
		 // 当前渠道id
        String appChannel=this.getString(R.string.channel);
        appListParaTemplet = "baikeid=" + app_baike_id + "&channel=" +appChannel;
		// 缓存-小时
		cacheAppListHours = 24;
		try {
			cacheAppListHours = Integer.parseInt(getString(R.string.cache_time_newapplist));
		} catch (NumberFormatException e) {

		}
		// The URL built below from the still-empty parameter string is replaced by
		// initPageDepartPara before any fetch.
		cacheAppListLocation = 0;
		// 拼接URL
		urlAppList = CommonTool.getIntefaceURL(4, appListPara);

		// 重新加载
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

	/**
	 * 菜单只创建一次. 该方法只进入时被调用. 
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title string is the key matched in onOptionsItemSelected, so both literals must stay
		// identical.
		menu.add("刷新").setIcon(R.drawable.menu_refresh);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (TextUtils.equals(item.getTitle(), "刷新")) {
			reloadUI(0);
		}
		return true;
	}
	
	/**
	 * 回来时处理,需要重新加载界面
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A matching OK result reloads from page 1 with the same argument that onCreate uses.
		if (requestCode == mRequestCode && resultCode == RESULT_OK) {
				reloadUI(1);
		}
	}

	public void goToAppShow(final String app_url,final String app_title) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(true);
		alert.setTitle("提示").setMessage("即将下载" + app_title + "...").setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With an empty URL the dialog closes and nothing is opened.
				if (!TextUtils.isEmpty(app_url)) {
					Uri uri = Uri.parse(app_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}
	
	
	//加载更新UI
	@Override
	protected void reloadUI(int isReadCache) {
		this.isReadCache=isReadCache;
		isRefresh = true;
		((HDPullToRefreshListView) getListView()).showHeadViewProgress();

		// The adapter is created only on the first load; later reloads reuse it and its list,
		// which is why onPostExecute finds it wrapped in a HeaderViewListAdapter.
		if (getListView().getAdapter() == null) {
			mAppListData = new ArrayList<App>();
			getListView().setAdapter(new AppListAdapter(this, mAppListData));
		}
		canLoad = true;
		// Resetting to page 1 together with isRefresh makes the next result replace the whole
		// list.
		pageIndexGlobal = 1;
		onPageChanging(isReadCache);
		//设置广告
		UITool.setAD(mIVAd, this);
	}

	/** 初始化页面参数 */
	private void initPageDepartPara() {
		// For baike id 7, channel abc, page 2 and 10 per page, this yields
		// baikeid=7&channel=abc&page=2&count=10.
		appListPara = appListParaTemplet + "&page=" + pageIndexGlobal + "&count=" + pagePerCount;
		urlAppList = CommonTool.getIntefaceURL(4, appListPara);
	}

	/** 读取数据 */
	@Override
	public ArrayList<App> getData(int pageSize, int pageIndex, int isReadCache) {
		//获取数据JSON 
		jsonListData = (String) FileTool.getUpdatedFileCache(urlAppList, cacheAppListHours, cacheAppListLocation, this, 0, isReadCache);
        //解析JSON
		ArrayList<App> artList = CommonTool.getAppListData(jsonListData);
		return artList;
	}

	/** 刷新更新页面特征信息 */
	@Override
	public void onPageChanging(int isReadCache) {
		if (canLoad) {
			// 初始化页面请求路径
			initPageDepartPara();
			//检测是否有耗时请求不执行
			if(CommonTool.checkCacheAndNetWorkWithNetSetting(this,urlAppList,cacheAppListHours,cacheAppListLocation,0,isReadCache)){
			// 启动后台任务 - 加载推荐列表
			LoadAppListTask task = new LoadAppListTask(this);
			// The argument order must match doInBackground, which reads size, index and cache flag
			// from params 0, 1 and 2.
			task.execute(pagePerCount, pageIndexGlobal,isReadCache);
			}
		}
	}

	/** 更新UI */
	private static class LoadAppListTask extends WeakAsyncTask<Integer, Integer, ArrayList<App>, AppList> {

		protected int pageSize;
		protected int pageIndex;
		protected WeakReference<HDPullToRefreshListView> mListView;

		public LoadAppListTask(AppList target) {
			super(target);
		}

		/**
		 * The branches run in this order: network error text, non-empty page, empty page, null
		 * result with an existing list, then null result on an empty list.
		 */
		protected void onPostExecute(AppList target, final ArrayList<App> appList) {
			//获取列表
			mListView = new WeakReference<HDPullToRefreshListView>((HDPullToRefreshListView) target.getListView());
			// Only a refresh collapses the pull-down header; load-more results leave it alone.
			if (isRefresh) {
				mListView.get().onRefreshComplete();
			}
			//循环点击后恢复初始状态
			mListView.get().stateFooter = 5;
			//网络异常处理
			String  info_tip= CommonTool.dealNetworkError(jsonListData);
			// A network error message found in the raw JSON takes precedence over any parsed
			// result. The footer moves to state 6 only when nothing has been shown yet, so an
			// existing list keeps state 5.
			if (info_tip!=null) {
				CommonTool.showToastTip(target, info_tip);
				//没有列表加载失败-错误处理--Toast
		        if (target.mAppListData == null || target.mAppListData.isEmpty()) {
		        	mListView.get().stateFooter = 6;
				}
			} else if (appList != null && !appList.isEmpty()) {
				HeaderViewListAdapter listHeaderViewAdapter = (HeaderViewListAdapter) mListView.get().getAdapter();
				AppListAdapter ala = (AppListAdapter) listHeaderViewAdapter.getWrappedAdapter();
				// 刷新时重新加载
				if (isRefresh) {
					// Clearing happens only after a non-empty result arrives, so a failed refresh
					// keeps the old entries on screen.
					target.mAppListData.clear();
				}
				// 非空,开始添加推荐列表数据
				int summary_length = Integer.parseInt(target.getString(R.string.app_list_summary_length));
				for (int i = 0; i < appList.size(); i++) {
					App appData = appList.get(i);
					String title_cut = appData.app_title;
					// 截取摘要长度
					String summary_cut = appList.get(i).app_summary;
					// If the summary length resource were 20, a 25-character summary becomes its
					// first 20 characters plus ..., 23 in all.
					if (summary_cut.length() > summary_length) {
						summary_cut = summary_cut.substring(0, summary_length) + "...";
					}
					appData.app_title = title_cut;
					appData.app_summary = summary_cut;

				}
				target.mAppListData.addAll(appList);
                 //通知适配器
				ala.notifyDataSetChanged();

				int artCurListCount = appList.size();
				// 首页需要强制更新到第一行
				if (pageIndex == 1)
					mListView.get().setSelection(0);
				// 本页数量不满每页数量,说明没有更多了,不能加载 用户可以手动刷新
				if (artCurListCount < pagePerCount) {
					target.canLoad = false;
					mListView.get().stateFooter = 6;
				}
			} else if (appList != null && appList.isEmpty()) {
				// 返回空列表,数据拿光了
				if (target.mAppListData != null && target.mAppListData.isEmpty()) {
					 //没有列表加载失败-错误处理--Toast
					CommonTool.showToastTip(target, "没有找到推荐列表!");
					mListView.get().stateFooter = 6;
				} else if (target.mAppListData != null && !target.mAppListData.isEmpty()) {
					// 有列表
					 //最后没有更多列表-错误处理--Toast
					CommonTool.showToastTip(target, "没有更多推荐列表!");
					mListView.get().stateFooter = 6;
				}
			} else if (target.mAppListData != null && !target.mAppListData.isEmpty()) {
				// null 网络错误,已有列表
				CommonTool.showToastTip(target, "获取更多推荐列表出错，请点击列表底部的更多按钮重试!");
			} else {
				// 第一次的刷新
				CommonTool.showToastTip(target, "获取推荐列表出错，请点击屏幕右上角的刷新按钮重试!");
				mListView.get().stateFooter = 6;
			}
			//通知UI现在可以加载更多
			 mListView.get().onLoadMoreComplete();
		}

		protected ArrayList<App> doInBackground(AppList target, Integer... params) {
			pageSize = params[0];
			pageIndex = params[1];
			int isReadCache=params[2];
			//开始执行数据处理
			ArrayList<App> appList = target.getData(pageSize, pageIndex,isReadCache);
			// A null result marks a failed fetch and leaves canLoad unchanged so the user can
			// retry, while an empty list means there are no more pages.
			if (appList != null && !appList.isEmpty()) {
				// 如果加载出内容后页数加1,便于加载下一页
				target.canLoad = true;
				// Advancing here, before onPostExecute, means the next onPageChanging builds its
				// URL for the following page.
				pageIndexGlobal++;
			} else if (appList != null && appList.isEmpty()) {
				target.canLoad = false;
			}
			return appList;
		}
	}
}
