/*
 * Shows the question list for the app's own baike (its id and name come from string resources) in
 * a pull-to-refresh list, and lets the user post a new question. reloadUI resets paging to page 1
 * and calls onPageChanging, which starts a LoadWendaListDataTask; its doInBackground fetches one
 * page through getData and advances the shared page index, and onPostExecute merges that page into
 * mWendaQuestionListData and sets the list footer state. The static isRefresh flag is set by the
 * refresh paths and cleared by load-more, and it decides whether a page replaces the list or
 * extends it. Posting builds signed request parameters, sends them in the background and reloads
 * the list on success.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.WendaQuestionListAdapter;
import com.welnetro.androidbaike.model.WendaQuestion;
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

public class WendaQuestionListActivity extends HDBaseListActivity {

	private AdMogoLayout mIVAd = null; //广告
	private int mBaikeId ;
	private String mBaikeName = null;
	/**
	 * Backing list shared with the adapter. It is created on the first reload and nulled in
	 * onDestroy, and the task checks for that null before touching it.
	 */
	private List<WendaQuestion> mWendaQuestionListData;

	protected String mCookieHDUserValue;
	/**
	 * Gates onPageChanging. It is set to false once a page comes back empty, so load-more stops
	 * until the next reloadUI sets it to true again.
	 */
	private boolean canLoad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setListView(R.layout.wenda_question_list, 40001);

		Intent intent = getIntent();
		if (intent == null) {
			CommonTool.showToastTip(getBaseContext(), "参数传递失败!");
			finish();
		} else {
			// parseInt throws NumberFormatException if the resource is not numeric. A value of 0
			// is treated below as a failed parameter, and the activity closes.
			mBaikeId = Integer.parseInt(getString(R.string.app_baike_id));
			mBaikeName = getString(R.string.app_name);

			if (mBaikeId == 0) {
				CommonTool.showToastTip(getBaseContext(), "参数传递失败!");
				finish();
			} else {
				initViews();
				reloadUI(-1);
			}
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

	@Override
	protected void onDestroy() {
		if (mWendaQuestionListData != null) {
			mWendaQuestionListData.clear();
			mWendaQuestionListData = null;
		}
		mCookieHDUserValue = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mRequestCode is the same code that reloadUI and onPageChanging pass to
		// checkNetWorkStatus. A RESULT_OK for it reloads from page 1.
		if (requestCode == mRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				reloadUI(-1);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to UITool, and its boolean becomes the handled flag. Every other key gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return UITool.onBackButtonPressedAtTabIndex(WendaQuestionListActivity.this);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void initViews() {

		//导航栏 -- 开始
		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout.findViewById(R.id.layout_nav_wenda);
		// A view can't be added to a second parent while it is still attached to the inflated one,
		// so it is detached first. The ad view below is moved the same way.
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		Button btn_baikemarket = (Button) viewNavbarIndexLayout.findViewById(R.id.button_baikemarket);
		btn_baikemarket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UITool.dealButtonShujiaClick((Activity) v.getContext());
			}
		});

		Button btn_nav_refresh = (Button) viewNavbarIndexLayout.findViewById(R.id.button_refresh);
		btn_nav_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting isRefresh makes the next page replace the list instead of being
				// appended.
				HDBaseListActivity.isRefresh = true;
				((HDPullToRefreshListView) getListView()).showHeadViewProgress();
				reloadUI(-1);
			}
		});

		//导航栏 -- 结束
		((HDPullToRefreshListView) getListView()).setOnLoadMoreListener(new HDPullToRefreshListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Clearing isRefresh makes onPostExecute append the next page to the current data
				// rather than replace it.
				HDBaseListActivity.isRefresh = false;
				onPageChanging(-1);
			}
		});
		//广告
		mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
		layout.removeView(mIVAd);
		viewNavbarLayout.addView(mIVAd);

		// Used by onPostExecute to detect the last page. A page shorter than this count ends
		// paging.
		pagePerCount = Integer.parseInt(getString(R.string.wenda_question_list_per_count));
	}

	private void setupViews() {
		Button btnAsk = (Button) findViewById(R.id.btn_ask);
		// reloadUI calls this each time, so the ask listener is re-attached even if an earlier
		// submit left it detached.
		btnAsk.setOnClickListener(btnAskOnClickListener);
	}

	View.OnClickListener btnAskOnClickListener = new View.OnClickListener() {
		private String strUserId;

		@Override
		public void onClick(final View v) {
			EditText edittxtQuestion = (EditText) findViewById(R.id.edit_question_content);
			final Button btnAsk = (Button) findViewById(R.id.btn_ask);

			if (TextUtils.isEmpty(edittxtQuestion.getText())) {
				CommonTool.showToastTip(v.getContext(), "请输入要提问的问题！");
			} else {
				// The listener is removed so repeated taps can't post twice. publishQuestion's
				// reply handler attaches it again.
				btnAsk.setOnClickListener(null);

				mCookieHDUserValue = CommonTool.getGlobal("User", "", v.getContext());

				String strInputQuestionContent = edittxtQuestion.getText().toString().trim();
				String sid = CommonTool.getUUID(WendaQuestionListActivity.this);

				// This query string is only built to be hashed for the signature. The request
				// itself sends the same values as the nvps pairs below.
				StringBuffer sbURL = new StringBuffer("");
				sbURL.append("http://www1.wiki-service.example/api.php?");
				sbURL.append("m=ask");
				sbURL.append("&a=question_add");
				sbURL.append("&question=" + strInputQuestionContent);
				sbURL.append("&tags=" + mBaikeName);
				sbURL.append("&baikeid=" + mBaikeId);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// Guests send no userid. Logged-in users get their stored userId inserted before
				// sid, and that changes the exact string that is signed.
				if (!CommonTool.isLogin(WendaQuestionListActivity.this)) {
					sbURL.append("&sid=" + sid);
					sbURL.append("&product_code=3001");
					sbURL.append("&datatype=json");
				} else {
					strUserId = CommonTool.getGlobal("User", "userId", v.getContext());
					sbURL.append("&userid=" + strUserId);
					sbURL.append("&sid=" + sid);
					sbURL.append("&product_code=3001");
					sbURL.append("&datatype=json");
				}

				// The sign is the MD5 of the whole query string above plus a fixed suffix. The
				// question text goes into it unencoded, in this exact parameter order.
				String sign = CommonTool.getMD5Str(sbURL.toString() + "YOUR_SIGN_SALT");
				sbURL.append("&sign=" + sign);

				nvps.add(new BasicNameValuePair("m", "ask"));
				nvps.add(new BasicNameValuePair("a", "question_add"));
				nvps.add(new BasicNameValuePair("question", strInputQuestionContent));
				nvps.add(new BasicNameValuePair("tags", mBaikeName));
				nvps.add(new BasicNameValuePair("baikeid", String.valueOf(mBaikeId)));
				// strUserId was only set in the logged-in branch above, so userid is added under
				// the same condition.
				if (CommonTool.isLogin(WendaQuestionListActivity.this)) {
					nvps.add(new BasicNameValuePair("userid", strUserId));
				}
				nvps.add(new BasicNameValuePair("sid", sid));
				nvps.add(new BasicNameValuePair("product_code", "3001"));
				nvps.add(new BasicNameValuePair("datatype", "json"));
				nvps.add(new BasicNameValuePair("sign", sign));

				// No cookies are passed for this post.
				publishQuestion(nvps, null);
			}
		}
	};

	protected void publishQuestion(final List<NameValuePair> nvps, final List<Cookie> cookieList) {

		final EditText edittxtQuestion = (EditText) findViewById(R.id.edit_question_content);
		// 提问在后台线程提交，结果回到UI线程处理
		CommonTool.postDataInBackground("http://www1.wiki-service.example/api.php", WendaQuestionListActivity.this, nvps, cookieList, new CommonTool.OnReply() {
		@Override
		public void onReply(String strRet) {
		// The two network markers come from postDataInBackground. Any other reply is parsed as
		// JSON.
		if ("NETWORK_ERROR".equals(strRet)) {
			CommonTool.showToastLongTip(WendaQuestionListActivity.this, "提交出现异常，请重试");

		} else if ("NETWORK_NOT_CONNECT".equals(strRet)) {
			CommonTool.showToastLongTip(WendaQuestionListActivity.this, "没有网络连接，请设置网络后重试");
		} else {
			JSONObject jsonobjSaveNoLogin;
			try {
				jsonobjSaveNoLogin = new JSONObject(strRet);

				// If "status" is missing, or is neither 0 nor 1, nothing is shown. Control falls
				// through to hide the keyboard and re-enable the button. A missing "msg" throws
				// and lands in the catch.
				if (jsonobjSaveNoLogin != null && !jsonobjSaveNoLogin.isNull("status")) {
					String strMsg = jsonobjSaveNoLogin.getString("msg");
					final int intFlag = jsonobjSaveNoLogin.getInt("status");
					// Status 0 shows the server message and keeps the typed text so it can be
					// edited. Its early return skips the keyboard hiding below.
					if (intFlag == 0) {
						CommonTool.showToastLongTip(WendaQuestionListActivity.this, strMsg);
						edittxtQuestion.requestFocus();
						// 提问按钮恢复可用，修改问题后可再提交
						findViewById(R.id.btn_ask).setOnClickListener(btnAskOnClickListener);
						return;
					} else if (intFlag == 1) {
						edittxtQuestion.setText("");
						CommonTool.showToastLongTip(WendaQuestionListActivity.this, "发表提问成功");
						reloadUI(-1);
					}
				}
			} catch (JSONException e) {
				Log.e(WendaQuestionListActivity.class.getName(), e.getMessage(), e);
				CommonTool.showToastLongTip(WendaQuestionListActivity.this, "系统忙，请稍候再试！");
			}
		}
		//隐藏输入法键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittxtQuestion.getWindowToken(), 0);

		final Button btnAsk = (Button) findViewById(R.id.btn_ask);
		btnAsk.setOnClickListener(btnAskOnClickListener);
		}
		});
	}

	@Override
	protected void reloadUI(int isReadCache) {
		// Nothing happens when the network check fails, so the list keeps its current contents.
		if (CommonTool.checkNetWorkStatus(getApplicationContext(), mRequestCode)) {
			isRefresh = true;
			((HDPullToRefreshListView) getListView()).showHeadViewProgress();
			// The adapter and its backing list are only created on the first successful reload.
			// Later reloads reuse them, and onPostExecute clears the list.
			if (getListView().getAdapter() == null) {
				mWendaQuestionListData = new ArrayList<WendaQuestion>();
				getListView().setAdapter(new WendaQuestionListAdapter(WendaQuestionListActivity.this, mWendaQuestionListData, null));
			}

			setupViews();
			canLoad = true;
			// Paging restarts at page 1. doInBackground increments this shared index after each
			// non-empty page.
			pageIndexGlobal = 1;
			onPageChanging(-1);
			UITool.setAD(mIVAd, this);
		}
	}

	@Override
	public void onPageChanging(int isReadCache) {
		if (canLoad) {
			if (CommonTool.checkNetWorkStatus(getApplicationContext(), mRequestCode)) {
				LoadWendaListDataTask task = new LoadWendaListDataTask(this);
				// Each call starts a new task for the current pageIndexGlobal. No check here stops
				// two loads from running at once.
				task.execute(pageIndexGlobal);
			}
		}
	}

	@Override
	public ArrayList<WendaQuestion> getData(int pageSize, int pageIndex, int isReadCache) {
		// pageSize and isReadCache are not used. The raw JSON is kept in the shared jsonListData
		// so onPostExecute can check it for a network error.
		jsonListData = DealDataTool.getBaikeWendaQuestionListJsonData(this, pageIndex, mBaikeId);
		ArrayList<WendaQuestion> lstQuestion = DealDataTool.getBaikeWendaQuestionListFromJsonData(jsonListData);
		return lstQuestion;
	}

	private static class LoadWendaListDataTask extends WeakAsyncTask<Integer, Integer, ArrayList<WendaQuestion>, WendaQuestionListActivity> {

		/**
		 * Built from the target's list view after each load, and read through get() in every
		 * branch below.
		 */
		protected WeakReference<HDPullToRefreshListView> mListView;

		protected int pageIndex;
		protected int pageSize;

		public LoadWendaListDataTask(WendaQuestionListActivity target) {
			super(target);
		}

		@Override
		protected void onPostExecute(WendaQuestionListActivity target, ArrayList<WendaQuestion> questionList) {
			mListView = new WeakReference<HDPullToRefreshListView>((HDPullToRefreshListView) target.getListView());
			if (HDBaseListActivity.isRefresh) {
				mListView.get().onRefreshComplete();
			}
			// The footer state starts at 5 on every result, and the branches below switch it to 6
			// where loading more should end.
			mListView.get().stateFooter = 5;
			String info_tip = CommonTool.dealNetworkError(HDBaseListActivity.jsonListData);
			// A network error takes priority over the parsed list. The footer only switches when
			// nothing has been loaded yet.
			if (info_tip != null) {
				CommonTool.showToastTip(target, info_tip);
				if (target.mWendaQuestionListData == null || target.mWendaQuestionListData.isEmpty()) {
					mListView.get().stateFooter = 6;
				}
			} else if (questionList != null && !questionList.isEmpty()) {
				// The list view hands back the header wrapper, so the question adapter has to be
				// unwrapped before it can be notified.
				HeaderViewListAdapter listHeaderViewAdapter = (HeaderViewListAdapter) mListView.get().getAdapter();
				WendaQuestionListAdapter wqla = (WendaQuestionListAdapter) listHeaderViewAdapter.getWrappedAdapter();

				if (target.mWendaQuestionListData == null) { // 页面已销毁
					return;
				}
				// On refresh the list is rebuilt. The first row is a placeholder WendaQuestion
				// that only carries the total count from DealDataTool.answer_total, and the page's
				// questions follow it.
				if (HDBaseListActivity.isRefresh) {
					target.mWendaQuestionListData.clear();
					WendaQuestion wendaQuestion = new WendaQuestion();
					//WendaQuestionListAdapter（头部-问答总数）
					wendaQuestion.totalQuestionCount = DealDataTool.answer_total;
					target.mWendaQuestionListData.add(wendaQuestion);
				}
				target.mWendaQuestionListData.addAll(questionList);
				wqla.notifyDataSetChanged();
				if (pageIndex == 1) {
					mListView.get().setSelection(0);
				}

				//判断是否到最后一页
				if (questionList.size() < HDBaseListActivity.pagePerCount) {
					mListView.get().stateFooter = 6;
				}
			} else if (questionList != null && questionList.isEmpty()) {
				//没有查到数据
				if (target.mWendaQuestionListData != null && target.mWendaQuestionListData.isEmpty()) {
					CommonTool.showToastTip(target, "没有找到问答列表!");
					mListView.get().stateFooter = 6;
				} else if (target.mWendaQuestionListData != null && !target.mWendaQuestionListData.isEmpty()) {
					CommonTool.showToastTip(target, "没有更多问答列表!");
					mListView.get().stateFooter = 6;
				}
			} else {
				//获取数据异常
				if (target.mWendaQuestionListData != null && !target.mWendaQuestionListData.isEmpty()) {
					CommonTool.showToastTip(target, "获取更多问答列表出错，请点击列表底部的更多按钮重试!");
				} else {
					CommonTool.showToastTip(target, "获取问答列表出错，请点击屏幕右上角的刷新按钮重试!");
					mListView.get().stateFooter = 6;
				}
			}
			// Always reached, so the list view's load-more state is ended after every result.
			mListView.get().onLoadMoreComplete();
		}

		@Override
		protected ArrayList<WendaQuestion> doInBackground(WendaQuestionListActivity target, Integer... params) {
			// Stored so onPostExecute can scroll to the top when the page it gets is page 1.
			this.pageIndex = params[0];
			ArrayList<WendaQuestion> questionList = target.getData(-1, pageIndex, -1);
			// Runs off the UI thread. A null result leaves canLoad and the page index unchanged,
			// so the same page is fetched again on retry.
			if (questionList != null && !questionList.isEmpty()) {
				target.canLoad = true;
				HDBaseListActivity.pageIndexGlobal++;
			} else if (questionList != null && questionList.isEmpty()) {
				target.canLoad = false;
			}
			return questionList;
		}
	}
}
