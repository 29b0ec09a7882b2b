/*
 * Base for paged list pages. Subclasses supply reloadUI, onPageChanging and getData, and
 * setListView sets the layout and stores a request code.
 */
package com.welnetro.androidbaike;

import android.app.ListActivity;

import java.util.ArrayList;

/**
 * 分页列表页面的基类：列表为HDPullToRefreshListView（android:id/list），数据由子类的后台任务按页加载
 */
public abstract class HDBaseListActivity extends ListActivity {
	/** 该页面打开其他页面时使用的请求码 */
	protected int mRequestCode;
	/** true：加载结果替换列表；false：追加到列表 */
	public static boolean isRefresh = true;
	/** 下一次要加载的页，从1开始 */
	public static int pageIndexGlobal = 1;
	/**
	 * Static, so one value is shared by every list page. ArticleList overwrites it from a resource
	 * in onCreate.
	 */
	public static int pagePerCount = 10;
	/** 最近一次获取的列表数据 */
	public static String jsonListData = null;

	protected void setListView(int layoutResID, int requestCode) {
		setContentView(layoutResID);
		mRequestCode = requestCode;
	}

	protected abstract void reloadUI(int isReadCache);

	public abstract void onPageChanging(int isReadCache);

	public abstract ArrayList<?> getData(int pageSize, int pageIndex, int isReadCache);
}
