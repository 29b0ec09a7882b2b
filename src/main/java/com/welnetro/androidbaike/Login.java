/*
 * Login screen: it checks that email and password are filled in, then posts them to the passport
 * login URL with the app's encyclopedia id, a UUID and the mobile type. An OnReply callback
 * handles the JSON reply. On success the returned cookie and user fields are saved with
 * CommonTool.setGlobal under the User group, and the activity finishes with RESULT_OK and a
 * login_ok extra for the caller. Failures are reported as toasts, and the register link opens
 * Register and closes this screen.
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

public class Login extends AbstractArticleMenu {

	static final String TAG = "LoginActivity";
	/**
	 * Set from the hduser value of a successful reply, the same value stored under User/hduser.
	 */
	String mHDUserCookie=null;//cookie
	
	String mUserId=null;
	String mUserIdEn=null;//加密过的userId
	String mUserNick=null;
	
	Activity mActivitySource=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		final EditText edittextEmail = (EditText) findViewById(R.id.login_email_edittext);
		final EditText edittextPass = (EditText) findViewById(R.id.login_pass_edittext);
		Button buttonLogin = (Button) findViewById(R.id.login_button);

		TextView tvRegTip = (TextView) findViewById(R.id.reg_tip_textview);
		
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检测输入数据的合法性
				if (TextUtils.isEmpty(edittextEmail.getText())
						|| TextUtils.isEmpty(edittextPass.getText())) {
					CommonTool.showToastLongTip(Login.this, "请输入邮箱或密码");
				} else {

					String strInputEmail = edittextEmail.getText().toString()
							.trim();
					String strInputPass = edittextPass.getText().toString()
							.trim();

					// 取SourceId
					String strSourceId = getString(R.string.app_baike_id); // app所属百科

					// 取ID(UUID)
					String strId = CommonTool.getUUID(Login.this);

					// 取MobileType
					String strMobileType ="android";

					// 设置登录接口需要用到参数
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("email", strInputEmail));
					// Only the output of CommonTool.getMD5Str on the trimmed password is sent,
					// never the typed text itself.
					nvps.add(new BasicNameValuePair("password", CommonTool.getMD5Str(strInputPass)));
					nvps.add(new BasicNameValuePair("sourceId", strSourceId));
					nvps.add(new BasicNameValuePair("id", strId));
					nvps.add(new BasicNameValuePair("mobileType",strMobileType));

					// 设置登录URL地址
					String url = "https://passport.portal.example/mobile/login.do";

					// 登录请求在后台线程提交，结果回到UI线程处理
					CommonTool.postDataInBackground(url, Login.this,nvps, null, new CommonTool.OnReply() {
					@Override
					public void onReply(String strLoginRet) {
					// A null from judgeNetworkError is taken as a usable reply. Otherwise the
					// reply is a network marker, and NETWORK_NOT_CONNECT picks the no-connection
					// message over the generic one.
					if (CommonTool.judgeNetworkError(strLoginRet)==null){
					    try {
							JSONObject jsonobjLogin = new JSONObject(strLoginRet);
							if(jsonobjLogin!=null&&!jsonobjLogin.isNull("status")&&!jsonobjLogin.isNull("msg")){
								String strMsg=jsonobjLogin.getString("msg");
								// Status 0 shows the server's msg; any other status needs a value
								// object carrying hduser before anything is stored.
								if(jsonobjLogin.getInt("status")==0){
									//显示消息
									CommonTool.showToastLongTip(Login.this, strMsg);
								}else if(!jsonobjLogin.isNull("value")){
									JSONObject jsonobjValue = jsonobjLogin.getJSONObject("value");
									//存储相关数据到本地
									if(jsonobjValue!=null){
										// hduser is required. The other three keys are read with
										// getString, so if one is missing, the JSONException below
										// shows the busy message after hduser and any earlier keys
										// were already stored.
										if(!jsonobjValue.isNull("hduser")){
											mHDUserCookie = jsonobjValue.getString("hduser");
											CommonTool.setGlobal("User", "hduser", mHDUserCookie, Login.this);
											CommonTool.setGlobal("User", "userId", jsonobjValue.getString("userId"), Login.this);
											CommonTool.setGlobal("User", "userIden", jsonobjValue.getString("userIden"), Login.this);
											CommonTool.setGlobal("User", "userNick",jsonobjValue.getString("userNick"), Login.this);
	
											CommonTool.showToastLongTip(Login.this, "登录成功！");
											//返回包含数据的intent给调用者
			    							Intent intent =new Intent();
				    						// RESULT_OK with login_ok true is the only result this
				    						// screen sets; leaving it any other way keeps the
				    						// default cancelled result.
				    						intent.putExtra("login_ok", true);
											Login.this.setResult(Activity.RESULT_OK, intent);
											// 关闭当前对话框
											Login.this.finish();
										}else{
											CommonTool.showToastLongTip(Login.this, "系统忙，请稍候再试！");
				    						Log.e(TAG, "jsonobjValue From Login Inteface: hduser Cookie is null!");
										}
			    					}else{
			    						CommonTool.showToastLongTip(Login.this, "系统忙，请稍候再试！");
			    						Log.e(TAG, "jsonobjValue From Login Inteface: jsonobjValue is null!");
			    					} 
								}
							}
						}catch (JSONException e){
							Log.e(TAG,e.getMessage(), e);
	    					CommonTool.showToastLongTip(Login.this, "系统忙，请稍候再试！");
				    	}
			        }else{
			        	if(TextUtils.equals("NETWORK_NOT_CONNECT", strLoginRet))
	    					CommonTool.showToastLongTip(Login.this, "无网络连接，请稍候再登录！");
	    				else
	    					CommonTool.showToastLongTip(Login.this, "网络连接错误，请稍候再登录！");
	    			}
					}
					});
				}
			}
		});

		
		
		
		tvRegTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 启动注册对话框
				Intent intent =new Intent();
				// Finishing right after starting Register means pressing back in Register does not
				// return here.
				intent.setClass(v.getContext(),Register.class);
				startActivity(intent);
				
				// 关闭当前对话框
				Login.this.finish();
			}
		});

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
    

}
