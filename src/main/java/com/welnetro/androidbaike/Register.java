/*
 * Runs the sign-up screen. It checks that email, nickname and password are all filled in, builds
 * an MD5 signature over a fixed string of those values, and posts them off the UI thread. The JSON
 * reply is handled on the UI thread: on success the returned user fields are saved in the global
 * "User" store and the caller gets RESULT_OK with a true "register_ok" extra. Failures and network
 * errors only show a toast, and the login link swaps this screen for Login.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.support.AbstractArticleMenu;
import com.welnetro.androidbaike.tool.CommonTool;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页
 * 
 */
public class Register extends AbstractArticleMenu {

	final static String TAG = "RegisterActivity"; 
	/**
	 * Set only on a successful reply from the "hduser" value, which is also written to the global
	 * "User" store.
	 */
	String mHDUserCookie = null;
	Activity mActivitySource = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register);
		getIntent();
		final EditText edittextEmail = (EditText) findViewById(R.id.reg_email_edittext);
		final EditText edittextNick = (EditText) findViewById(R.id.reg_nick_edittext);
		final EditText edittextPass = (EditText) findViewById(R.id.reg_pass_edittext);
		Button buttonRegister = (Button) findViewById(R.id.reg_button);
		TextView tvLogin = (TextView) findViewById(R.id.login_tip_textview);
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is built only when all three fields hold text; otherwise a single
				// prompt toast asks for them.
				if(!TextUtils.isEmpty(edittextEmail.getText()) && !TextUtils.isEmpty(edittextNick.getText())
						&& !TextUtils.isEmpty(edittextPass.getText())){
					final String strInputEmail = edittextEmail.getText().toString().trim();
					final String strInputNick = edittextNick.getText().toString().trim();
					final String strInputPass = edittextPass.getText().toString().trim();
					
					//调用注册接口
					final String strSourceId = getString(R.string.app_baike_id);
					final String strId = CommonTool.getUUID(Register.this);
					final String strMobileType = "android";
					
					// The signed string joins the fields in a fixed order (email, password, nick,
					// id, mobileType, sourceId, then the key). The server must rebuild the same
					// string, so reordering fields or changing the URL text here changes the sign
					// even though the POST target is given separately.
					StringBuffer sbURLCheck = new StringBuffer("");
					sbURLCheck .append("http://passport.wiki-portal.example/mobile/registerAndLogin.do");
					sbURLCheck.append("?");
					sbURLCheck.append("email="+strInputEmail+"&");
					sbURLCheck.append("password="+strInputPass+"&");
					sbURLCheck.append("nick="+strInputNick+"&");
					sbURLCheck.append("id="+strId+"&");
					sbURLCheck.append("mobileType="+strMobileType+"&");
					sbURLCheck.append("sourceId="+strSourceId+"&");
					sbURLCheck.append("privateKey=YOUR_PRIVATE_KEY");
					final String strMd5Check = CommonTool.getMD5Str(sbURLCheck.toString());
					
					// The POST sends the signed values plus "ip" and "sign". The ip is not part of
					// the signed string, and a null ip is sent as an empty string.
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					nvps.add(new BasicNameValuePair("email", strInputEmail));
					nvps.add(new BasicNameValuePair("password", strInputPass));
					nvps.add(new BasicNameValuePair("nick", strInputNick));
					nvps.add(new BasicNameValuePair("sourceId", strSourceId));
					nvps.add(new BasicNameValuePair("id", strId));
					nvps.add(new BasicNameValuePair("mobileType", strMobileType));
					nvps.add(new BasicNameValuePair("ip", (CommonTool.getIp()==null? "": CommonTool.getIp())));
					nvps.add(new BasicNameValuePair("sign", strMd5Check));
					// 注册请求带明文密码，经HTTPS在后台线程提交，结果回到UI线程处理
					CommonTool.postDataInBackground("https://passport.wiki-portal.example/mobile/registerAndLogin.do", Register.this, nvps, null, new CommonTool.OnReply() {
					@Override
					public void onReply(String strRet) {
					// A null result means the reply is not one of the network-error markers and
					// can be parsed; otherwise the else branch picks the error toast.
					if(CommonTool.judgeNetworkError(strRet) == null){
						JSONObject jsonobjRegister = null;
						try{
							jsonobjRegister = new JSONObject(strRet);
							// If "status" or "msg" is missing, nothing is shown and the screen
							// stays open.
							if(jsonobjRegister != null && !jsonobjRegister.isNull("status") && !jsonobjRegister.isNull("msg"))
							{
								final String strMsg = jsonobjRegister.getString("msg");
								// Only status 0 counts as failure and shows the server's msg; any
								// other value takes the success path.
								if(jsonobjRegister.getInt("status")==0){
									CommonTool.showToastLongTip(Register.this, strMsg);
								}else{ // 注册成功
									// A success reply without "value" falls through silently.
									if(!jsonobjRegister.isNull("value")){
										JSONObject jsonobjValue = jsonobjRegister.getJSONObject("value");
										if(jsonobjValue != null){
											if(!jsonobjValue.isNull("hduser")){
												mHDUserCookie = jsonobjValue.getString("hduser");
												// Each getString below throws JSONException if its
												// key is absent. That lands in the catch, so
												// "hduser" may already be stored when a later field
												// fails.
												CommonTool.setGlobal("User", "hduser", mHDUserCookie ,Register.this);
												CommonTool.setGlobal("User", "userId", jsonobjValue.getString("userId") ,Register.this);
												CommonTool.setGlobal("User", "userIden", jsonobjValue.getString("userIden") ,Register.this);
												CommonTool.setGlobal("User", "userNick", jsonobjValue.getString("userNick") ,Register.this);
												CommonTool.showToastLongTip(Register.this, "注册成功！");
												// The caller reads "register_ok" from the result;
												// finish() closes the form so the user returns
												// there.
												Intent intent = new Intent();
												intent.putExtra("register_ok", true);
												setResult(RESULT_OK, intent);
												finish();
											}else{
												CommonTool.showToastLongTip(Register.this, "系统忙，请稍候再试！");
												Log.e(TAG, "jsonobjValue From Register Inteface: hduser Cookie is null!");
											}
										}else{
											CommonTool.showToastLongTip(Register.this, "系统忙，请稍候再试！");
											Log.e(TAG, "jsonobjValue From Register Inteface: jsonobjValue is null!");
										}
									}
								}
							}
						}catch(JSONException e){
							// Malformed JSON and missing keys both end here with the generic busy
							// toast.
							Log.e(TAG, e.getMessage(), e);
							CommonTool.showToastLongTip(Register.this, "系统忙，请稍候再试！");
						}
					}else{//Network Error TIPs
						// This one marker gets a no-connection message; every other error text
						// gets the generic connection-error toast.
						if(TextUtils.equals("NETWORK_NOT_CONNECT", strRet)){
							CommonTool.showToastLongTip(Register.this, "无网络连接，请稍候再登录！");
						}else{
							CommonTool.showToastLongTip(Register.this, "网络连接错误，请稍候再登录！");
						}
					}
					}
					});
				}else{
					CommonTool.showToastLongTip(Register.this, "请输入邮箱、昵称或密码");
				}
			}
		});
		
		// Finishing after starting Login keeps the back button from returning to the sign-up form.
		tvLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(v.getContext(), Login.class);
				Register.this.startActivity(intent);
				finish();
			}
			
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can time the session on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

/* Local Variables: */
/* mode: java */
/* c-basic-offset: 8 */
/* End: */
