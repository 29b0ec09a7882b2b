/*
 * Shows one article in a WebView and lets the user step to the previous or next article, mark it
 * as a favourite, share it and change the font size. onCreate reads the article, or just its id,
 * plus a list of article ids from the intent, and builds the navigation bar and bottom toolbar.
 * reloadUI fetches the article JSON on a worker thread into artJsonData. setArtShowWV then posts
 * back to the main thread, exposes ArtShowPlugin to page JavaScript as "artShowAction" and loads
 * the bundled article.html. The plugin's getters parse artJsonData lazily into jsonArt and
 * re-parse whenever mArticleId has moved to another article.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.WebviewSettingListAdapter;
import com.welnetro.androidbaike.model.AppParcelable;
import com.welnetro.androidbaike.model.Article;
import com.welnetro.androidbaike.model.ArticleId;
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

/**
 * 文章显示
 */
public class ArticleShow extends Activity {
	private static final String TAG = "ArticleShowActivity";
	AdMogoLayout mIVAd = null;
	/**
	 * Created with the activity on the main thread, so runnables posted here by setArtShowWV touch
	 * the WebView on the UI thread. onDestroy sets it to null so that a late fetch posts nothing.
	 */
	private Handler handler = new Handler();

	
	/**
	 * Query string rebuilt by reloadUI from app_baike_id and the current mArticleId before each
	 * fetch.
	 */
	String artPara = null;

	String app_baike_id = null;

	/**
	 * Id of the article on screen. The prev and next buttons change it before calling reloadUI,
	 * and the plugin getters compare jsonArt's "id" with it to detect stale data.
	 */
	int mArticleId = -1;
	WebView wvArtShow = null;
	WebSettings ws = null;
	/**
	 * Raw response written by reloadUI's worker thread and read by setArtShowWV and the plugin
	 * getters. It is null when the fetch returned nothing.
	 */
	String artJsonData = null;
	/**
	 * Cached "value" object parsed from artJsonData. The share button reads title and image_url
	 * from it, so it is only filled after the page has called a plugin getter.
	 */
	JSONObject jsonArt = null;
	String urlArtShow = null;
	/**
	 * Stays 1 when the cache_time_art resource does not parse as an integer.
	 */
	int cacheArtHours = -1;

	Article mArt = null;
	
	/**
	 * Index into mArtListIdData of the shown article. The prev and next buttons clamp it back into
	 * range when they step past either end.
	 */
	int mArtPosition = 0;
	
	List<ArticleId> mArtListIdData = null;
	
	/**
	 * One map per font option with "text" (label) and "value" (index as a string). It is built in
	 * onCreate and fed to the font dialog's adapter.
	 */
	private List<Map<String, String>> mWebviewFontSettings = null;
	
	/**
	 * Label index equals the font index used by webviewFontSet: 0 is largest, 2 is normal and 4 is
	 * smallest.
	 */
	private String[] mWebviewSettingText = {"极大","大","正常","小","极小"};
	
	/**
	 * Loading indicator and its tip. reloadUI shows them and onPageFinished hides them again.
	 */
	private View pb;
	private View pb_text;

	/**
	 * Reads the intent extras, wires every view and listener, and starts the first load. With no
	 * extras it only shows a toast, leaving wvArtShow null, which the refresh menu item checks
	 * for.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.art_show);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			CommonTool.showToastTip(ArticleShow.this,"系统忙，请稍后访问!");
		} else {
			AppParcelable artParcelable =((AppParcelable) bundle
					.getParcelable("ART_PARCELABLE"));
			// The id list is read from the bundle only when a full article was passed along with
			// it.
			if(artParcelable!=null){
				mArt = ((Article)artParcelable.getInfo());
				AppParcelable idListParcelable =((AppParcelable) bundle
						.getParcelable("ART_ID_LIST"));
				mArtListIdData = (List)idListParcelable.getInfo(); 
			}
			// getInt returns 0 when the key is absent, so the position then starts at the first
			// id.
			mArtPosition = bundle.getInt("ART_POSITION");
			if(mArt!=null){
				mArticleId = mArt.getArt_id();
			}else{
				// A missing "artID" extra also reads as 0.
				mArticleId = bundle.getInt("artID");
				// 只有文章id时，上一篇/下一篇只在这一篇内
				mArtListIdData = new ArrayList<ArticleId>();
				mArtListIdData.add(new ArticleId(mArticleId));
			}
			app_baike_id = getString(R.string.app_baike_id);
			
			
			// The parse failure is swallowed, so the default of one hour is kept.
			cacheArtHours = 1;
			try {
				cacheArtHours = Integer.parseInt(getString(R.string.cache_time_art));
			} catch (NumberFormatException e) {
			}
			
			// Used only for the cache and network check below. reloadUI builds its own URL from
			// artPara.
			urlArtShow = CommonTool.getIntefaceURL(3, "baike_id=" + app_baike_id + "&article_id=" + mArticleId);
			// All view setup lives inside this check, so when it fails no toolbar, WebView client
			// or font setting is wired.
			if (CommonTool.checkCacheAndNetWorkWithNetSetting(this, urlArtShow, cacheArtHours,1,0,1)) {
				
				
				/* finds the views we need so we can later update the data. */
			
				/*------------------标准的定制导航条开始--------------------*/
				LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
				viewNavbarLayout.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// nav_bar is inflated only as a donor. The art-show section and the ad view are
				// detached from it before being added to layout_nav, since a view may have only
				// one parent.
				LinearLayout layout = (LinearLayout) inflater.inflate(
						R.layout.nav_bar, null);
				View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_art_show);
				layout.removeView(viewNavbarIndexLayout);
				viewNavbarLayout.addView(viewNavbarIndexLayout);
				
				
			
				Button btn_back = (Button) viewNavbarIndexLayout.findViewById(R.id.button_back);
				btn_back.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ArticleShow.this.finish();
					}
				});
				
				Button btn_nav_fav = (Button) viewNavbarIndexLayout.findViewById(R.id.button_fav_my);
				btn_nav_fav.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {						
						UITool.dealButtonFavClick((Activity)v.getContext());
					}
				});

				mIVAd = (AdMogoLayout) layout
						.findViewById(R.id.admogo_layout);
				layout.removeView(mIVAd);
				viewNavbarLayout.addView(mIVAd);

				/*----------------标准的定制导航条结束---------------------*/

				wvArtShow = (WebView) findViewById(R.id.wv_art_show);

				// The saved font index is a string. It is null until the user picks a size, and
				// index 2 is then used.
				String fontValue = CommonTool.getGlobal("Config", "ART_FONT_SIZE", ArticleShow.this);
				
				
				if(fontValue==null){
					//网页设字体，默认正常：2
					webviewFontSet(2);
				}else{
					//网页设字体
					int intFontValue = Integer.parseInt(fontValue);
					webviewFontSet(intFontValue);
				}
				
				// These must be found before reloadUI, which immediately toggles their visibility.
				pb = findViewById(R.id.art_show_loading_pb);
				pb_text = findViewById(R.id.art_show_loading_tip);
				
				// The argument travels to FileTool.getUpdatedFileCache as isReadCache. The refresh
				// menu passes 0 instead.
				reloadUI(1);

				wvArtShow.setWebViewClient(new WebViewClient() {

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// Only a toast and a log entry are produced here. The loading indicator is
						// hidden only by onPageFinished.
						CommonTool.showToastTip(ArticleShow.this,"系统忙，请稍后访问!");
						Log.e(TAG, "错误[" + errorCode + " - " + failingUrl + "]： "
								+ description);
					}

					// 拦截网页里的所有链接，点击后不跳转
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String urlLink) {
							if (TextUtils.indexOf(urlLink, "att.welnetro.com") > 0
									|| TextUtils.indexOf(urlLink, "vallavex.com") < 0) {
								// 文章中链接无法点击
							}
						// Returning true tells the WebView the URL was handled, so tapping a link
						// inside the article never navigates away.
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						
						// Undoes reloadUI's hiding, showing the article only once article.html has
						// finished loading.
						wvArtShow.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
						pb_text.setVisibility(View.GONE);
						
					}
				});
		

				// -------------------文章显示的底部工具栏按钮开始-----------------------------
				// 加载文章显示的底部工具栏
				final ImageButton imgbtnArtPrev = (ImageButton) findViewById(R.id.art_toolbar_prev_button);
				final ImageButton imgbtnArtNext = (ImageButton) findViewById(R.id.art_toolbar_next_button);
				final ImageButton imgbtnArtFav = (ImageButton) findViewById(R.id.art_toolbar_fav_button);
				final ImageButton imgbtnArtShare = (ImageButton) findViewById(R.id.art_toolbar_share_button);
				final ImageButton imgbtnArtFontset = (ImageButton) findViewById(R.id.art_toolbar_fontset_button);
				
				
				imgbtnArtPrev.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Steps back first, then validates. Example: at position 0 it becomes -1,
						// the toast shows and the position is reset to 0 without reloading.
						--mArtPosition;
						if(mArtPosition>=mArtListIdData.size()||mArtPosition<0){
							CommonTool.showToastTip(v.getContext(), "已经到第一篇文章！");
							//重置为0，无影响
							mArtPosition = 0;
							return;
						}
						ArticleId artid = mArtListIdData.get(mArtPosition);
						mArticleId = artid.getArt_id();
						reloadUI(1);
					}
				});
				imgbtnArtNext.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Example: with 5 ids and position 4, it becomes 5, which is not less than
						// the size, so the toast shows and the position is reset to 4.
						++mArtPosition;
						if(mArtPosition>=mArtListIdData.size()||mArtPosition<0){
							CommonTool.showToastTip(v.getContext(), "已经到当前分页的最后一篇文章！");
							//重置为当前总数减1，无影响
							mArtPosition = mArtListIdData.size()-1;
							return;
						}
						ArticleId artid = mArtListIdData.get(mArtPosition);
						mArticleId = artid.getArt_id();
						reloadUI(1);
					}
				});
				imgbtnArtFav.setOnClickListener(new OnClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onClick(View v) {
						// Toggles against the saved favourites list. The fav_d icon marks a
						// favourite and fav_n a non-favourite, matching what setArtShowWV shows on
						// load.
						List<Integer> listArtFavAllId = CommonTool.getFavArtIdAllList(v.getContext());
						ImageButton imgbtnArtFav = (ImageButton) findViewById(R.id.art_toolbar_fav_button);
						if(listArtFavAllId!=null&&listArtFavAllId.contains(new Integer(mArticleId))){
							//取消收藏
							UITool.setFav(mArticleId,"DEL",v.getContext());	
							imgbtnArtFav.setImageResource(R.drawable.art_toolbar_fav_n);
						}else{
							//添加收藏
							UITool.setFav(mArticleId,"ADD",v.getContext());	
							imgbtnArtFav.setImageResource(R.drawable.art_toolbar_fav_d);
						}
					}
				});

				// 分享功能
				imgbtnArtShare.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						String action = Intent.ACTION_SEND;
						String img_url = null;
						String articleTitle = null;
						String subject = "【分享】";
						try {
							// jsonArt is null until the page has called a plugin getter. The
							// resulting exception is logged, articleTitle stays empty and the
							// toast below is shown instead of sharing.
							articleTitle = jsonArt.getString("title");
							subject += articleTitle ;
							img_url = jsonArt.getString("image_url");
						} catch (Exception e) {
							Log.e(this.getClass().getName(),e.getMessage(),e);
						}
						if(TextUtils.isEmpty(articleTitle)){
							CommonTool.showToastTip(v.getContext(), "分享出错");
						}else{
							// 如果是百科图片，则取小图
							StringBuffer sbImgUrlNew = null;
							// For images whose URL contains this host string, the small variant is
							// derived. Example: "a/b.jpg" becomes "a/b_s.jpg" and "a/b_950.jpg"
							// becomes "a/b_s.jpg". Other images leave sbImgUrlNew null.
							if (img_url != null
									&& TextUtils
											.indexOf(img_url, "att.welnetro.com") > 0) {
								sbImgUrlNew = new StringBuffer("");
								if (img_url.indexOf("_") < 0) {
									sbImgUrlNew.append(img_url.substring(0, img_url
											.lastIndexOf(".")));
									sbImgUrlNew.append("_s");
									sbImgUrlNew.append(img_url.substring(img_url
											.lastIndexOf(".")));
								} else if (img_url.indexOf("_") > 0) {
									sbImgUrlNew.append(img_url.substring(0, img_url
											.indexOf("_")));
									sbImgUrlNew.append("_s");
									sbImgUrlNew.append(img_url.substring(img_url
											.lastIndexOf(".")));
								}
							}
							String articleUrl = (String)getText(R.string.domain_name);
							String appName = (String)getText(R.string.app_name);
							StringBuilder content = new StringBuilder("【分享】");
							content.append(articleTitle);
							content.append("  ");
							content.append("http://");
							content.append(articleUrl);
							content.append("/article-");
							content.append(mArticleId);
							content.append(".html");
							content.append("【来自").append(appName).append(" Android App】");
							
							
							// The subject is passed both as the subject and in the slot before the
							// context. The image URL is null when no small variant was derived.
							CommonTool.startActivityAction(action, subject, v.getContext(), subject, content.toString(),
									"image/*", sbImgUrlNew==null?null:sbImgUrlNew.toString());
						}
					}
				});

				
				//字体设置
				
				mWebviewFontSettings = new ArrayList<Map<String, String>>();
				// The value stored for each label is its position, so the list position clicked in
				// the dialog is directly the font index.
				int count = mWebviewSettingText.length;
				for(int i=0;i<count;i++){
					Map<String, String> temp = new HashMap<String, String>();
					temp.put("text", mWebviewSettingText[i]);
					temp.put("value", String.valueOf(i));
					mWebviewFontSettings.add(temp);
				}
				// 字体设置
				imgbtnArtFontset.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						
						final Dialog dialogWebviewFontSet = new Dialog(v.getContext());
						WindowManager.LayoutParams lp = dialogWebviewFontSet.getWindow().getAttributes();
			            // Makes the dialog window 90% opaque.
			            lp.alpha = 0.9f; 
			            dialogWebviewFontSet.getWindow().setAttributes(lp);
						dialogWebviewFontSet.setContentView(R.layout.art_font_size_setting_dialog);
						
						ListView listviewWebviewFontSet = (ListView)dialogWebviewFontSet.findViewById(R.id.art_fontsize_setting_listview);
						//初始化adapter
						ListAdapter adapter = new WebviewSettingListAdapter(v.getContext(), mWebviewFontSettings);
						listviewWebviewFontSet.setAdapter(adapter);
						listviewWebviewFontSet.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						// 单选列表按自己的选中状态显示勾选，标出已保存的字号（默认正常：2）
						String fontValue = CommonTool.getGlobal("Config", "ART_FONT_SIZE", ArticleShow.this);
						// Pre-checks the saved size so the single-choice list opens on it, falling
						// back to index 2.
						listviewWebviewFontSet.setItemChecked(fontValue == null ? 2 : Integer.parseInt(fontValue), true);
						//利用ListView组件的OnItemclickListener接口，来响应用户触击行为
						listviewWebviewFontSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                    @Override
		                    public void onItemClick(AdapterView<?> parent, View view, int position,
		                            long id) {
		                    	// Applies the size at once, then persists it so that the next
		                    	// onCreate restores it through getGlobal.
		                    	webviewFontSet(position);
		                    	CommonTool.setGlobal("Config","ART_FONT_SIZE", String.valueOf(position), view.getContext());
		                    	dialogWebviewFontSet.dismiss();
		                    }
		                });
		        
		        View buttonCancel = dialogWebviewFontSet.findViewById(R.id.art_fontsize_setting_cancel_button);
		        buttonCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogWebviewFontSet.dismiss();
					}
				});

						dialogWebviewFontSet.show();
					}
				});

				// -------------------文章显示的底部工具栏按钮结束-----------------------------

			}
		}
		
	}


	/**
	 * 页面切回将会执行
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);

	}
	
	
	/**
	 * 页面暂停将会执行
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 重载此方法是为了友盟统计
	}
	
	/**
	 * 页面销毁时执行
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handler!=null){
			// Drops a posted but not yet run page update and clears the handler. setArtShowWV sees
			// the null and skips any fetch that finishes after destruction.
			handler.removeCallbacks(runnable);
			runnable = null;
			handler = null;
		}


	}
	
	private Runnable runnable;
	
	/**
	 * Runs on reloadUI's worker thread. Copying the field into a local keeps the null check and
	 * the post on the same reference even if onDestroy clears the field in between.
	 */
	protected void setArtShowWV() {
		Handler handler = this.handler;
		if (handler == null) { // 页面已销毁
			return;
		}
		// The runnable is kept in a field so that onDestroy can remove it. Only the most recently
		// posted one is remembered.
		handler.post(runnable = new Runnable() {
			public void run() {
				if(artJsonData==null){
					CommonTool.showToastTip(ArticleShow.this, "获取文章内容失败!");
				}else{
					// A non-null result is treated as a message to show instead of the article.
					String info_tip = CommonTool.dealNetworkError(artJsonData);
					if (info_tip != null) {
						CommonTool.showToastTip(ArticleShow.this, info_tip);
					} else {
						// Settings and the JavaScript bridge are applied on every load, since each
						// prev, next or refresh comes back through here.
						ws = wvArtShow.getSettings();
						ws.setAllowFileAccess(true);// 允许访问文件
						// Enable javascript in webview
						ws.setJavaScriptEnabled(true);
						// Add an object ArtShowPlugin, which allows javascript
						// to access some java API
						wvArtShow.addJavascriptInterface(new ArtShowPlugin(),
								"artShowAction");
						
						//加载页面
						wvArtShow.loadUrl("file:///android_asset/article.html");
						
						
						// Refreshes the favourite icon for the article just loaded, because prev
						// and next change mArticleId without recreating the toolbar.
						List<Integer> listArtFavAllId = CommonTool.getFavArtIdAllList(ArticleShow.this);
						ImageButton imgbtnArtFav = (ImageButton) findViewById(R.id.art_toolbar_fav_button);
						if(listArtFavAllId!=null&&listArtFavAllId.contains(new Integer(mArticleId))){
							//已收藏
							imgbtnArtFav.setImageResource(R.drawable.art_toolbar_fav_d);
						}else{
							//未收藏
							imgbtnArtFav.setImageResource(R.drawable.art_toolbar_fav_n);
						}
					}
				}
			}
		});
	}

	/**
	 * 监听到返回按钮点击事件，网页可回退时回退，否则结束当前页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// The back key first walks the WebView's history and only closes the screen when there is
		// nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && wvArtShow != null && wvArtShow.canGoBack()) {// 如果按下的是回退键，并且有可以回退的页面
			wvArtShow.goBack();// 执行往前退
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ArticleShow.this.finish();// 如果没有可以回退的页面，那么直接结束当前页面
			handled = true;
		} else {
			// Keys other than back keep the default behaviour.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// //////////////////////以下为菜单配置/////////////////////////////////////////
	/**
	 * 创建菜单项触发事件
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected matches items by these exact titles. The first item's title
		// toggles between 全屏模式 and 正常模式.
		menu.add("全屏模式").setIcon(R.drawable.menu_fullscreen);
		menu.add("刷新").setIcon(R.drawable.menu_refresh);
		return true;
	}

	/**
	 * 菜单item点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Full screen hides the bottom toolbar and layout_nav, which also holds the ad view.
		// Renaming the item makes the next tap restore both.
		if (TextUtils.equals(item.getTitle(), "全屏模式")) {
			View linearArtToolbarLayout = this.findViewById(R.id.art_toolbar_layout);
			View buttonAd = this.findViewById(R.id.layout_nav);
			linearArtToolbarLayout.setVisibility(View.GONE);
			buttonAd.setVisibility(View.GONE);
			item.setTitle("正常模式").setIcon(R.drawable.menu_nofullscreen);
		} else if (TextUtils.equals(item.getTitle(), "正常模式")) {
			View linearArtToolbarLayout = this
					.findViewById(R.id.art_toolbar_layout);
			View buttonAd = this.findViewById(R.id.layout_nav);
			linearArtToolbarLayout.setVisibility(View.VISIBLE);
			buttonAd.setVisibility(View.VISIBLE);
			item.setTitle("全屏模式");
		} else if (TextUtils.equals(item.getTitle(), "刷新") && wvArtShow != null) { // 没打开文章时无可刷新
			// Refresh passes 0 as isReadCache, where normal loads pass 1.
			reloadUI(0);
		}
		return true;
	}

	// //////////////////////以下为跳页后处理/////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from a request with code 2 reloads the current article with isReadCache 1.
		if (requestCode == 2) {
			reloadUI(1);
		}
	}

	/**
	 * 内部类
	 * 
	 */
	private class ArtShowPlugin {
		/**
		 * Bridge object registered as "artShowAction"; its public methods are callable from
		 * article.html's JavaScript.
		 */
		public ArtShowPlugin() {

		}

		/**
		 * Opens a larger image only when the network is available and the URL contains the host
		 * string. Example: "a/b.jpg" becomes "a/b_950.jpg" and "a/b_s.jpg" becomes "a/b_950.jpg".
		 * Other URLs are ignored.
		 */
		public void showImg(String imgsrc) {
			if (CommonTool.checkNetWorkStatus(ArticleShow.this)) {
				// 如果是百科图片，则取中图
				String urlLinkNewTmp = null;
				if (android.text.TextUtils.indexOf(imgsrc, "att.welnetro.com") > 0) {

					if (imgsrc.indexOf("_") < 0) {
						urlLinkNewTmp = imgsrc.substring(0, imgsrc
								.lastIndexOf("."));
						urlLinkNewTmp = urlLinkNewTmp + "_950"
								+ imgsrc.substring(imgsrc.lastIndexOf("."));
					} else if (imgsrc.indexOf("_") > 0) {
						urlLinkNewTmp = imgsrc.substring(0, imgsrc
								.indexOf("_"));
						urlLinkNewTmp = urlLinkNewTmp + "_950"
								+ imgsrc.substring(imgsrc.lastIndexOf("."));
					}
					final String URL_LINK_NEW = urlLinkNewTmp;
					// ImageShow receives the derived URL under the "imgURL" extra.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Intent itent = new Intent();
							itent.setClass(ArticleShow.this, ImageShow.class);
							Bundle bundle = new Bundle();
							bundle.putString("imgURL", URL_LINK_NEW);
							itent.putExtras(bundle);
							startActivity(itent);
						}
					}).start();			
				}
			}
		}

		/**
		 * All the getters share this lazy parse. They re-parse artJsonData when jsonArt is null or
		 * its "id" differs from mArticleId, that is, after prev or next, and keep only the "value"
		 * object. On a JSON error they log it and return null.
		 */
		public String getArticleTitle() {
			String title = null;
			try {
				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
				title = jsonArt.getString("title");
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return title;
		}

		/**
		 * Returns the "create_user" field, or null on a JSON error.
		 */
		public String getArticleCreator() {
			String create_user = null;
			try {
				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
				create_user = jsonArt.getString("create_user");
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return create_user;
		}

		/**
		 * Returns the "summary" field, or null on a JSON error.
		 */
		public String getArticleSummary() {
			String summary = null;
			try {

				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
				summary = jsonArt.getString("summary");
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return summary;
		}

		/**
		 * Returns the "content" field, or null on a JSON error.
		 */
		public String getArticleContent() {
			String content = null;
			try {
				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
				content = jsonArt.getString("content");

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return content;
		}

		/**
		 * Returns "" when "creat_user_image" is null or absent, or when its "image" is empty. It
		 * returns null only on a JSON error.
		 */
		public String getArticleCreatorImg() {
			String img = null;
			try {
				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
				img = "";
				if (!jsonArt.isNull("creat_user_image")) {
					JSONObject jsonCreatorImg = jsonArt
							.getJSONObject("creat_user_image");
					if (!TextUtils.isEmpty(jsonCreatorImg.getString(
							"image"))) {
						img = jsonCreatorImg.getString(
								"image");
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				img = null;
			}
			return img;
		}

		/**
		 * Returns usernames in array order. It returns null when "editors" is null, absent, the
		 * literal text "null" or an empty array, or when parsing fails.
		 */
		public List<String> getArticleEditors() {
			try {
				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
				if (!jsonArt.isNull("editors") && !TextUtils.equals(jsonArt.getString("editors"),"null")) {
					JSONArray jsonArray = jsonArt.getJSONArray("editors");
					if(jsonArray!=null){
						int editorCount = jsonArray.length();
						if(editorCount>0){
							List<String> editorList = new ArrayList<String>();
							for(int j=0;j<editorCount;j++){
								editorList.add(jsonArray.getJSONObject(j).getString("username"));
							}
							return editorList;
						}
					}

				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return null;
		}

		/**
		 * Reuses onKeyDown so the page's back action matches the hardware key. A null event is
		 * fine because only the back branches run.
		 */
		public void backLast() {
			// 内部调用，调用了自己的当前onKeyDown方法
			ArticleShow.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}

		/**
		 * Makes sure jsonArt matches the current article, stopping with a toast if it cannot be
		 * parsed, then hands title, creator, summary and editors to the page's showArt function.
		 */
		public void loadPage(){
			
			try {
				if(jsonArt==null||(jsonArt!=null&&jsonArt.getInt("id") != mArticleId)){
					jsonArt = new JSONObject(artJsonData);
					jsonArt = jsonArt.getJSONObject("value");
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				CommonTool.showToastTip(ArticleShow.this,"数据获取错误，请稍后再试");
				return;
			} 
			
			// Editors are joined with "、" and no trailing separator. Example: [a, b, c] gives
			// "a、b、c". With no editors the string stays "".
			StringBuffer art_editor_info = new StringBuffer("");
			List<String> lst = getArticleEditors();
			if(lst!=null&&!lst.isEmpty()){
				int lstCount = lst.size();
				for(int i=0;i<lstCount;i++){
					if(i<(lstCount-1)){
						art_editor_info.append(lst.get(i) + "、");
					}else{
						art_editor_info.append(lst.get(i));
					}
				}
			}
			// Each value is escaped for a single-quoted JavaScript string. A null value
			// concatenates as the text null.
			wvArtShow.loadUrl("javascript:showArt('"+escapeJs(getArticleTitle())+"','"+escapeJs(getArticleCreator())+"','"+escapeJs(getArticleSummary())+"','"+escapeJs(art_editor_info.toString())+"')");
		
		}

		// 转义字符串，使其能安全放入JavaScript单引号字符串中
		private String escapeJs(String s) {
			// Null is passed through unchanged.
			if (s == null) {
				return null;
			}
			// Backslashes are doubled first so the escapes added afterwards are not doubled again.
			// Example: it's becomes it\'s and a\b becomes a\\b.
			return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
		
	}

	
	
	/**
	 * 获取文章显示数据包
	 */
	private void reloadUI(final int isReadCache) {
	
		// The WebView stays hidden until onPageFinished, so the old article is not seen while the
		// new one loads.
		pb.setVisibility(View.VISIBLE);
		pb_text.setVisibility(View.VISIBLE);
		wvArtShow.setVisibility(View.GONE);
		
		
		// Built on the main thread before the worker starts, so the worker fetches the id that was
		// current at the time of the call.
		artPara = "baike_id=" + app_baike_id
		+ "&article_id=" + mArticleId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker builds the URL, reads the cache-hours resource, then fills
				// artJsonData through the file cache. setArtShowWV moves the rest onto the main
				// thread.
				String urlArtShow = CommonTool.getIntefaceURL(
						3, artPara);
				int cacheArtHours = 1;
				try {
					cacheArtHours = Integer
							.parseInt(getString(R.string.cache_time_art));
				} catch (NumberFormatException e) {
				}
				
				artJsonData = (String) FileTool.getUpdatedFileCache(
						urlArtShow, cacheArtHours,
						1,
						ArticleShow.this, 0,isReadCache);
				setArtShowWV();
			}
		}).start();
		
		// Runs right away on the calling thread, alongside the fetch, not after it.
		UITool.setAD(mIVAd,this);
	}
	
	/**
	 * Maps the stored index to a WebView text size: 0 is LARGEST and 4 is SMALLEST, the same order
	 * as mWebviewSettingText. Any other value leaves the size unchanged. wvArtShow must already be
	 * found.
	 */
	public void webviewFontSet(int fontNum) {
		switch (fontNum) {
		// Smallest
		case 4:
			wvArtShow.getSettings().setTextSize(
					WebSettings.TextSize.SMALLEST);
			break;
		case 3:
			wvArtShow.getSettings().setTextSize(
					WebSettings.TextSize.SMALLER);
			break;
		// Default
		case 2:
			wvArtShow.getSettings().setTextSize(
					WebSettings.TextSize.NORMAL);
			break;
		// Larger
		case 1:
			wvArtShow.getSettings().setTextSize(
					WebSettings.TextSize.LARGER);
			break;
		// Largest
		case 0:
			wvArtShow.getSettings().setTextSize(
					WebSettings.TextSize.LARGEST);
			break;
		}
	}
}
