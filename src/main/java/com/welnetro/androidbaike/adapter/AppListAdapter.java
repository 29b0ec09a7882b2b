/*
 * Binds a list of App records to ListView rows and opens the tapped app through the hosting
 * AppList activity. getView inflates a row or reuses a recycled one, whose child views sit in an
 * ItemViewCache stored as the row's tag. It fills the title, summary and icon through
 * dealListItemView, then sets a click listener for that position. A click is ignored for a missing
 * app or an app id of -1. Otherwise a cache and network check on a fixed interface URL decides
 * whether the activity opens the app's address.
 */
package com.welnetro.androidbaike.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.AppList;
import com.welnetro.androidbaike.model.App;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.ImageLoader;

import java.util.List;

/**
 * 应用列表ListView适配器
 */
public class AppListAdapter extends ArrayAdapter<App> {

	public AppListAdapter(Context context, List<App> appListData) {
		
		// Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
		// default text binding is never used.
		super(context, 0, appListData);
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public int getCount() {
		return super.getCount();
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public App getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        // The adapter's context must be an AppList, otherwise this cast throws ClassCastException
        // on the first row.
        final AppList activity = (AppList) getContext();
        View rowView;
        ItemViewCache viewCache;
		if (convertView == null) 
		{
			// With a null parent, the layout's root layout_* attributes are not applied to the
			// inflated row.
			rowView = activity.getLayoutInflater().inflate(R.layout.applist_item, null);
			viewCache = new ItemViewCache();
			viewCache.mTextViewAppTitle = (TextView) rowView.findViewById(R.id.app_list_title);
			viewCache.mTextViewAppSummary= (TextView) rowView.findViewById(R.id.app_list_summary);
            // 图片
			viewCache.mImageView = (ImageView) rowView.findViewById(R.id.app_list_img); 
			// The tag carries the cache so that a recycled row takes the else branch and skips the
			// findViewById lookups.
			rowView.setTag(viewCache);
			
		} 
		else
		{
			rowView = convertView;
			viewCache = (ItemViewCache) rowView.getTag();
		}
			
		dealListItemView(rowView,viewCache, position);	//把每个子列值放进View,以避免调用findViewById();
		
		// A fresh listener replaces the one from the row's previous position on every bind, so a
		// click always uses this call's position.
		rowView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				App app = getItem(position);
				if(app == null)
				{
					return;
				}
				else
				{
                    long app_id = app.getApp_id();
                    // An id of -1 marks an entry that is listed but never opened.
                    if(app_id == -1)
            		{
            			return;
            		}
                    
                    //应用运行地址
                    String app_url = app.getApp_url();
                    String app_title = app.getApp_title();
                    /**
                     * 加载应用运行连接
                     */
                    String urlAppList = CommonTool.getIntefaceURL(4, "");//接口id取值 
                    // getInt NumberFormatException防护
                    int cacheAppListHours = 24;
                    // If the cache_time_applist resource is not an integer, the catch leaves the
                    // default of 24 hours.
                    try
                    {
                    	cacheAppListHours = Integer.parseInt(activity.getString(R.string.cache_time_applist));
                    }
                    catch (NumberFormatException ne)
                    {
                    	
                    }
                    // The app opens only when the check on interface 4's URL returns true; on
                    // false the click does nothing here.
                    if (!CommonTool.checkCacheAndNetWork(activity,urlAppList,cacheAppListHours,1,0,0)) 
    				{
    				}
    				else
    				{
    					activity.goToAppShow(app_url, app_title);
    				}
				}
			}
		});
		return rowView;
	}
	
	/**
	 * 把应用标题、摘要和图标放进子列View
	 */
	private void dealListItemView(View convertView, ItemViewCache cache, int position) {
		App appData = this.getItem(position);
		String title = appData.app_title;
		cache.mTextViewAppTitle.setText(title);
		String summary = appData.app_summary;
		cache.mTextViewAppSummary.setText(summary);
		//图标
		String img_url = appData.app_icon;
		// Covers both null and "" URLs, and the row then collapses with no icon space.
		if (TextUtils.isEmpty(img_url)) 
        { // 若图片url为空，则隐藏图片
        	cache.mImageView.setVisibility(View.GONE);
        }
        else
        {
        	ImageLoader imageLoader = new ImageLoader();
    		// Without a cached bitmap the placeholder shows until the download sets the icon, so a
    		// recycled row does not keep the previous app's icon.
    		Bitmap bitmap = imageLoader.loadImg(img_url,cache.mImageView);
    		if (bitmap != null) 
    		{
    			cache.mImageView.setImageBitmap(bitmap);
    		}
    		else
    		{
    			cache.mImageView.setImageResource(R.drawable.no_image);
    		}
    		// Visibility must be reset because a recycled row may have been set to GONE for an
    		// earlier app without an icon.
    		cache.mImageView.setVisibility(View.VISIBLE);
        }
		
	}

	public static void main(String[] args) {
		
	
	}	
	
	/**
	 * list子列View cache结构，以免每次需要"findViewById()"
	 */
	private static class ItemViewCache
	{
		/**
		 * These fields are filled once when the row is inflated and are then reused for every
		 * position the row shows.
		 */
		public TextView mTextViewAppTitle;
		public TextView mTextViewAppSummary;
		public  ImageView mImageView;

	}

	
}
