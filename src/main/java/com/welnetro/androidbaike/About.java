/*
 * Builds a static information screen: it grafts the back-button section of the shared navigation
 * bar layout into this screen's nav container, then fills a version line, a clickable site link
 * and an introduction text from string resources. Setup runs inside one try block, so any failure
 * is logged and the screen stays up with whatever was already set. Resume and pause are forwarded
 * to MobclickAgent.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.mobclick.android.MobclickAgent;

public class About extends Activity {
	TextView baikeHref;
	TextView aboutRow12;
	ImageView imageview;
	TextView appIntroView;
	Button feedbackBtn;
	TextView aboutTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything from super.onCreate onward is caught as one block, so a missing view or
		// resource stops the remaining setup but does not close the activity.
		try{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.about);
		// 导航栏
		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_about);
		// The section must be detached from its inflated nav_bar parent first, since Android
		// refuses to add a view that still has a parent.
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		Button btn_back = (Button) viewNavbarIndexLayout.findViewById(R.id.button_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		setAboutRow12();
		setBaikeHref();

		String appName = getResources().getString(R.string.app_name);
		appIntroView = (TextView) findViewById(R.id.app_intro);
		String appIntro = getResources().getString(R.string.app_intro);
		appIntroView.setText(appName+appIntro);
		
		}catch (Exception e) {
			Log.e(e.getMessage(), "about activity", e);
		}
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
	
	private void setAboutRow12() throws Exception {
		aboutRow12 = (TextView) findViewById(R.id.about_row12);
		String app_ver = getResources().getString(R.string.app_ver);
		// With app_ver set to 1.2, the label reads 版本信息 1.2 版.
		String aboutRow12Content = "版本信息 " + app_ver +" 版";
		aboutRow12.setText(aboutRow12Content);
	}

	private void setBaikeHref() throws Exception {
		baikeHref = (TextView) findViewById(R.id.baike_href);
		Spanned baikeHrefContent = android.text.Html.fromHtml("<a href=\"http://www.encyclopedia.example\">www.encyclopedia.example</a>");
		baikeHref.setText(baikeHrefContent);
		// Without LinkMovementMethod the anchor would render as styled text, but taps would not
		// open it.
		baikeHref.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
