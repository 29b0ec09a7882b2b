/*
 * Shows the comments on one answer in a pull-to-refresh list and lets the user post a new comment.
 * The answer id comes from the launching intent, and reloadUI resets paging and starts the first
 * load. LoadWendaCommentListDataTask calls getData off the UI thread, advances pageIndexGlobal and
 * clears canLoad when a page comes back empty; onPostExecute then merges the page into
 * mWendaCommentListData and sets the footer state. Posting builds signed form fields, sends them
 * through CommonTool.postDataInBackground and reloads the list from page 1 on success.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.WendaCommentListAdapter;
import com.welnetro.androidbaike.model.WendaComment;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.DealDataTool;
import com.welnetro.androidbaike.tool.UITool;
import com.welnetro.androidbaike.tool.WeakAsyncTask;
import com.welnetro.androidbaike.view.HDPullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 函数说明 ：问答评论列表界面
 * 
 */
public class WendaCommentListActivity extends HDBaseListActivity
{
	/**
	 * Backing list shared with the adapter, so the adapter's view changes whenever this list is
	 * changed in place; onDestroy sets it to null only when it holds items.
	 */
	private List<WendaComment> mWendaCommentListData;
	private AdMogoLayout mIVAd = null;
	/**
	 * Zero means no answer id was supplied, because it is the default passed to getIntExtra.
	 */
	private int mAnswerId = 0;
	private String mCookieHDUserValue;
	/**
	 * Gates onPageChanging: reloadUI sets it true, a non-empty page keeps it true, and an empty
	 * page sets it false until the next reload.
	 */
	private boolean canLoad;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before a content view is installed, so it comes before
        // setListView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        		
		this.setListView(R.layout.wenda_comment_list, 40003);
		
        Intent intent = this.getIntent();
        
        if (intent == null)
        {
        	CommonTool.showToastTip(this.getBaseContext(), "参数传递失败!");
        }//if...
        else
        {
        	mAnswerId = intent.getIntExtra("answer_id", 0);
        	// Without a valid id, neither initViews nor the first load runs, and the screen stays
        	// bare after the toast.
        	if (mAnswerId == 0)
        	{
        		CommonTool.showToastTip(this.getBaseContext(), "参数解析失败!");
        	}
        	else
        	{
                //初始化views
        		initViews();
        		
        		//加载数据
        		this.reloadUI(-1);
        	}//else...
        }//else
    }//onCreate()
	
	public void onResume()
	{
		super.onResume();
        MobclickAgent.onResume(this);
	}//onResume()
	
	public void onPause()
	{
		super.onPause();
        MobclickAgent.onPause(this);
	}//onPause()
	
	protected void onDestroy()
	{
		// A list that is already empty stays non-null here; a null list is what onPostExecute
		// reads as a closed page.
		if (mWendaCommentListData != null && !mWendaCommentListData.isEmpty())
    	{
    		mWendaCommentListData.clear();
    		mWendaCommentListData = null;
    	}//if...
		mCookieHDUserValue = null;
		super.onDestroy();
	}//onDestroy()
	
	/**
	 * 
	 * 函数说明 : 登录后，返回此页面刷新此页面数据
	 * 	
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 *
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// mRequestCode is the same code passed to checkNetWorkStatus in onPageChanging, so an OK
		// result from that screen reloads from page 1.
		if (requestCode == mRequestCode)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				this.reloadUI(-1);
			}//if...
		}//if...
	}//onActivityResult()
	
	/**
	 * 
	 * 函数说明 : 初始化views
	 *
	 */
	private void initViews()
	{
		/* 显示或隐藏菜单栏*/
		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
    	viewNavbarLayout.setVisibility(View.VISIBLE);
    	
    	//显示菜单栏
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The nav bar is inflated with no parent, and only selected children are moved out of it
    	// into layout_nav.
    	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.nav_bar, null);
    	View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_wenda_pinglun);   	
    	
    	// A view can have only one parent, and addView throws if it still has one, so it is
    	// detached first.
    	layout.removeView(viewNavbarIndexLayout);     	    
    	viewNavbarLayout.addView(viewNavbarIndexLayout);  //添加问答评论导航栏
    	
    	/* 后退键 */
    	Button btn_back = (Button) viewNavbarIndexLayout.findViewById(R.id.button_back);  
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	
            	WendaCommentListActivity.this.finish();
            }
        });
        /* 刷新键 */
    	Button btn_nav_refresh = (Button) viewNavbarIndexLayout.findViewById(R.id.button_refresh);  
        btn_nav_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	
            	/*用户点击刷新/首页/更多时，列表用refresh效果*/
        		isRefresh = true;
            	((HDPullToRefreshListView)getListView()).showHeadViewProgress();
            	
            	reloadUI(-1);//没有缓存
            }
        });
        
        ((HDPullToRefreshListView)getListView()).setOnLoadMoreListener(new HDPullToRefreshListView.OnLoadMoreListener() {
			public void onLoadMore() 
			{
				/*从下方加载时，则重新加载，不用前缀加载*/
	    		isRefresh = false;
	    	
	    		// Load-more fetches whatever pageIndexGlobal currently holds. It does nothing once
	    		// canLoad is false.
	    		onPageChanging(-1);//没有缓存
			}//onLoadMore()
        });
        
        /* 广告栏 */
    	mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);         	
    	// Same detach-then-add move as the navigation bar, so the ad view lives in layout_nav.
    	layout.removeView(mIVAd);    	
    	viewNavbarLayout.addView(mIVAd);//添加广告按钮
    	
    	//自定义的每页显示的个数
		pagePerCount = Integer.parseInt(this.getString(R.string.wenda_comment_list_per_count));
		
		//获取edittext
		edittxtComment = (EditText)findViewById(R.id.edit_comment_content);
		
		// Callers can pass isShowSoftkey to put focus on the comment box right away.
		boolean isShowSoftkey = this.getIntent().getBooleanExtra("isShowSoftkey", false);
		
		if(isShowSoftkey){
			edittxtComment.requestFocus();
		}
		
	}//initViews()

	/**
	 * 
	 * 函数说明 : 设置视图元素内容
	 *
	 */
	   private void setupViews() 
	   {
	        // Called from every reloadUI, so the comment button's listener is set again after each
	        // reload.
	        Button btnComment = (Button) findViewById(R.id.btn_comment);
	        
	        //添加评论
	        btnComment.setOnClickListener(btnCommentOnClickListener);

	   }//setupViews()
	   
	   private EditText edittxtComment;
	   
	   /**
	    * 
	    * 函数说明 : 发表问答评论按钮事件
	    *
	    */
	   View.OnClickListener btnCommentOnClickListener = new View.OnClickListener()
	   {
		   private String strUserId;

		   // An empty box only shows a toast. Otherwise the button is disabled, signed parameters
		   // are built, and publishComment posts them.
		   public void onClick(View v) 
		   {
	        	 //button
	           final  Button btnComment = (Button) findViewById(R.id.btn_comment);
	        	
	             //判断是否为空
	             if (android.text.TextUtils.isEmpty(edittxtComment.getText()))
	             {
	            	 CommonTool.showToastTip(v.getContext(), "请输入评论内容！");
	            }
	             else
	             {
	            	 String sid = CommonTool.getUUID(WendaCommentListActivity.this);
	                 /*cookie*/
	                 mCookieHDUserValue = CommonTool.getGlobal("User","hduser",v.getContext());            	
	                 String strInputCommentContent = edittxtComment.getText().toString().trim();
	            	
	            	//评论按钮不可用
	                 btnComment.setOnClickListener(null);	 
	                 
	                 StringBuffer sbURL = new StringBuffer("");
	                 sbURL.append("http://api.encyclopedia.example/api.php?");
	                 sbURL.append("m=ask");
	                 sbURL.append("&a=comment_answer");
	                 
	                 sbURL.append("&answerid="+mAnswerId);
	                 sbURL.append("&content=" + strInputCommentContent);
	              
				   // The signed string holds userid only for a logged-in user, matching the userid
				   // field added to the POST body below.
				   if(!CommonTool.isLogin(WendaCommentListActivity.this)){
					   sbURL.append("&sid=" + sid);
					   sbURL.append("&product_code=" + "3001");
					   sbURL.append("&datatype=json");
				   }else{
					   strUserId = CommonTool.getGlobal("User", "userId", v.getContext());
					   sbURL.append("&userid="+strUserId);
	                   sbURL.append("&sid=" + sid);
	                   sbURL.append("&product_code=" + "3001");
	                   sbURL.append("&datatype=json");
				   }
	             
				   // The signature is the MD5 of the whole query string with the key appended, so
				   // its fields and order must match what is sent.
				   String sign = CommonTool.getMD5Str(sbURL.toString() + "YOUR_API_SIGN_KEY");
				   //POST提交参数
	             List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	             nvps.add(new BasicNameValuePair("m", "ask"));
	             nvps.add(new BasicNameValuePair("a", "comment_answer"));
	             nvps.add(new BasicNameValuePair("answerid", String.valueOf(mAnswerId)));
	             nvps.add(new BasicNameValuePair("content", strInputCommentContent));
				   
	             nvps.add(new BasicNameValuePair("sid", sid));
	             nvps.add(new BasicNameValuePair("product_code", "3001"));
				   // isLogin is checked again here. strUserId is only set in the logged-in branch
				   // above.
				   if(CommonTool.isLogin(WendaCommentListActivity.this)){
					   nvps.add(new BasicNameValuePair("userid",strUserId));
	             }
	             nvps.add(new BasicNameValuePair("datatype", "json"));
	             nvps.add(new BasicNameValuePair("sign", sign));
				   
	             publishComment(nvps, null);
	             }//else...
	        }//onClick()
	    };//OnClickListener
	    
	 
	    /**
		 * 
		 * 函数说明 : 提交问答评论
		 * 
		 */
	    protected void publishComment(List<NameValuePair> nvps, List<Cookie> cookieList)
	    {
	    	// Looks up the same EditText as the edittxtComment field, so the reply handler can
	    	// clear it or focus it.
	    	final EditText edittxtComment = (EditText) findViewById(R.id.edit_comment_content);
	    	
	    	// 评论在后台线程提交，结果回到UI线程处理
	    	CommonTool.postDataInBackground("http://api.encyclopedia.example/api.php", WendaCommentListActivity.this, nvps, cookieList, new CommonTool.OnReply() {
	    	@Override
			public void onReply(String strRet) {
			
	    	// These sentinel strings from postDataInBackground stand for failures, not server
	    	// JSON.
	    	if ("NETWORK_ERROR".equals(strRet))//出现异常
	    	{
	    		CommonTool.showToastLongTip(WendaCommentListActivity.this, "提交出现异常，请重试");
	        }
	    	else if ("NETWORK_NOT_CONNECT".equals(strRet))//没有网络连接
	        {
	    		CommonTool.showToastLongTip(WendaCommentListActivity.this, "没有网络连接，请设置网络后重试");
	        }	    	
	    	else
	    	{
	    		JSONObject jsonobjSaveNoLogin;

	    		try {
	
	    			jsonobjSaveNoLogin = new JSONObject(strRet);
	    			
	    			// A reply without status skips both branches and falls through to hiding the
	    			// keyboard and re-enabling the button.
	    			if (jsonobjSaveNoLogin != null && !jsonobjSaveNoLogin.isNull("status"))
	    			{
	    				String strMsg = jsonobjSaveNoLogin.getString("msg");
	    				int intFlag = jsonobjSaveNoLogin.getInt("status");
	    				// Status 0 shows the server's msg and returns early, so the keyboard stays
	    				// open for editing and the button is enabled there instead.
	    				if (intFlag == 0)
	    				{
	    					CommonTool.showToastLongTip(WendaCommentListActivity.this, strMsg);
	    					edittxtComment.requestFocus();
	    					//评论按钮可用，修改后可再提交
	    					findViewById(R.id.btn_comment).setOnClickListener(btnCommentOnClickListener);
	    					return;
	    				}//if..
	    				else if (intFlag == 1)
	    				{
	    					//设置评论框为空，强调提交成功
		    				edittxtComment.setText("");
	    					CommonTool.showToastLongTip(WendaCommentListActivity.this, "发表评论成功");
	    					//刷新UI
	    					reloadUI(-1);
	    				}//else if...
	    			}//if...
	    		}//try...
	    		catch (JSONException e)
	    		{
	    			// The log tag uses WendaQuestionListActivity's class name, not this class.
	    			Log.e(WendaQuestionListActivity.class.getName(), e.getMessage(), e);
	    			CommonTool.showToastLongTip(WendaCommentListActivity.this, "系统忙，请稍候再试！");
	    		}//catch...			
	    	}//else
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    // Every path except status 0 reaches this point, including parse failures and network
		    // errors.
		    imm.hideSoftInputFromWindow(edittxtComment.getWindowToken(), 0);//强制隐藏键盘
			//评论按钮可用
	        findViewById(R.id.btn_comment).setOnClickListener(btnCommentOnClickListener);
			}
			});
		}//publishComment()
	    
		 @Override
	protected void reloadUI(int isReadCache) {
		// With no network, nothing resets and the current list stays as it is.
		if (CommonTool.checkNetWorkStatusWithoutNetSetting(this) == true) {
			isRefresh = true;
			((HDPullToRefreshListView)getListView()).showHeadViewProgress();		
			// The adapter and list are created once. Later reloads reuse them, and onPostExecute
			// clears the list because isRefresh is true.
			if(getListView().getAdapter() == null){
				mWendaCommentListData = new ArrayList<WendaComment>();
				getListView().setAdapter(new WendaCommentListAdapter(this,mWendaCommentListData));
			}
			setupViews();
			canLoad = true;
			// Restarting at page 1 together with isRefresh makes the next result replace the list
			// instead of being appended.
			pageIndexGlobal = 1;
			onPageChanging(-1);
			UITool.setAD(mIVAd, this);
		}//if...
	}// reloadUI()	
	   
    @Override
	public void onPageChanging(int isReadCache) {
		// An empty page sets canLoad false, which stops further requests until reloadUI sets it
		// true again.
		if(canLoad && CommonTool.checkNetWorkStatus(this,mRequestCode) == true){
			LoadWendaCommentListDataTask task = new LoadWendaCommentListDataTask(this);
			task.execute(pageIndexGlobal);
		}
	}
    
    @Override
	public ArrayList<WendaComment> getData(int pageSize, int pageIndex, int isReadCache) {
    	// pageSize and isReadCache are ignored. The raw JSON is kept in jsonListData so
    	// onPostExecute can check it for network errors.
    	jsonListData = DealDataTool.getBaikeWendaCommentListJsonData(this, pageIndex, mAnswerId);
    	ArrayList<WendaComment> lstComment = DealDataTool.getBaikeWendaCommentListFromJsonData(jsonListData);
		return lstComment;
	}

	/**
	 * Holds the activity through WeakAsyncTask and receives it as target in both callbacks.
	 */
	private static class LoadWendaCommentListDataTask extends WeakAsyncTask<Integer, Integer, ArrayList<WendaComment>, WendaCommentListActivity> {
		protected WeakReference<HDPullToRefreshListView> mListView;
		protected int pageSize;
		protected int pageIndex;
		public LoadWendaCommentListDataTask(WendaCommentListActivity target) {
			super(target);
		}

		@Override
		protected ArrayList<WendaComment> doInBackground(WendaCommentListActivity target, Integer... params) {			
			pageIndex = params[0];
			ArrayList<WendaComment> commentList = target.getData(-1, pageIndex, -1);
			if (commentList != null && !commentList.isEmpty()) {
				target.canLoad = true;
				// A non-empty page moves the cursor on, for example from 1 to 2 after page 1
				// returns items. A null result leaves both canLoad and the page unchanged, so
				// load-more retries the same page.
				pageIndexGlobal++;
			}//if...
			else if (commentList != null && commentList.isEmpty()) {
				target.canLoad = false;
			}//else if..
			return commentList;
		}//doInBackground()

		@Override
		protected void onPostExecute(WendaCommentListActivity target, ArrayList<WendaComment> commentList) {
			mListView = new WeakReference<HDPullToRefreshListView>((HDPullToRefreshListView)target.getListView());
			/*判断isRefresh是true,则停止拉动刷新效果*/
			if(isRefresh) {
				mListView.get().onRefreshComplete();
			}
			 // Footer starts at state 5. The branches below switch it to 6 when a page is short or
			 // empty, or when a failure leaves the list with nothing to show.
			 mListView.get().stateFooter = 5;
			 /*判断获取数据是否出现异常*/
			 String info_tip = CommonTool.dealNetworkError(jsonListData);
	         // A non-null tip means jsonListData holds a network error. Existing rows are kept,
	         // and the footer changes only if nothing is shown.
	         if(info_tip != null) {
	        	 /*弹出获取评论列表异常信息对话框*/
	        	CommonTool.showToastTip(target,info_tip);
	            // 下面是多页处理
	           if (target.mWendaCommentListData == null || target.mWendaCommentListData.isEmpty()) {//解析异常
	             	// 如果list中没有数据，展示请求异常footer view
	        		 mListView.get().stateFooter = 6;
	             }
	         }//if..
	         else if (commentList != null && !commentList.isEmpty()) {//commentListy有数据
	         		// The list view wraps its adapter in a HeaderViewListAdapter, so the real
	         		// adapter must be unwrapped before notifying it.
	         		HeaderViewListAdapter listHeaderViewAdapter = (HeaderViewListAdapter)mListView.get().getAdapter();
	     			WendaCommentListAdapter wcla = (WendaCommentListAdapter)listHeaderViewAdapter.getWrappedAdapter();
				
	     			// listviewData, 1 refresh need to be clear 2 LoadInternal not refersh,only add
				if (target.mWendaCommentListData == null) {//页面已销毁
					// onDestroy nulls the list only when it held items, so null here means the
					// activity went away with data loaded.
					return;
				}//if..
				if (isRefresh && target != null && target.mWendaCommentListData != null) {
					target.mWendaCommentListData.clear();
				}//if..
				target.mWendaCommentListData.addAll(commentList);

				wcla.notifyDataSetChanged();
				// On the first page the list scrolls back to the top after a refresh.
				if (pageIndex == 1) {
					mListView.get().setSelection(0);
				}//if...

				// A page shorter than pagePerCount is taken as the last one; for example, 7 items
				// with a per-page count of 10 sets footer state 6.
				if (commentList.size() < pagePerCount) {
					mListView.get().stateFooter = 6;
				}//if...
			}//else if...
			else if (commentList != null && commentList.isEmpty()) {//commentList没数据
				// The toast depends on whether any comments were already shown: "none found" for
				// an empty list, "no more" after earlier pages.
				if (target.mWendaCommentListData != null && target.mWendaCommentListData.isEmpty()) {
					CommonTool.showToastTip(target, "没有找到评论列表!");
					mListView.get().stateFooter = 6;
				}//if...
				else if (target.mWendaCommentListData != null && !target.mWendaCommentListData.isEmpty()) {
					CommonTool.showToastTip(target, "没有更多评论列表!");
					mListView.get().stateFooter = 6;
				}//else if..
			}//if..
			else {//commentList为null
				// With rows already shown, footer state 5 is kept so the user can retry load-more.
				// An empty list switches to state 6 and points to the refresh button.
				if (target.mWendaCommentListData != null && !target.mWendaCommentListData.isEmpty()) {
					CommonTool.showToastTip(target, "获取更多评论列表出错，请点击列表底部的更多按钮重试!");
				}//if..
				else {
					CommonTool.showToastTip(target, "获取评论列表出错，请点击屏幕右上角的刷新按钮重试!");
					mListView.get().stateFooter = 6;
				}//else
			}//else
			
			/*footer view状态复原*/
			mListView.get().onLoadMoreComplete();
		}//onPostExecute()
	}//LoadWendaCommentListDataTask
}//class
