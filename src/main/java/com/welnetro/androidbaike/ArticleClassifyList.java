/*
 * Shows a two-level tree of article categories in an ExpandableListView and opens the article list
 * for the category the user taps. onCreate builds the category URL from the app's baike id, asks
 * CommonTool whether to load, and if so calls reloadUI. reloadUI shows the spinner and starts a
 * worker thread. On that thread initData reads the JSON through FileTool and rebuilds group and
 * child, then setCatExpandableListLV posts the adapter setup back to the UI thread through the
 * handler. The refresh menu item and a result with request code 2 run the same reload path.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.ArticleClassifyListApater;
import com.welnetro.androidbaike.adapter.ArticleClassifyListApater.TreeNode;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.FileTool;
import com.welnetro.androidbaike.tool.UITool;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleClassifyList extends Activity 
{
	/**
	 * Top-level categories, meaning JSON entries whose parent_id is "0", kept in JSON order;
	 * rebuilt from scratch on every initData call.
	 */
	List<TreeNode> group = null;
	/**
	 * Indexed like group. A slot stays null when that group has no sub-categories, and the group
	 * click handler relies on that null to treat the group as a leaf.
	 */
	List<List<TreeNode>> child = null;
    ExpandableListView expandCatList = null;
    String  app_baike_id=null;
    String  catListPara = null;
    /**
     * Created while the activity is constructed on the UI thread, so the runnables posted to it
     * from the worker thread run on the UI thread.
     */
    Handler handler = new Handler();
    String  urlCatList        = null;
	String  jsonDataCatList   = null;
	/**
	 * Default of 168 hours; initSystemPara replaces it with cache_time_catlist when that string
	 * parses as an integer.
	 */
	int     cacheCatListHours = 168;
	private View progressBar; 
	private View progressBarTip;
	
	//广告控件
	AdMogoLayout mIVAd = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.article_classify_list);
		
			//显示菜单栏
			LinearLayout viewNavbarLayout = (LinearLayout)findViewById(R.id.layout_nav);
			viewNavbarLayout.setVisibility(View.VISIBLE);
			
			//将分类布局加到菜单栏中
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.nav_bar, null);
			// The category bar is taken out of the inflated nav_bar layout and moved into this
			// screen's nav bar. It must be removed from its old parent first, because Android
			// refuses to add a view that still has a parent.
			View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_category);
					
			layout.removeView(viewNavbarIndexLayout);
			viewNavbarLayout.addView(viewNavbarIndexLayout);	

			//给该布局的相关按钮设置事件监听
			Button btn_baikemarket = (Button)viewNavbarIndexLayout.findViewById(R.id.button_baikemarket);
			btn_baikemarket.setOnClickListener(new Button.OnClickListener()
	        {
				public void onClick(View v)
				{
					UITool.dealButtonShujiaClick((Activity)v.getContext());
				}
	        });
			
			Button btn_fav_my = (Button)viewNavbarIndexLayout.findViewById(R.id.button_fav_my);
			btn_fav_my.setOnClickListener(new Button.OnClickListener()
	        {
				public void onClick(View v)
				{
					UITool.dealButtonFavClick((Activity)v.getContext());
				}
	        });	

			//将广告布局添加到该布局中		
			mIVAd = (AdMogoLayout)layout.findViewById(R.id.admogo_layout);
			// The ad view is moved the same way, detached from the inflated layout and then
			// appended after the category bar.
			layout.removeView(mIVAd);
			viewNavbarLayout.addView(mIVAd);

			app_baike_id=getString(R.string.app_baike_id);
			
	        expandCatList = (ExpandableListView)findViewById(R.id.catExpandableListView); 
	        progressBar = findViewById(R.id.elv_cat_loading_pb);
	        progressBarTip = findViewById(R.id.elv_cat_loading_tip);
	        
	        // Must run before the check below, since it sets urlCatList and cacheCatListHours, and
	        // it needs app_baike_id, which was read just above.
	        initSystemPara();
	    	// Nothing loads when this check returns false, so the list stays empty until a refresh
	    	// from the menu; the click listeners are attached either way.
	    	boolean isLoadData = CommonTool.checkCacheAndNetWorkWithNetSetting(ArticleClassifyList.this,urlCatList,cacheCatListHours,0,0,1);
	    	if(isLoadData)
	    	{	     
	    		// The argument 1 reaches FileTool.getUpdatedFileCache as isReadCache; a menu
	    		// refresh passes 0 instead.
	    		reloadUI(1);
	    	}//end is load data
	    	    expandCatList.setOnGroupClickListener(new OnGroupClickListener(){
	
	    			public boolean onGroupClick(ExpandableListView parent, View v,
	    					int groupPosition, long id) 
	    			{
	    				//设置选中效果
	    				parent.setSelector(R.drawable.group_selected);
	    				
	    				// Returning true consumes the click, so a leaf group opens its article
	    				// list instead of expanding. Returning false lets the list expand or
	    				// collapse a group that has children.
	    				boolean isOk = false;
	    				//没有子节点才需要处理
	    				if(child.get(groupPosition) == null)
	    				{
	    					isOk = true;
	    					
	    					int catID = group.get(groupPosition).getId();
	    					String catName = group.get(groupPosition).getCatname();  	
	    					goToArtList(catID,catName);
	    				}
		    	        return isOk;
	    			}
	    	    });
	    	    
	    	    expandCatList.setOnChildClickListener(new OnChildClickListener(){
	
	    			public boolean onChildClick(ExpandableListView parent, View v,
	    					int groupPosition, int childPosition, long id) 
	    			{
		    	        Boolean isDealed = false;
		    	        int catID = child.get(groupPosition).get(childPosition).getId();
		    	        // Only positive ids open a list; a child with an id of zero or less is
		    	        // ignored, and the click is reported as unhandled in both cases.
		    	        if(catID > 0)
		    	        {
		    	        	isDealed = false;
		    	        	String catName = child.get(groupPosition).get(childPosition).getCatname();  	
		    	        	goToArtList(catID,catName);
		    	        }
		    	        return isDealed;
	    			}
	    	    });	
		}catch(Exception e)
	    {
        	Log.e(this.getClass().getName(), e.getMessage(),e);  
	    }
	}
   	
    @Override
	public void onResume()
   	{
   		super.onResume();
   		// The analytics session calls come in pairs, onResume here and onPause below.
   		MobclickAgent.onResume(this);
   	}
    
    @Override
	public void onPause()
   	{
   		super.onPause();
   		MobclickAgent.onPause(this);
   	}
    
    //显示和隐藏进度条
  	protected void setProgressBar(int type)
  	{ 
  	    // Type 0 hides the spinner and its tip and shows the list; type 1 does the reverse; any
  	    // other value changes nothing.
  	    switch(type)
  	    {
  	        case 0://show article list
  	        {
  	            progressBar.setVisibility(View.GONE);
  	           	progressBarTip.setVisibility(View.GONE);
  	           	expandCatList.setVisibility(View.VISIBLE);
  	        }
  	        break;
  	        
  	        case 1://no article show
  	        {
  	            progressBar.setVisibility(View.VISIBLE);
  	           	progressBarTip.setVisibility(View.VISIBLE);
  	           	expandCatList.setVisibility(View.GONE);          	
  	        }
  	        break;
  	    }
  	}
  	
  	private void goToArtList(int catID,String catName)
  	{
  		// art_list_per_count must be an integer string, because this parse has no fallback, unlike
  		// the cache-time parse below.
  		String art_count_str = getString(R.string.art_list_per_count);
  		int art_count = Integer.parseInt(art_count_str);
  		// For example, catID 12 and a count of 20 give
  		// "category_id=12&baike_id=<id>&start=0&limit=20". This string only builds the URL for the
  		// cache check; ArticleList receives just the category_id part.
  		String artListCheckPara = "category_id=" + catID + "&baike_id=" + app_baike_id + "&start=0&limit=" + art_count;
      	
  		int cacheArtListHours = 168;
  		try
     	{
  			// When the resource is not a number, the exception is ignored and the 168-hour default
  			// stays.
  			cacheArtListHours = Integer.parseInt(getString(R.string.cache_time_catartlist));
     	}catch (NumberFormatException e){}
      	
  		String urlArtList = CommonTool.getIntefaceURL(2,artListCheckPara); 	
  		// Checks the cache and network for this category's first article page before leaving the
  		// screen. The fourth argument is 1 here but 0 in the category-list checks.
  		boolean isLoadData = CommonTool.checkCacheAndNetWorkWithNetSetting(ArticleClassifyList.this,urlArtList,cacheArtListHours,1,0,1);
	   	if(isLoadData)
	   	{
	    	//跳转到文章列表
	    	String artListPara = "category_id=" + catID;

	    	Intent articleListIntent = new Intent();
	    	Bundle bundle=new Bundle();
	    	articleListIntent.setClass(ArticleClassifyList.this, ArticleList.class);
	    	bundle.putString("artListPara", artListPara);	
	    	
	    	bundle.putString("artCatName", catName);
	    	articleListIntent.putExtras(bundle);
  
	    	// Started with request code 0, so returning from ArticleList does not trigger the
	    	// reload in onActivityResult.
	    	ArticleClassifyList.this.startActivityForResult(articleListIntent, 0);
	   	}
  	}

  	//在UI线程中更新分类列表
    protected void setCatExpandableListLV(final ExpandableListView expandList)
	{
    	// reloadUI calls this from its worker thread, so all view changes are posted to the UI
    	// thread through the handler.
    	handler.post(new Runnable() {
	          public void run() 
	          {
	        	  //更新分类
	        	  if(jsonDataCatList!=null && !TextUtils.isEmpty(jsonDataCatList))
	        	  {
	        		  // A null result is taken to mean the payload is real data, not a network
	        		  // error message.
	        		  String errNetworkInfo = CommonTool.dealNetworkError(jsonDataCatList);
	        		  if(errNetworkInfo == null)
	        		  {
	        			  //系统扩展列表
	        			  ArticleClassifyListApater catExpandlistApater = new ArticleClassifyListApater(ArticleClassifyList.this,ArticleClassifyList.this,group,child);
	        			  expandCatList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        			  expandCatList.setAdapter(catExpandlistApater);
	        			  expandCatList.setGroupIndicator(getResources().getDrawable(R.drawable.icon_group_indicator));		 
	        			  // This second call replaces the drawable set on the line above, so
	        			  // groups show no indicator.
	        			  expandCatList.setGroupIndicator(null);
	        			  expandCatList.setSelector (R.drawable.group_selected);
	        		      expandCatList.setChildDivider(getResources().getDrawable(R.drawable.xian));
	        		  }else
	        		  {	   
	        			  CommonTool.showToastTip(ArticleClassifyList.this,CommonTool.dealNetworkError(jsonDataCatList));
	        		  }
	        	  } 
	        	  
	        	  // Runs on every path, so the list becomes visible even when it is empty or an
	        	  // error toast was shown.
	        	  setProgressBar(0);
	          }
	     });		
	}
    
    //加载数据
	private void initData(int isReadCache)
	{
		//Initial Class
		group = new ArrayList<TreeNode>();
		// Fresh lists are created on each load, and setCatExpandableListLV builds a new adapter
		// over them.
		child = new ArrayList<List<TreeNode>>(); 		
		
        //get data from cache
		jsonDataCatList = (String)FileTool.getUpdatedFileCache(urlCatList,cacheCatListHours,0,ArticleClassifyList.this,0,isReadCache);
		try
        {
			// A null or empty cache result skips parsing and shows the refresh hint.
			if(!TextUtils.isEmpty(jsonDataCatList))
			{    
		    	String errNetworkInfo = CommonTool.dealNetworkError(jsonDataCatList);
				if(errNetworkInfo == null)
				{
					// Initial Father Array
					JSONObject jobject = new JSONObject(jsonDataCatList);
					if (jobject != null) 
					{						        
			            // Throws JSONException when "value" is missing; the catch at the end logs
			            // it and shows the refresh hint.
			            JSONArray articleClassArray = jobject.getJSONArray("value");
			            if(articleClassArray!=null && articleClassArray.length()>0)
			            {				    
			            	//Get Father Array
					        int i = 0;
					        // Counts the groups found so far, so the first group gets position 0.
					        int _realGroupIndex = -1;
					        Map<String,String> hmGroupIndex = new HashMap<String,String>();
					        Map<String,String> hmClassArrayIndex = new HashMap<String,String>();
					        // The first pass keeps only top-level entries. For example, value [{id
					        // 5, parent 0}, {id 9, parent 5}, {id 7, parent 0}] gives group [5, 7]
					        // and hmGroupIndex {"5":"0", "7":"1"}.
					        for(i=0; i<articleClassArray.length(); i++)
					        {  
					        	   JSONObject articleClassParent = (JSONObject) articleClassArray.get(i);
					        	   
					        	   int    catParentID  = articleClassParent.getInt("parent_id");
					        	   String catName      = articleClassParent.getString("category_name");
					        	   int    catID        = articleClassParent.getInt("id");
					        	   int    catBaikeID   = articleClassParent.getInt("baike_id");
					        	   int    catStatus    = articleClassParent.getInt("status");
					        	   
					        	   //首先标识出序号
					        	   String itemParentID = articleClassParent.getString("parent_id");
					        	   // The comparison is on the string form of parent_id; an integer
					        	   // 0 in the JSON reads back as "0".
					        	   if(itemParentID.equals("0"))
					        	   {
					        		   _realGroupIndex++;	
					        		   
					        		   TreeNode treeNodeGroup = new TreeNode();
				            		   treeNodeGroup.setCatname(catName);
				            		   treeNodeGroup.setBaikeId(catBaikeID);
				            		   treeNodeGroup.setId(catID);
				            		   treeNodeGroup.setParentId(catParentID);
				            		   treeNodeGroup.setStatus(catStatus);
				            		   group.add(treeNodeGroup);
					        		   
				            		   //识别组的ID和位置对应关系
				            		   hmGroupIndex.put(String.valueOf(catID), String.valueOf(_realGroupIndex));	
				            		   
				            		   //识别数组ID和位置对应关系
				            		   hmClassArrayIndex.put(String.valueOf(catID), String.valueOf(i));	
					        	   }       	   
					        }

					        //先赋为null,方便后面赋值
					        for(i=0; i<hmGroupIndex.size(); i++)
					        {
					        	// Pads child with one null per mapped group id, so child.get and
					        	// child.set by group position are valid in the second pass.
					        	child.add(null);
					        }
					        
					        //最后添加孩子
					        for(i=0; i<articleClassArray.length(); i++)
					        {
					        	// The second pass attaches an entry only when its parent is a
					        	// group. In the example, id 9 goes to child[0] and child[1] stays
					        	// null, so group 7 is a leaf. Entries nested deeper than two
					        	// levels are dropped.
					        	JSONObject articleClassChild = (JSONObject) articleClassArray.get(i);
					        
					        	int    catParentID   = articleClassChild.getInt("parent_id");
					        	String catName       = articleClassChild.getString("category_name");
					        	int    catID         = articleClassChild.getInt("id");
					        	int    catBaikeID    = articleClassChild.getInt("baike_id");  
					        	int    catStatus     = articleClassChild.getInt("status"); 
					        	
					        	//通过父ID来过滤，父ID不是组的说明不是孩子
					        	String catParentIDStr = String.valueOf(catParentID);
					        	String catParentInfo  = hmGroupIndex.get(catParentIDStr);
					        	if(catParentInfo != null)
					        	{
					        		//过滤出来之后，表示该孩子有父亲
					        		int catParentIndex = Integer.parseInt(catParentInfo);
					        		
					        		List<TreeNode> itemChild = child.get(catParentIndex);

			            		    TreeNode treeNodeChild = new TreeNode();
			            		    treeNodeChild.setCatname(catName);
			            		    treeNodeChild.setBaikeId(catBaikeID);
			            		    treeNodeChild.setId(catID);
			            		    treeNodeChild.setParentId(catParentID);
			            		    treeNodeChild.setStatus(catStatus);
					        		
			            		    // The first child of a group creates and stores its list;
			            		    // later children append to that same list object.
			            		    if(itemChild == null)
			            		    {
			            		    	itemChild = new ArrayList<TreeNode>();
			            		    	itemChild.add(treeNodeChild);
			            		    	child.set(catParentIndex, itemChild);
			            		    }else
			            		    {
			            		    	itemChild.add(treeNodeChild);
			            		    }
					        	} 		        	   	
					        }//end for() 
				        }else
				        {
				        	 // An empty "value" array may itself carry a network error message,
				        	 // which is shown when present; otherwise the fixed hint is shown.
				        	 String info_tip = CommonTool.dealNetworkError(jsonDataCatList);
				        	 if(info_tip!=null)
				        	 {
				        		 CommonTool.showToastTip(getApplicationContext(),info_tip);
				        	 }else
				        	 {
				        		 CommonTool.showToastTip(getApplicationContext(),"获取分类出错，请点击菜单键刷新后重试");
				        	 }
				        }
			        }
				}else
				{
					CommonTool.showToastTip(getApplicationContext(),errNetworkInfo);
				}
			}else
			{
				CommonTool.showToastTip(getApplicationContext(),"获取分类出错，请点击菜单键刷新后重试");
			}
        } catch (JSONException e) 
        {
        	Log.e(ArticleClassifyList.class.getName(), e.getMessage(),e);
        	CommonTool.showToastTip(getApplicationContext(),"获取分类出错，请点击菜单键刷新后重试");
        }		
	}
	
	 //返回键的处理
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// The back key is handed to UITool, and its return value decides whether the event
        	// counts as handled.
        	return UITool.onBackButtonPressedAtTabIndex(this);
        }  
        return super.onKeyDown(keyCode, event);  
    }   
    
    //add the refresh menu
    @Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		//refresh
    	menu.add("刷新").setIcon(R.drawable.menu_refresh);
    	
		super.onCreateOptionsMenu(menu);
		// Returning true makes the menu display.
		return true;
	}
	
	//now only do refresh
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		// The item is matched by its title, so this text must stay identical to the one added in
		// onCreateOptionsMenu.
		if(TextUtils.equals(item.getTitle(), "刷新"))
		{				
			//刷新前检查缓存和网络
			boolean isLoadData = CommonTool.checkCacheAndNetWorkWithNetSetting(ArticleClassifyList.this,urlCatList,cacheCatListHours,0,0,0);
	        if(isLoadData)
	        {
	        	// A refresh passes 0 as isReadCache, while the first load in onCreate passes 1.
	        	reloadUI(0);
	        }
		}
		return true;
	}  
	
    //refresh all data
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent   data){
		super.onActivityResult(requestCode, resultCode, data); 
    	switch(requestCode)
    	{  		
    		// Only request code 2 reloads the tree; the ArticleList launch from goToArtList uses
    		// code 0.
    		case 2:
        	{
        		reloadUI(0);
        	}
        	break;
       }
	}
    
    public void reloadUI(final int isReadCache)
    {
    	// Clears the rows left from the previous load before the spinner replaces the list.
    	if(expandCatList.getChildCount()>0){
			expandCatList.removeAllViewsInLayout();
		}
    	
    	setProgressBar(1);
		// Loading and parsing run off the UI thread. setCatExpandableListLV is still called after
		// an exception, so the spinner is always taken down.
		new Thread(new Runnable()
        {
        	  public void run() 
              {
        		  try
        		  {
        			  initData(isReadCache);
				  }catch(Exception e)
				  {
					   // Here this is the anonymous Runnable, so the log tag is that class's name,
					   // not the activity's.
					   Log.e(this.getClass().getName(), e.getMessage(),e);  
				  } 
        		  
          		  setCatExpandableListLV(expandCatList);
              }
          }
 		).start();    
    }
    
	//some system parameters
    private void initSystemPara()
	{
    	//catlist param
    	catListPara = "baike_id=" + app_baike_id; 
    	// Interface number 1 selects the category-list URL, while goToArtList uses 2 for article
    	// lists.
    	urlCatList = CommonTool.getIntefaceURL(1,catListPara);
    	try
     	{
    		// When the resource is not a number, the exception is ignored and the 168-hour default
    		// stays.
    		cacheCatListHours = Integer.parseInt(getString(R.string.cache_time_catlist));
     	}catch (NumberFormatException e){}
	}
}
