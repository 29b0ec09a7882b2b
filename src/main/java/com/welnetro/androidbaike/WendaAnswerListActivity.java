/*
 * Shows one question followed by its paged answers, and lets the user vote for an answer or post a
 * reply or comment from an input box under the list. reloadUI clears the list, builds a fresh
 * adapter and footer, cancels any running load and starts page 1 through onPageChanging, which
 * runs a LoadBindData task only while mCanLoad allows it. The task fetches a page with getData in
 * the background. Back on the UI thread, page 1's raw JSON is parsed by dealAnswerTotal into the
 * question that becomes list item 0, answers are appended behind it, and setProggressBarVisible
 * switches the footer between More button, spinner and removed. Posting and voting sign a query
 * string with an MD5 hash, send the pairs with CommonTool.postDataInBackground, and handle the
 * JSON status in a callback.
 */
package com.welnetro.androidbaike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.admogo.AdMogoLayout;
import com.vallavex.hysc.R;
import com.welnetro.androidbaike.adapter.WendaAnswerListAdapter;
import com.welnetro.androidbaike.model.ListItemModel;
import com.welnetro.androidbaike.model.WendaAnswer;
import com.welnetro.androidbaike.model.WendaQuestion;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.DealDataTool;
import com.welnetro.androidbaike.tool.UITool;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回答列表界面
 */
public class WendaAnswerListActivity extends Activity {
	private ListView mListView;
	// 请求码
	final int mRequestCode=40002;
	// 适配器对象
	private WendaAnswerListAdapter mAdapter;
	/**
	 * Guards against overlapping loads: onPageChanging clears it before starting a task, and it is
	 * set true again by doInBackground after a non-empty page, by onPostExecute on a network
	 * error, and by reloadUI.
	 */
	private boolean mCanLoad; //是否可以加载数据
	protected String mCookieHDUserValue;
	/**
	 * Next page number to request; reloadUI resets it to 1, and it advances to pageIndex + 1 only
	 * after a page returns at least one answer and the task was not cancelled.
	 */
	private int mPageIndexGlobal;
	/**
	 * reloadUI cancels this task, so a load still running when the list is reset never reaches
	 * onPostExecute and cannot append stale rows.
	 */
	private LoadBindData mLoadBindData; // 最近开始的加载任务
	private View mLoadMoreButton;
	private View mProgressBar;
	private View mProgressBarTip;
	/**
	 * setProggressBarVisible(-1) detaches it and sets it to null; setFooterView inflates a new one
	 * only when the list has no footer, so the next reload recreates it.
	 */
	View mListViewFooterView; // 如果内容不满，remove该footerview
	/**
	 * Rows backing the adapter: index 0 is the question (item_type 0), followed by answers
	 * (item_type 1). reloadUI replaces it with a new list handed to a new adapter, so adding to it
	 * and calling notifyDataSetChanged updates the view.
	 */
	List<ListItemModel> mWendaAnswerListItemData;
	/**
	 * Raw response of the most recent getData call; it is written on the worker thread and read in
	 * onPostExecute for network-error detection and, on page 1, by dealAnswerTotal.
	 */
	private String mWendaAnswerListJsonData;
	AdMogoLayout mIVAd = null; // 广告视图
	/**
	 * Sent as questionid when replying and as answerid when commenting; onCreate sets it to the
	 * question ID.
	 */
	public int mItemId = 0; // 当前回答的ID
	public int mQuestionId = 0; // 当前问题的ID
	/**
	 * Both totals are filled only by dealAnswerTotal from page 1's JSON, and are zeroed when that
	 * JSON is empty, has a status other than 1, or fails to parse.
	 */
	private int mReplyTotal = 0; // 回复的总数
	private int mAcceptTotal = 0; // 采用的总数
	// 需要显示的问答
	private WendaQuestion mWendaQuestion = null;
	/**
	 * Read by gotoEditText, publishContent and the answer button listener to choose the label, the
	 * API action and whether a successful post reloads the list.
	 */
	public int mEditType = 0; // ==0代表回复/1代表评论
	/**
	 * Loads one page: doInBackground shows the spinner through publishProgress(1) and calls
	 * getData, and onPostExecute merges the rows into the list and decides the footer state.
	 * Because getData always returns a list, an empty list means no answers were found for that
	 * page.
	 */
	public class LoadBindData extends AsyncTask<Void, Integer, String> {
		private List<ListItemModel> limList;
		// 页数
		private int pageIndex;
		public LoadBindData(int pageIndex) {
			this.pageIndex = pageIndex;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			// Restores the More button first; the branches below may then remove the whole footer
			// when no further page is expected.
			setProggressBarVisible(0);
			// CommonTool.dealNetworkError turns the raw response into a message when the request
			// failed; in that case no rows are added, the More button stays visible from the line
			// above, and the page-1 question is not built.
			String info_tip = CommonTool.dealNetworkError(mWendaAnswerListJsonData);
			if (info_tip != null) {
				CommonTool.showToastTip(getApplicationContext(), info_tip);
				mCanLoad = true; // 可点更多重试
				return;
			}
			// Page 1 needs the question header: dealAnswerTotal reads the same JSON this task just
			// fetched, and the question is added before the answers so it stays at index 0.
			if (pageIndex == 1) {
				UITool.setAD(mIVAd, WendaAnswerListActivity.this);
				// 构造问题实体和相关标签信息
				dealAnswerTotal();
				// Returning here skips this page's answers as well, so the list stays empty.
				if (mWendaQuestion == null) {
					// 显示问题不成功
					CommonTool.showToastTip(getApplicationContext(), "获取问题出错，请按右上角刷新重试");
					return;
				}
				// 问题作为列表的第一项
				ListItemModel limQuestion=new ListItemModel();
				limQuestion.item_obj=mWendaQuestion;
				limQuestion.item_type=0;
				mWendaAnswerListItemData.add(limQuestion);
			}
			if (limList != null && !limList.isEmpty()) {
				// 每页固定数量
				int page_per_count = Integer.parseInt(getString(R.string.wenda_answer_list_per_count));
				mWendaAnswerListItemData.addAll(limList);
				mAdapter.notifyDataSetChanged();
				// 第一页处理
				if (pageIndex == 1) {
					mListView.setSelection(0);
					// On page 1 the list also holds the question, hence the + 1: with 10 per page,
					// 1 question and 7 answers give 8 < 11, so the footer is removed; a full 10
					// answers give 11 and More stays.
					if (mWendaAnswerListItemData.size() < page_per_count + 1) {
						setProggressBarVisible(-1);
					}
				} else {
					// Later pages hold only answers, so a short page such as 4 of 10 is taken as
					// the last one.
					if (limList.size() < page_per_count) {
						setProggressBarVisible(-1);
					}
				}
			} else if (mWendaAnswerListItemData != null
					&& mWendaAnswerListItemData.size() == 1) {
				// Reached when page 1 returned no answers, so only the question row is in the
				// list.
				CommonTool.showToastTip(WendaAnswerListActivity.this, "没有找到回复列表!");
				setProggressBarVisible(-1);
			} else if (limList != null && limList.isEmpty()) {
				// An empty later page ends paging; mCanLoad stays false because doInBackground
				// reopens it only after a non-empty page.
				CommonTool.showToastTip(WendaAnswerListActivity.this, "没有更多回复列表!");
				setProggressBarVisible(-1);
			} else if (limList == null) {
				CommonTool.showToastTip(WendaAnswerListActivity.this,
						"获取更多回复列表出错，请按右上角刷新按钮重试!");
				setProggressBarVisible(-1);
			}
		}
		@Override
		protected String doInBackground(Void... arg0) {
			// Triggers onProgressUpdate on the UI thread, which shows the footer spinner and hides
			// the More button while the request runs.
			publishProgress(1);
			// getData also stores the raw JSON in mWendaAnswerListJsonData for onPostExecute.
			limList = getData(pageIndex);
			// 已被刷新取消的任务不再改动分页状态
			if (limList != null && limList.size() > 0 && !isCancelled()) {
				// These fields are written on the worker thread, before onPostExecute runs on the
				// UI thread.
				mCanLoad = true;
				// 不过问服务器有没有下一页
				mPageIndexGlobal = pageIndex + 1;
				return "OK";
			}
			return null;
		}
		protected void onProgressUpdate(Integer... values) {
			// Maps the published value onto setProggressBarVisible's states; only 1 is ever
			// published.
			setProggressBarVisible(values[0]);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires requestWindowFeature before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		this.setContentView(R.layout.wenda_answer_list);
		Intent intent = this.getIntent();
		if (intent == null) {
			CommonTool.showToastTip(this.getBaseContext(), "问答参数传递失败!");
			finish();
		} else {
			// A missing or zero question_id finishes the activity before any view is set up.
			mQuestionId = intent.getIntExtra("question_id", 0);
			if (mQuestionId == 0) {
				CommonTool.showToastTip(this.getBaseContext(), "问答参数传递失败!");
				finish();
			} else {
				// mItemId starts as the question ID, so a reply posted from the input box targets
				// this question.
				mItemId = mQuestionId;
				// 初始化视图
				initViews();
				reloadUI();
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 友盟分析
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟分析
	}
	@Override
	protected void onDestroy() {
		if (mIVAd != null) {
			mIVAd = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mRequestCode is used for the login screen started by dingAction and passed to
		// CommonTool.checkNetWorkStatus; an OK result reloads the list from page 1.
		if (requestCode == mRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				reloadUI();
			}
		}
	}
	/**
	 * 放入编辑框内
	 */
	public void gotoEditText() {
		// Opens the input box for the mode in mEditType: the box takes focus, the soft keyboard is
		// toggled and then requested for the box, and the button text and hint switch between
		// reply and comment.
		Button btnAnswer = ((Button) WendaAnswerListActivity.this
				.findViewById(R.id.btn_answer));
		EditText edittxtAnswer = ((EditText) WendaAnswerListActivity.this
				.findViewById(R.id.edit_answer_content));
		edittxtAnswer.requestFocus();
		// 得到InputMethodManager的实例
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 显示或者隐藏输入法
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		imm.showSoftInput(edittxtAnswer, InputMethodManager.SHOW_IMPLICIT);
		switch (mEditType) {
		case 0:
			btnAnswer.setText("回复");
			edittxtAnswer.setHint("请输入回复...");
			break;
		case 1:
			btnAnswer.setText("评论");
			edittxtAnswer.setHint("请输入评论...");
			break;
		default:
			break;
		}
		edittxtAnswer.requestFocus();
	}
	/**
	 * 顶
	 * 
	 * @param answerId
	 * @param onDingSuccess 顶成功后在UI线程执行
	 */
	public void dingAction(final int answerId, final Runnable onDingSuccess) {
		// 读取hd_user_cookie以判断是否已经登录
		mCookieHDUserValue = CommonTool.getGlobal("User", "hduser",
				getApplicationContext());
		// Login is judged by the stored hduser value; when it is absent the login screen opens
		// with mRequestCode, so a successful login reloads the list through onActivityResult.
		if (mCookieHDUserValue == null) {
			CommonTool.showToastTip(this.getApplicationContext(),
					"登录后才能进行顶操作哦，请先登录:)");
			// 没有登录，并跳转到登录页面
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			startActivityForResult(intent, mRequestCode);
		} else {
			String strUserId = CommonTool.getGlobal("User", "userId",
					getApplicationContext()); // 得到用户ID
			// The signature is the MD5 of this full query string plus a salt; the posted pairs
			// below repeat the same values in the same order and add the signature as sign.
			StringBuffer sbURL = new StringBuffer("");
			sbURL.append("http://wiki-api.example/api.php?");
			sbURL.append("m=ask");
			sbURL.append("&a=vote_answer");
			sbURL.append("&answerid=" + answerId);
			sbURL.append("&userid=" + strUserId);
			sbURL.append("&datatype=json");
			String sign = CommonTool.getMD5Str(sbURL.toString()
					+ "<SIGN_SALT>");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("m", "ask"));
			nvps.add(new BasicNameValuePair("a", "vote_answer"));
			nvps.add(new BasicNameValuePair("answerid", String
					.valueOf(answerId)));
			nvps.add(new BasicNameValuePair("userid", strUserId));
			nvps.add(new BasicNameValuePair("datatype", "json"));
			nvps.add(new BasicNameValuePair("sign", sign));
			// 在后台线程提交，结果回到UI线程处理
			CommonTool.postDataInBackground("http://wiki-api.example/api.php",
					WendaAnswerListActivity.this, nvps, null, new CommonTool.OnReply() {
			@Override
			public void onReply(String strRet) {
			// postDataInBackground reports failures as these two sentinel strings instead of JSON.
			if ("NETWORK_ERROR".equals(strRet)) {
				CommonTool.showToastLongTip(getApplicationContext(),
						"提交出现异常，请重试");
			} else if ("NETWORK_NOT_CONNECT".equals(strRet)) {
				CommonTool.showToastLongTip(getApplicationContext(),
						"没有网络连接，请设置网络后重试");
			} else {
				try {
					JSONObject jsonobjSaveNoLogin = new JSONObject(strRet);
					if (jsonobjSaveNoLogin != null
							&& !jsonobjSaveNoLogin.isNull("status")) {
						String strMsg = jsonobjSaveNoLogin.getString("msg");
						int intFlag = jsonobjSaveNoLogin.getInt("status");
						// status 0 shows the server's msg, status 1 shows success and runs the
						// caller's callback, and other values show nothing; a missing msg throws
						// JSONException and shows the busy message.
						if (intFlag == 0) {
							CommonTool
									.showToastLongTip(
											getApplicationContext(),
											strMsg);
						} else if (intFlag == 1) {
							CommonTool.showToastLongTip(
									getApplicationContext(), "顶成功");
							onDingSuccess.run();
						}
					}
				} catch (JSONException e) {
					Log.e(WendaQuestionListActivity.class.getName(), e.getMessage(), e);
					CommonTool.showToastLongTip(getApplicationContext(),
							"系统忙，请稍候再试！");
				}
			}
			}
			});
		}
	}
	/**
	 * 初始化顶部菜单
	 */
	private void initViews() {
		// Moves the question-page section and the ad view out of a freshly inflated nav_bar layout
		// into this screen's nav container; each is removed from the inflated parent first because
		// a view can have only one parent.
		mListView = (ListView) findViewById(R.id.listview_answer_list);
		// 即可以实现重用导航栏中的按钮
		LinearLayout viewNavbarLayout = (LinearLayout) findViewById(R.id.layout_nav);
		viewNavbarLayout.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.nav_bar, null);
		View viewNavbarIndexLayout = layout
				.findViewById(R.id.layout_nav_wenda_zhengwen);
		layout.removeView(viewNavbarIndexLayout);
		viewNavbarLayout.addView(viewNavbarIndexLayout);
		Button btn_back = (Button) viewNavbarIndexLayout
				.findViewById(R.id.button_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WendaAnswerListActivity.this.finish();
			}
		});
		// 页面刷新回调按钮事件
		Button btn_nav_refresh = ((Button) viewNavbarIndexLayout
				.findViewById(R.id.button_refresh));
		btn_nav_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadUI(); // 重新加载数据
			}
		});
		// 广告
		mIVAd = (AdMogoLayout) layout.findViewById(R.id.admogo_layout);
		layout.removeView(mIVAd);
		viewNavbarLayout.addView(mIVAd);
	}
	/**
	 * 设置ListView的Footer
	 */
	private void setFooterView() {
		// 添加底部View，必须再setAdapter前
		if (this.mListView.getFooterViewsCount() == 0) {
			// 如果要单独每个控件添加一个单击或长按事件，或在隐藏切换时，单定某个footerview的某个控件。相反如果是整个footerview做事件的话，就不用定义id
			mListViewFooterView = ((LayoutInflater) this
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.common_listview_footer, null, false);
			// The footer's three views are kept in fields so setProggressBarVisible can switch
			// between More button and spinner; More calls onPageChanging, which does nothing while
			// a load is running.
			mLoadMoreButton = mListViewFooterView.findViewById(R.id.btn_more);
			mProgressBar = mListViewFooterView
					.findViewById(R.id.progress_bar_loading);
			mProgressBarTip = mListViewFooterView
					.findViewById(R.id.txt_loading_tip);
			mLoadMoreButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onPageChanging();
				}
			});
			this.mListView.addFooterView(mListViewFooterView);
		}
	}
	/**
	 * 设置列表底部视图、回复按钮和输入框
	 */
	private void setupViews() {
		// Runs on every reloadUI before setAdapter, keeping the footer added ahead of the adapter
		// as the comment in setFooterView requires; it also re-attaches the answer button
		// listener.
		setFooterView();
		// 回复按钮
		Button btnAnswer = ((Button) WendaAnswerListActivity.this
				.findViewById(R.id.btn_answer));
		btnAnswer.setOnClickListener(btnAnswerOnClickListener);
		final EditText edittxtAnswer = ((EditText) WendaAnswerListActivity.this
				.findViewById(R.id.edit_answer_content));
		edittxtAnswer.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					// 隐藏输入法
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edittxtAnswer.getWindowToken(),
							0);
				}
			}
		});
	}
	protected void publishContent(List<NameValuePair> nvps,
			List<Cookie> cookieList) {
		// The label is captured in a final variable so the reply callback, which runs later on the
		// UI thread, can build its success message.
		String type = null;
		switch (mEditType) {
		case 0:
			type = "回复";
			break;
		case 1:
			type = "评论";
			break;
		default:
			break;
		}
		final String typeText = type;
		final EditText edittxtAnswer = ((EditText) WendaAnswerListActivity.this
				.findViewById(R.id.edit_answer_content));
		// 在后台线程提交，结果回到UI线程处理
		CommonTool.postDataInBackground("http://wiki-api.example/api.php",
				WendaAnswerListActivity.this, nvps, cookieList, new CommonTool.OnReply() {
		@Override
		public void onReply(String strRet) {
		if ("NETWORK_ERROR".equals(strRet)) {
			CommonTool.showToastLongTip(WendaAnswerListActivity.this,
					"提交出现异常，请重试");
		} else if ("NETWORK_NOT_CONNECT".equals(strRet)) {
			CommonTool.showToastLongTip(WendaAnswerListActivity.this,
					"没有网络连接，请设置网络后重试");
		} else {
			try {
				JSONObject jsonobjSaveNoLogin = new JSONObject(strRet);
				if (jsonobjSaveNoLogin != null
						&& !jsonobjSaveNoLogin.isNull("status")) {
					String strMsg = jsonobjSaveNoLogin.getString("msg");
					int intFlag = jsonobjSaveNoLogin.getInt("status");
					// status 0 keeps the text and refocuses the box so the user can edit and
					// resend; status 1 clears it.
					if (intFlag == 0) {
						CommonTool.showToastLongTip(
								WendaAnswerListActivity.this, strMsg);
						edittxtAnswer.requestFocus();
					} else if (intFlag == 1) {
						// 编辑为空
						edittxtAnswer.setText("");
						CommonTool.showToastLongTip(
								WendaAnswerListActivity.this, "发表" + typeText
										+ "成功");
						if (mEditType == 0) { // 回复是显示新数据，评价不显示
							reloadUI(); // 重新加载数据
						}
					}
				}
			} catch (JSONException e) {
				Log.e(WendaQuestionListActivity.class.getName(), e.getMessage(), e);
				CommonTool.showToastLongTip(WendaAnswerListActivity.this,
						"系统忙，请稍候再试！");
			}
		}
		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// These last steps run after every reply, including network errors and bad JSON, so the
		// keyboard is hidden and the answer button, detached by its click handler, is always
		// re-armed.
		imm.hideSoftInputFromWindow(edittxtAnswer.getWindowToken(), 0);
		Button btnAnswer = ((Button) WendaAnswerListActivity.this
				.findViewById(R.id.btn_answer));
		btnAnswer.setOnClickListener(btnAnswerOnClickListener);
		}
		});
	}
	/**
	 * 刷新页面
	 */
	protected void reloadUI() {
		// Does nothing when the network check fails, leaving the current list in place.
		if (CommonTool.checkNetWorkStatusWithoutNetSetting(this)) {
			if (mListView.getFooterViewsCount() > 0) {
				// Removes and nulls the old footer so setupViews inflates a fresh one with the
				// More button visible.
				setProggressBarVisible(-1);
			}
			if (mListView.getCount() > 0) {
				mListView.removeAllViewsInLayout();
			}
			// A new list and adapter are created instead of clearing the old ones, so rows from
			// before the reload are dropped.
			mWendaAnswerListItemData = new ArrayList<ListItemModel>();
			// 设置适配器，默认加载第一页数据
			mAdapter = new WendaAnswerListAdapter(this, mWendaAnswerListItemData);
			// 设置listView的内容
			setupViews();
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			if (mLoadBindData != null) {
				// cancel(false) lets the running request finish, but AsyncTask then skips its
				// onPostExecute; doInBackground also checks isCancelled before touching the paging
				// fields.
				mLoadBindData.cancel(false); // 还在加载的旧数据不再显示
			}
			// Resetting the guard and page counter lets onPageChanging start page 1 even if the
			// cancelled task had left mCanLoad false.
			mCanLoad = true;
			mPageIndexGlobal = 1;
			onPageChanging(); // 触发回调
		}
	}
	/**
	 * 设置状态
	 * 
	 * @param isShow
	 *            -1代表不显示没有内容，0代表显示查看更多，1代表显示进度条
	 */
	public void setProggressBarVisible(int isShow) {
		// State -1 is final for the current footer: it is detached and nulled, while states 0 and
		// 1 only toggle the views cached by setFooterView.
		switch (isShow) {
		case -1:
			if (mListViewFooterView != null
					&& mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(mListViewFooterView);
				// 移除后置空，下次刷新时重新创建
				mListViewFooterView = null;
			}
			break;
		case 0:
			mLoadMoreButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mProgressBarTip.setVisibility(View.GONE);
			break;
		case 1:
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBarTip.setVisibility(View.VISIBLE);
			mLoadMoreButton.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	public void onPageChanging() {
		// mCanLoad is checked first, so CommonTool.checkNetWorkStatus runs only when a load could
		// start, and taps on More during a load start nothing.
		if (mCanLoad && CommonTool.checkNetWorkStatus(WendaAnswerListActivity.this,mRequestCode)) {
			mCanLoad = false; // 本页加载完成前不再开始新的加载
			// 数据绑定
			LoadBindData load = new LoadBindData(mPageIndexGlobal);
			mLoadBindData = load;
			load.execute();
		}
	}
	// 回复按钮的点击事件
	OnClickListener btnAnswerOnClickListener = new OnClickListener() {
		// Kept on the listener, so it holds the last user ID read between clicks and is refreshed
		// only when the user is logged in.
		private String strUserId;
		@Override
		public void onClick(View v) {
			// 回复的贴子
			final EditText edittxtAnswer = ((EditText) WendaAnswerListActivity.this
					.findViewById(R.id.edit_answer_content));
			final Button btnAnswer = (Button) WendaAnswerListActivity.this
					.findViewById(R.id.btn_answer);
			String type = null;
			switch (mEditType) {
			case 0:
				type = "回复";
				break;
			case 1:
				type = "评论";
				break;
			default:
				break;
			}
			// An empty box only shows a prompt; nothing is sent and the listener stays attached.
			if (TextUtils.isEmpty(edittxtAnswer.getText())) {
				CommonTool.showToastTip(v.getContext(), "请输入" + type + "内容！");
			} else {
				// 随机数
				String sid = CommonTool
						.getUUID(WendaAnswerListActivity.this);
				// 读取hd_user_cookie以判断是否已经登录
				mCookieHDUserValue = CommonTool.getGlobal("User", "hduser",
						v.getContext());
				String strInputContent = edittxtAnswer.getText().toString()
						.trim();
				// The button is detached before sending so repeat taps cannot post twice;
				// publishContent's callback attaches it again.
				btnAnswer.setOnClickListener(null); // 防止意外
				// 通讯阶段
				StringBuffer sbURL = new StringBuffer("");
				// This string is only signed, never requested. For a comment, answerid and content
				// come right after the action; a reply puts content and questionid after sid and
				// product_code.
				switch (mEditType) {
				case 0:
					sbURL.append("http://wiki-api.example/api.php?");
					sbURL.append("m=ask");
					sbURL.append("&a=answering");
					break;
				case 1:
					sbURL.append("http://wiki-api.example/api.php?");
					sbURL.append("m=ask");
					sbURL.append("&a=comment_answer");
					sbURL.append("&answerid=" + mItemId); //回答的ID
					sbURL.append("&content=" + strInputContent);
					break;
				default:
					break;
				}
				// Logged-out users send the same fields without userid.
				if (!CommonTool.isLogin(WendaAnswerListActivity.this)) {
					switch (mEditType) {
					case 0:
						sbURL.append("&sid=" + sid);
						sbURL.append("&product_code=3001");
						sbURL.append("&content=" + strInputContent);
						sbURL.append("&questionid=" + mItemId); // 问题的ID
						sbURL.append("&datatype=json");
						break;
					case 1:
						sbURL.append("&sid=" + sid);
						sbURL.append("&product_code=3001");
						sbURL.append("&datatype=json");
						break;
					default:
						break;
					}
				} else {
					strUserId = CommonTool.getGlobal("User", "userId",
							v.getContext());
					switch (mEditType) {
					case 0:
						sbURL.append("&userid=" + strUserId);
						sbURL.append("&sid=" + sid);
						sbURL.append("&product_code=3001");
						sbURL.append("&content=" + strInputContent);
						sbURL.append("&questionid=" + mItemId); // 问题的ID
						sbURL.append("&datatype=json");
						break;
					case 1:
						sbURL.append("&userid=" + strUserId);
						sbURL.append("&sid=" + sid);
						sbURL.append("&product_code=3001");
						sbURL.append("&datatype=json");
						break;
					default:
						break;
					}
				}
				String sign = CommonTool.getMD5Str(sbURL.toString()
						+ "<SIGN_SALT>");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// The posted pairs carry the same values as the signed string; userid is added
				// only when logged in, matching the branch above.
				switch (mEditType) {
				case 0:
					nvps.add(new BasicNameValuePair("m", "ask"));
					nvps.add(new BasicNameValuePair("a", "answering"));
					if (CommonTool.isLogin(WendaAnswerListActivity.this)) {
						nvps.add(new BasicNameValuePair("userid", strUserId));
					}
					nvps.add(new BasicNameValuePair("sid", sid));
					nvps.add(new BasicNameValuePair("product_code",
							"3001"));
					nvps.add(new BasicNameValuePair("content", strInputContent));
					nvps.add(new BasicNameValuePair("questionid", String
							.valueOf(mItemId)));
					nvps.add(new BasicNameValuePair("datatype", "json"));
					nvps.add(new BasicNameValuePair("sign", sign));
					break;
				case 1:
					nvps.add(new BasicNameValuePair("m", "ask"));
					nvps.add(new BasicNameValuePair("a", "comment_answer"));
					nvps.add(new BasicNameValuePair("answerid", String
							.valueOf(mItemId)));
					nvps.add(new BasicNameValuePair("content", strInputContent));
					if (CommonTool.isLogin(WendaAnswerListActivity.this)) {
						nvps.add(new BasicNameValuePair("userid", strUserId));
					}
					nvps.add(new BasicNameValuePair("sid", sid));
					nvps.add(new BasicNameValuePair("product_code",
							"3001"));
					nvps.add(new BasicNameValuePair("datatype", "json"));
					nvps.add(new BasicNameValuePair("sign", sign));
					break;
				default:
					break;
				}
				publishContent(nvps, null);
			}
		}
	};
	/**
	 * Builds mWendaQuestion from page 1's qa_info JSON only when status is 1 and value is an
	 * object; any missing required key throws JSONException, which clears the question and both
	 * counts.
	 */
	private void dealAnswerTotal() {
		if (!TextUtils.isEmpty(mWendaAnswerListJsonData)) {
			try {
				JSONObject jsonAnswerListObj = new JSONObject(
						mWendaAnswerListJsonData);
				if (jsonAnswerListObj.getInt("status") == 1
						&& jsonAnswerListObj.has("value")
						&& jsonAnswerListObj.getJSONObject("value") != null) {
					JSONObject jsonAnswerListObj1 = jsonAnswerListObj
							.getJSONObject("value");
					mWendaQuestion = new WendaQuestion();
					mWendaQuestion.id=mQuestionId;
					mWendaQuestion.question = jsonAnswerListObj1
							.getString("question");
					mAcceptTotal = jsonAnswerListObj1.getInt("accept_total"); // 采纳的数量
					mReplyTotal = jsonAnswerListObj1.getInt("reply_total"); // 回复的总数量
					mWendaQuestion.usernick = jsonAnswerListObj1
							.getString("question_usernick");
					mWendaQuestion.referer = jsonAnswerListObj1.getString("referer"); //问题来源
					mWendaQuestion.sid = jsonAnswerListObj1.getString("sid"); //sid
					String strTagList = jsonAnswerListObj1.getString("tags");
					// TextUtils.split returns an empty array for an empty string, so no tags are
					// set then; "java, android" becomes two maps with TAG values java and android.
					String[] tags = TextUtils.split(strTagList, ",");
					if (tags.length > 0) {
						List<Map<String,String>> lstTags = new ArrayList<Map<String, String>>();
						for(String t:tags){
							Map<String,String> m=new HashMap<String,String>();
							m.put("TAG", t.trim());
							lstTags.add(m);
						}
						mWendaQuestion.tags=lstTags;
					}
					// 为了兼容
					if (jsonAnswerListObj1.has("question_time")) {
						// question_time is optional; without it this field is not set.
						mWendaQuestion.question_time = jsonAnswerListObj1
								.getString("question_time");
					}
				}else{
					mReplyTotal = 0;
					mAcceptTotal = 0;
				}
			} catch (JSONException e) {
				Log.e(WendaAnswerListActivity.class.getName(), e.getMessage(), e);
				mWendaQuestion = null; // 不完整的问题不显示
				mReplyTotal = 0;
				mAcceptTotal = 0;
			}
		} else {
			mReplyTotal = 0;
			mAcceptTotal = 0;
		}
	}
	/**
	 * 取得数据
	 * 
	 * @param pageIndex
	 * @return
	 */
	public List<ListItemModel> getData(int pageIndex) {
		// Runs on the LoadBindData worker thread and always returns a list, empty when no answers
		// parse.
		List<ListItemModel> lstLIM = new ArrayList<ListItemModel>();
		// Page 1 requests qa_info, whose single response carries both the question details and the
		// first answers; later pages use a separate answer-list request.
		if (pageIndex == 1) {
			// 第一页的情况下，要多获取一些信息-----
			String url = "http://wiki-api.example/api.php?m=ask&a=qa_info&questionid="
					+ mQuestionId + "&datatype=json";
			mWendaAnswerListJsonData = CommonTool.getDataFromUrl(url, WendaAnswerListActivity.this);
			// 从json中得到第一页数据
			List<WendaAnswer> lstAnswer = DealDataTool
					.getBaikeWendaAnswerPageOneListFromJsonData(mWendaAnswerListJsonData);
			if (lstAnswer != null && !lstAnswer.isEmpty()) {
				for (int i = 0, n = lstAnswer.size(); i < n; i++) {
					ListItemModel lim=new ListItemModel();
					lim.item_obj=lstAnswer.get(i);
					lim.item_type=1; //回复
					lstLIM.add(lim);
				}
			}
		} else {
			// 非第一页的情况下，只获取回复列表
			mWendaAnswerListJsonData=DealDataTool.getBaikeWendaAnswerListJsonData(this, pageIndex, mQuestionId);
			List<WendaAnswer> lstAnswer = DealDataTool
					.getBaikeWendaAnswerListFromJsonData(mWendaAnswerListJsonData);
			if (lstAnswer != null && !lstAnswer.isEmpty()) {
				for (int i = 0, n = lstAnswer.size(); i < n; i++) {
					ListItemModel lim=new ListItemModel();
					lim.item_obj=lstAnswer.get(i);
					lim.item_type=1; //回复
					lstLIM.add(lim);
				}
			}
		}
		return lstLIM;
	}
}
