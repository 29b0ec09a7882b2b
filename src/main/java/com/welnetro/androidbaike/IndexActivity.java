/*
 * Shows the home page of one encyclopedia inside a tab host. onCreate builds the navigation bar
 * and ad slot, then starts IndexDataSetTask. In doInBackground the task loads the home JSON
 * through FileTool's cache and flattens it into a ten-element string array, and in onPostExecute
 * it fills the page's views from that array. The same task runs again from the refresh menu and
 * when a result with request code 2 comes back. The ad view is kept in the static mIVAd so the
 * static task can refresh it after each load; onCreate sets it and onDestroy clears it.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.ApkUpdateInfo;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.FileTool;
import com.welnetro.androidbaike.tool.ImageDownload2RomCacheTask;
import com.welnetro.androidbaike.tool.UITool;
import com.welnetro.androidbaike.tool.WeakAsyncTask;
import com.mobclick.android.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends Activity {
    /**
     * Shared between the activity and the static IndexDataSetTask, which has no other handle on
     * the ad view. It is null before onCreate and after onDestroy, and UITool.setAD receives
     * whatever value it holds at that moment.
     */
    static AdMogoLayout mIVAd = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Any exception during setup is only logged, so a missing view leaves the page partly
    	// built instead of crashing the activity.
    	try 
    	{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.index);
	        
	        //在分组窗口中加载导航栏布局
	        LinearLayout viewNavbarLayout = (LinearLayout)this.findViewById(R.id.layout_nav);
	        viewNavbarLayout.setVisibility(View.VISIBLE);
	        LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        LinearLayout layout = (LinearLayout)factory.inflate(R.layout.nav_bar,null);
	        View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_index);
	        // The index bar here, and the ad view further down, are removed from the inflated
	        // nav_bar before being added to layout_nav, because a view that still has a parent
	        // cannot be added to another one.
	        layout.removeView(viewNavbarIndexLayout);
	        viewNavbarLayout.addView(viewNavbarIndexLayout);
	        
	        //书架按钮
	        Button btn_baikemarket = (Button) viewNavbarIndexLayout.findViewById(R.id.button_baikemarket);
	        // Records the hangjiaapp analytics event before handing the click to UITool. The cast
	        // to Activity relies on the view's context being this activity.
	        btn_baikemarket.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(v.getContext(), "hangjiaapp");
					UITool.dealButtonShujiaClick((Activity)v.getContext());
				}
			});
	        
	        //收藏按钮
	        Button btn_fav_my = (Button) viewNavbarIndexLayout.findViewById(R.id.button_fav_my);
	        btn_fav_my.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UITool.dealButtonFavClick((Activity)v.getContext());
				}
			});
	        
	        //广告位 
	        mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
	        layout.removeView(mIVAd);
	        viewNavbarLayout.addView(mIVAd);
	        
	        //初始化
	        IndexDataSetTask idst = new IndexDataSetTask(this);
	        // Passes 1 as the flag that doInBackground forwards as the last argument of
	        // FileTool.getUpdatedFileCache; the refresh menu passes 0 instead.
	        idst.execute(1);

	       //跳转到文章列表tab
	       Button btnGotoArtList = (Button)this.findViewById(R.id.btn_goto_artlist);
	       // getParent() is the hosting activity and is cast to TabWidget, so this button only
	       // works while the page runs inside that tab host.
	       btnGotoArtList.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((TabWidget)IndexActivity.this.getParent()).switchTab("artlist_tab");
				}
			});
       } catch (Exception e) {  
            Log.e(getClass().getName(), e.getMessage(), e);  
        } 
    }
    
    @Override
	public void onResume()
    {
    	super.onResume();
    	// Paired with MobclickAgent.onPause below, as the analytics library expects for each page.
    	MobclickAgent.onResume(this);
    }
    
    @Override
	public void onPause()
    {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override 
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	// Back is handled entirely by UITool, and its return value tells the system whether the
    	// key was consumed; other keys fall through to the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) ){
    		return UITool.onBackButtonPressedAtTabIndex(this);
    	} 
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only results for request code 2 reload the page and the ad. This reload passes 1 as the
    	// cache flag, the same value onCreate uses.
    	if(requestCode==2){
    		//刷新首页
    		IndexDataSetTask idst = new IndexDataSetTask(this);
	        idst.execute(1);
	        
	        //刷新广告位
	        UITool.setAD(mIVAd, this);
    	}
    }

    //Menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
    	// This title string is also the key onOptionsItemSelected matches on, so the two must stay
    	// identical.
    	menu.add("刷新").setIcon(R.drawable.menu_refresh);
		super.onCreateOptionsMenu(menu);
		return true;
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    super.onOptionsItemSelected(item);
	    if( TextUtils.equals(item.getTitle(), "刷新")){
	    	//刷新首页
    		IndexDataSetTask idst = new IndexDataSetTask(this);
	        // A user refresh differs from the initial load only in this flag: 0 here, 1 in
	        // onCreate.
	        idst.execute(0);
	        
	        //刷新广告位
	        UITool.setAD(mIVAd, this);
	    }
	    // Returns true for every item, refresh or not.
	    return true;
	    
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//最后执行收尾处理
		mIVAd = null;
		
		//将status bar的update通知取消掉并停止更新服务
		if(ApkUpdateInfo.updateIntent!=null){
			((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).cancel(20050718);
			this.stopService(ApkUpdateInfo.updateIntent);
		}
	}

	/**
     * 获取首页数据
     */
	private static class IndexDataSetTask extends WeakAsyncTask<Integer,Void,String[],IndexActivity> 
	{
		/**
		 * Static, so it holds no implicit reference to the activity. The activity goes to the
		 * WeakAsyncTask base and comes back into doInBackground and onPostExecute as target.
		 */
		public IndexDataSetTask(IndexActivity target) {
			super(target);
		}
		
		/**
		 * Returns null when no usable JSON arrives: no cached data, the NETWORK_ERROR marker, or
		 * unparseable text. Otherwise it returns ten strings in a fixed order: 0 icon URL, 1 name,
		 * 2 question total, 3 article total, 4 expert total, 5 summary, 6 chief editors, 7
		 * sub-editor names, 8 expert names, 9 domain.
		 */
		@Override
		protected String[] doInBackground(IndexActivity target, Integer... paras) {
			int isReadCache=paras[0];
			
			// 没取到首页数据时为null，显示出错提示
			String[] view_contents=null;
			
			//获取首页数据
			String app_baike_id = target.getString(R.string.app_baike_id);
			String indexPara = "baikeid="+app_baike_id;
		    // Interface 0 with baikeid set to the app_baike_id resource gives the home-page URL.
		    // The cache time comes from the cache_time_index string resource and must parse as an
		    // int.
		    String urlIndex = CommonTool.getIntefaceURL(0, indexPara);
		    int cacheHoursIndex=Integer.parseInt(target.getString(R.string.cache_time_index));
		    
		    String jsonDataIndex=(String)FileTool.getUpdatedFileCache(urlIndex, cacheHoursIndex, 0, target,
					0,isReadCache);
		    
		    JSONObject jsonIndex =null;
		    if(jsonDataIndex!=null){
		    	try {
		    		// The NETWORK_ERROR marker counts as no data: jsonIndex stays null and the
		    		// method returns null.
		    		if(!TextUtils.equals(jsonDataIndex, "NETWORK_ERROR"))
		    			jsonIndex = new JSONObject(jsonDataIndex);
				} catch (JSONException e) {
					Log.e(UITool.class.getName(), e.getMessage(), e);
					return null;
				} 
		    }
		    // Once the reply parses as a JSON object, the array is always returned, even if status
		    // is not 1 or a key is missing. Fields not yet read keep their start values: null for
		    // most, and an empty string for the summary, sub-editors, experts and domain.
		    if (jsonIndex != null) {
		    	view_contents=new String[10];
		    	String baike_img=null;
		    	String baike_title=null;
		    	String baike_wenda_count=null;
		    	String baike_wenzhang_count=null;
		    	String baike_hangjia_count=null;
		    	String baike_summary="";
		    	String baike_zhubian=null;
		    	StringBuffer baike_fuzhubian =new StringBuffer("");
		    	StringBuffer baike_hangjia = new StringBuffer("");
		    	String baike_laiyuan="";
		    	
		    	try{
		    		//获取首页数据
		    		int status = jsonIndex.getInt("status");  
		    		if (status==1){
		    			jsonIndex = jsonIndex.getJSONObject("value");  
		    			if (jsonIndex!=null){
		    				baike_img = jsonIndex.getString("bk_icon_image");
		    				baike_title = jsonIndex.getString("bk_name");
		    				baike_wenda_count = jsonIndex.getString("question_total");
		    				baike_wenzhang_count = jsonIndex.getString("article_total");
		    				baike_hangjia_count = jsonIndex.getString("expert_total");
		    				baike_summary = jsonIndex.getString("summary");
		    				baike_zhubian = jsonIndex.getString("cheif_editors");
		    				
		    				JSONArray jaFuZhuBian = jsonIndex.getJSONArray("sub_editors");
		    				if (jaFuZhuBian!=null){
		    					int userCount = jaFuZhuBian.length();
		    					if(userCount>0){
		    						// Names are joined with single spaces and no trailing space;
		    						// for example, names A, B and C give "A B C". An empty array
		    						// leaves the empty string.
		    						for(int i=0;i<userCount;i++){
		    							JSONObject jsonObj = jaFuZhuBian.getJSONObject(i);
		    							baike_fuzhubian.append(jsonObj.get("name"));
		    							if (i<userCount-1)
		    								baike_fuzhubian.append(" ");
		    						}
		    					}
		    				}
		    				
		    				JSONArray jaHangjia = jsonIndex.getJSONArray("experts");
		    				if (jaHangjia!=null){
		    					int userCount = jaHangjia.length();
		    					if(userCount>0){
		    						for(int i=0;i<userCount;i++){
		    							JSONObject jsonObj = jaHangjia.getJSONObject(i);
		    							baike_hangjia.append(jsonObj.get("name"));
		    							if (i<userCount-1)
		    								baike_hangjia.append(" ");
		    						}
		    					}
		    				}
		    				
		    				baike_laiyuan = jsonIndex.getString("domain");
		    			}		    			
		    		}
		    	}catch(JSONException e){
		    		// A parse error midway is only logged, and the values read before it still
		    		// reach the array below.
		    		Log.e(UITool.class.getName(), e.getMessage(), e);
		    	}

		    	view_contents[0]=baike_img;
		    	view_contents[1]=baike_title;
		    	view_contents[2]=baike_wenda_count;
		    	view_contents[3]=baike_wenzhang_count;
		    	view_contents[4]=baike_hangjia_count;
		    	view_contents[5]=baike_summary;
		    	view_contents[6]=baike_zhubian;
		    	view_contents[7]=baike_fuzhubian.toString();
		    	view_contents[8]=baike_hangjia.toString();
		    	view_contents[9]=baike_laiyuan;
		    }
			return view_contents;
		}
		
		@Override
		protected void onPostExecute(IndexActivity target,String[] result) {
			// A non-null result always has ten entries, so this check comes down to null versus
			// data.
			if(result!=null&&result.length>0){
				//图片
				ImageView ivBaikeLogo=(ImageView)target.findViewById(R.id.image_baike_img);
				// The icon URL is stored as the view's tag and the task is given the view itself,
				// so the URL reaches ImageDownload2RomCacheTask only through that tag.
				ivBaikeLogo.setTag(result[0]);
				new ImageDownload2RomCacheTask().execute(ivBaikeLogo);
				
				//标题
		    	TextView txt_baike_title=(TextView)target.findViewById(R.id.txt_baike_title);
		    	txt_baike_title.setText(result[1]);
		    	
		    	//问答统计
		    	TextView txt_baike_wenda_stat=(TextView)target.findViewById(R.id.txt_baike_wenda_stat);
		    	txt_baike_wenda_stat.setText(result[2]);
		    	
		    	//文章统计
		    	TextView txt_baike_article_stat=(TextView)target.findViewById(R.id.txt_baike_article_stat);
		    	txt_baike_article_stat.setText(result[3]);
		    	
		    	//行家统计
		    	TextView txt_baike_expert_stat=(TextView)target.findViewById(R.id.txt_baike_expert_stat);
		    	txt_baike_expert_stat.setText(result[4]);
		    	
		    	//简介
		    	TextView txt_baike_summary=(TextView)target.findViewById(R.id.txt_baike_summary);
		    	txt_baike_summary.setText(result[5]);
		    	
		    	//主编
		    	if (!TextUtils.isEmpty(result[6])){
		    		TextView txt_baike_zhubian=(TextView)target.findViewById(R.id.txt_baike_zhubian);
		    		txt_baike_zhubian.setText(result[6]);
		    	}
		    	
		    	//副主编
		    	if (!TextUtils.isEmpty(result[7])){
		    		TextView txt_baike_fuzhubian=(TextView)target.findViewById(R.id.txt_baike_fuzhubian);
		    		txt_baike_fuzhubian.setText(result[7]);
		    	}
		    	
		    	//行家
		    	if(!TextUtils.isEmpty(result[8])){
		    		TextView txt_baike_hangjia=(TextView)target.findViewById(R.id.txt_baike_hangjia);
		    		txt_baike_hangjia.setText(result[8]);
		    	}
		    	
		    	//来源
		    	TextView txt_baike_laiyuan=(TextView)target.findViewById(R.id.txt_baike_laiyuan);
		    	// The domain is shown with a fixed suffix; if the domain was never read, only the
		    	// suffix appears after an empty string.
		    	txt_baike_laiyuan.setText(result[9]+".wiki.example");
			}else{
				CommonTool.showToastLongTip(target,"获取首页数据出错请刷新后重试");
			}
			
			//广告位
			UITool.setAD(mIVAd,target);
		}
    }
}
