/*
 * Hosts the app's five main screens as tabs, with a row of radio buttons standing in for the tab
 * strip. onCreate sets up the connection helper with the stored userId, saves its push parameters
 * in Constant, handles offline messages, then wires the radios and adds the tabs. Radio checks
 * drive the current tab through onCheckedChanged, while setCurTab and switchTab go the other way
 * by selecting a tab and checking its radio. The options menu is built and dispatched by item
 * title, and its login/logout item is relabelled before every display to match the login state.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.Constant;
import com.welnetro.androidbaike.tools.AppConnect;
import com.welnetro.androidbaike.tools.AppLog;
import com.mobclick.android.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

public class TabWidget extends TabActivity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Reassigned from getTabHost() in setupIntent, onStart and switchTab. onCheckedChanged depends
	 * on it having been set during onCreate.
	 */
	private TabHost mHost;
	/**
	 * These five intents are created in onCreate before setupIntent, which passes them to the tabs
	 * and would otherwise add null content.
	 */
	private Intent mIndex;
	private Intent mCategory;
	private Intent mArtListNew;
	private Intent mCommentList;
	private Intent mMore;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AppLog.enableLogging(true);
		String uid = CommonTool.getGlobal("User", "userId", this);
		// If getInstance returns null, a non-connecting instance takes its place, so appConnect is
		// non-null at the next line.
		AppConnect appConnect = AppConnect.getInstance(this, uid);
		if(appConnect == null) {
			appConnect = AppConnect.getInstanceNoConnect(this);
		}
		// Stored in a static field so other screens can read the push parameters.
		Constant.URLMESSAGEPUSHPARAMS = appConnect.getUrlMessagePushParams();
		//处理离线消息
		CommonTool.handleHDMsgService(this);

		this.setContentView(R.layout.indextabs);

		mIndex = new Intent(this, IndexActivity.class);
		mCategory = new Intent(this, ArticleClassifyList.class);
		mArtListNew = new Intent(this, ArticleListNew.class);
		mMore = new Intent(this, MoreIndexActivity.class);
		mCommentList = new Intent(this, WendaQuestionListActivity.class);
		
		// The layout must already be set so the radios can be found, and the intents must exist
		// before setupIntent uses them.
		initRadios();
		setupIntent();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
    protected void onStart()
    {
        super.onStart();
        
        // onStart runs each time the activity becomes visible, so these extras are read again on
        // every start.
        Intent intent = getIntent();
	    String tab_tag = intent.getStringExtra("tab_tag");
	    if (null != tab_tag)
	    {
	        mHost = getTabHost();
	        setCurTab(mHost, tab_tag);
	    }
	    
	    // Defaults to 0 when the extra is absent; a launch carrying exit_flag=1 closes this tab
	    // host right away.
	    int isExit = getIntent().getIntExtra("exit_flag", 0);
	    if (isExit == 1)
	    {
	        finish();
	    }
    }

	//用标签来定位切换tab
	private void setCurTab(TabHost tabHost, String tab_tag)
	{
        // Checking the radio keeps the buttons in step and fires onCheckedChanged, which selects
        // the same tag again. An unknown tag leaves the radios unchanged.
        tabHost.setCurrentTabByTag(tab_tag);

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_index);
        if ("index_tab".equals(tab_tag))
            rg.check(R.id.rb_index);
        else if ("cat_tab".equals(tab_tag))
            rg.check(R.id.rb_category);
        else if ("artlist_tab".equals(tab_tag))
            rg.check(R.id.rb_artlist_new);
        else if ("commentlist_tab".equals(tab_tag))
            rg.check(R.id.rb_commentlist);
        else if ("more_tab".equals(tab_tag))
            rg.check(R.id.rb_app_recommend);
	}

	/**
	 * The button ids registered here must match the cases in onCheckedChanged, or that button will
	 * not switch tabs.
	 */
	private void initRadios()
	{
		((RadioButton) findViewById(R.id.rb_index)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.rb_category)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.rb_artlist_new)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.rb_commentlist)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.rb_app_recommend)).setOnCheckedChangeListener(this);
	}

	/**
	 * Tabs are added in this order, so "index_tab" is first and starts as the current tab.
	 */
	private void setupIntent()
	{
		mHost = getTabHost();
		
		buildTabActiviy("index_tab", mHost);
		buildTabActiviy("cat_tab", mHost);
        buildTabActiviy("artlist_tab", mHost);
        buildTabActiviy("commentlist_tab", mHost);
        buildTabActiviy("more_tab", mHost);
	}

	private void buildTabActiviy(String tab_tag, TabHost tabHost)
	{
	    // Each tag is paired with its icon and intent; a tag outside these five adds no tab.
	    if ("index_tab".equals(tab_tag))
            tabHost.addTab(buildTabSpec(tab_tag, R.string.string_empty, R.drawable.index_tab_btn_1_n, mIndex));
	    else if ("cat_tab".equals(tab_tag))
	        tabHost.addTab(buildTabSpec(tab_tag, R.string.string_empty, R.drawable.index_tab_btn_2_n, mCategory));
	    else if ("artlist_tab".equals(tab_tag))
	        tabHost.addTab(buildTabSpec(tab_tag, R.string.string_empty, R.drawable.index_tab_btn_3_n, mArtListNew));
	    else if ("commentlist_tab".equals(tab_tag))
	        tabHost.addTab(buildTabSpec(tab_tag, R.string.string_empty, R.drawable.index_tab_btn_4_n, mCommentList));
	    else if ("more_tab".equals(tab_tag))
	        tabHost.addTab(buildTabSpec(tab_tag, R.string.string_empty, R.drawable.index_tab_btn_5_n, mMore));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Checking one button also unchecks the previous one; only the newly checked call acts.
		if (isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.rb_index:
				{
					mHost.setCurrentTabByTag("index_tab");
				}
				break;
				
				case R.id.rb_category:
				{
					mHost.setCurrentTabByTag("cat_tab");
				}
				break;
	
	            case R.id.rb_artlist_new:
	            {
	                mHost.setCurrentTabByTag("artlist_tab");
	            }
	            break;
				
	            case R.id.rb_commentlist:
	            {
	                mHost.setCurrentTabByTag("commentlist_tab");
	                MobclickAgent.onEvent(this, "comment_list_click");
	            }
	            break;
	            case R.id.rb_app_recommend:
                {
                    mHost.setCurrentTabByTag("more_tab");
                    // This must follow the tab switch, because getCurrentActivity() returns the
                    // activity of whichever tab is current. changeLoginState() then refreshes the
                    // "more" screen.
                    MoreIndexActivity mia = (MoreIndexActivity)getCurrentActivity();
                    mia.changeLoginState();
                }
                break;
	            default:
	                break;
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content)
	{
		// The indicator has an empty title and only the icon; the tag is the key used by
		// setCurrentTabByTag.
		return mHost.newTabSpec(tag).setIndicator("", getResources().getDrawable(resIcon)).setContent(content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Only one of login/logout is added, chosen by the current state; the rest of the menu
		// comes from menu_common.
		menu.add("我的收藏").setIcon(R.drawable.menu_star);
		if (CommonTool.isLogin(this))
		{
			menu.add("注销").setIcon(R.drawable.menu_logout);
		}
		else
		{
			menu.add("登录").setIcon(R.drawable.menu_login);
		}
		getMenuInflater().inflate(R.menu.menu_common, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are matched by their visible title, so renaming a menu title means updating the
		// same text here.
		CharSequence item_title = item.getTitle();
		if (TextUtils.equals(item_title, "关于"))
		{
			Intent intent = new Intent();
			intent.setClass(this, About.class);
			startActivity(intent);
		}
		else if (TextUtils.equals(item_title, "登录"))
		{
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			startActivity(intent);
		}
		else if (TextUtils.equals(item_title, "注销"))
		{
			// The item is relabelled only when logoff reports success; otherwise the menu stays as
			// it was.
			if (CommonTool.logoff(this))
			{
				CommonTool.showToastTip(this, "注销成功");
                item.setTitle("登录").setIcon(R.drawable.menu_login);
			}
		}
		else if (TextUtils.equals(item_title, "我的收藏"))
		{
			Intent intent = new Intent();
			intent.setClass(this, ArticleFavList.class);
			startActivity(intent);
		}
		else if (TextUtils.equals(item_title, "反馈"))
		{
			UMFeedbackService.openUmengFeedbackSDK(this);
		} 
		else if (TextUtils.equals(item_title, "推荐"))
		{

		}
		else if (TextUtils.equals(item_title, "退出"))
		{
			// Finishes only this tab host activity.
			finish();
		}
		// Returns true for every item, so the selection is always treated as handled.
		return true;
	}

	public void setAD(Activity activity)
	{


	}
	
	//外部调用方法，用于切换tab
	public void switchTab(String tab_tag){
	    // Entry point for other code to change tabs; it refreshes mHost before selecting the tab.
	    mHost = getTabHost();
	    setCurTab(mHost, tab_tag);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	    // Runs before each time the menu is shown and relabels the first login/logout item to
	    // match the current state, so logins or logoffs done elsewhere show up here.
	    if(menu!=null){
	        int menuSize = menu.size();
	        for(int i=0; i<menuSize; i++){
	            MenuItem item = menu.getItem(i);
	            if(TextUtils.equals("登录",item.getTitle()) || TextUtils.equals("注销",item.getTitle())){
	                if(CommonTool.isLogin(this)){
	                    item.setTitle("注销").setIcon(R.drawable.menu_logout);
	                }else{
	                    item.setTitle("登录").setIcon(R.drawable.menu_login);
	                }
	                break;
	            }
	        }
	    }
	    return super.onPrepareOptionsMenu(menu);
    }
}

/* vim: set expandtab: */
