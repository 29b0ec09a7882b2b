/*
 * Covers the launch flow and the tabs. The splash activity shows its tip toast on the first start
 * only, and after one second it opens TabWidget and finishes. Each radio button of TabWidget
 * switches to its own activity. The home tab fills its header from the server's entry for baike
 * 101, refreshes from the menu, keeps its text when a later refresh fails, moves to the
 * newest-articles tab and confirms before exit. The more tab relabels its login button by the
 * login state and opens the app list.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTestBase {

	@Test
	public void splashTipsOnlyOnTheFirstStartThenOpensTabsWhoseRadiosSwitch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoadImage splash = start(LoadImage.class, launcher);
		assertEquals("新版问答功能，给力上线！", ShadowToast.getTextOfLatestToast());
		// The tip belongs to the first start only, so a second launch must leave the toast count
		// at one.
		start(LoadImage.class, launcher);
		assertEquals(1, ShadowToast.shownToastCount());

		// The splash moves on after a delay, so the main looper is advanced by one second before
		// the next started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = nextStarted();
		assertEquals(TabWidget.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		TabWidget tabs = start(TabWidget.class, next);
		// Each radio button is clicked, and the activity the host then shows must be of the listed
		// class.
		assertEquals(ArticleClassifyList.class, tab(tabs, R.id.rb_category, Activity.class).getClass());
		assertEquals(ArticleListNew.class, tab(tabs, R.id.rb_artlist_new, Activity.class).getClass());
		assertEquals(WendaQuestionListActivity.class, tab(tabs, R.id.rb_commentlist, Activity.class).getClass());
		assertEquals(MoreIndexActivity.class, tab(tabs, R.id.rb_app_recommend, Activity.class).getClass());
		assertEquals(IndexActivity.class, tab(tabs, R.id.rb_index, Activity.class).getClass());
	}

	@Test
	public void homeShowsTheServedBaikeRefreshesGoesToTheNewestArticlesAndAsksBeforeLeaving() throws Exception {
		TabWidget tabs = start(TabWidget.class);
		IndexActivity home = tab(tabs, R.id.rb_index, IndexActivity.class);
		ImageView picture = home.findViewById(R.id.image_baike_img);
		TextView title = home.findViewById(R.id.txt_baike_title);
		// the stand-in's picture is 64x48, the built-in logo 64x64
		await(() -> title.length() > 0 && ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() == 48);

		// The expected values are fetched from the same interface URL the app uses, so these
		// checks follow whatever the server currently returns.
		JSONObject served = new JSONObject(CommonTool.getDataFromUrl(CommonTool.getIntefaceURL(0, "baikeid=101"),
				home)).getJSONObject("value");
		assertEquals(served.getString("bk_icon_image"), picture.getTag());
		assertEquals(served.getString("bk_name"), title.getText().toString());
		assertEquals(served.getString("question_total"), text(home, R.id.txt_baike_wenda_stat));
		assertEquals(served.getString("article_total"), text(home, R.id.txt_baike_article_stat));
		assertEquals(served.getString("expert_total"), text(home, R.id.txt_baike_expert_stat));
		assertEquals(served.getString("summary"), text(home, R.id.txt_baike_summary));
		// The editor, expert and source rows are compared with fixed text, so they depend on the
		// served entry for baike 101 staying as it is.
		assertEquals("林若溪", text(home, R.id.txt_baike_zhubian));
		assertEquals("周映荷 陈木兰", text(home, R.id.txt_baike_fuzhubian));
		assertEquals("吴桂香 郑海棠 孙文竹", text(home, R.id.txt_baike_hangjia));
		assertEquals("flower.wiki.example", text(home, R.id.txt_baike_laiyuan));

		// The title is cleared first, so the wait below can only pass once the refresh has filled
		// it again.
		title.setText("");
		home.onOptionsItemSelected(new RoboMenuItem(home).setTitle("刷新"));
		await(() -> title.getText().toString().equals("花卉小百科"));
		// Inside this block the second refresh must end in the error toast, and afterwards the
		// title loaded earlier must still be shown.
		unreachable(() -> {
			home.onOptionsItemSelected(new RoboMenuItem(home).setTitle("刷新"));
			awaitToast("获取首页数据出错请刷新后重试");
		});
		assertEquals("花卉小百科", title.getText().toString());

		// Robolectric answers getParent() from its shadow, which the tab host does not set
		shadowOf(home).setParent(tabs);
		// The button switches the parent host's tab, and idling runs that switch before the
		// current activity is checked.
		home.findViewById(R.id.btn_goto_artlist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ArticleListNew.class, tabs.getCurrentActivity().getClass());

		// Back on the home tab raises an exit confirmation, and its positive button must finish
		// the activity.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否退出?", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void moreTabLabelsItsLoginButtonByTheLoginStateAndOpensTheRecommendedApps() {
		Context context = RuntimeEnvironment.getApplication();
		TabWidget tabs = start(TabWidget.class);
		MoreIndexActivity more = tab(tabs, R.id.rb_app_recommend, MoreIndexActivity.class);
		assertEquals("登录", text(more, R.id.btn_login));

		logIn();
		// The test waits until CommonTool reports the login before it checks the label.
		await(() -> CommonTool.isLogin(context));
		// Switching away and back must make the same MoreIndexActivity instance show the new
		// label.
		tab(tabs, R.id.rb_index, IndexActivity.class);
		tab(tabs, R.id.rb_app_recommend, MoreIndexActivity.class);
		assertEquals("注销", text(more, R.id.btn_login));

		// While logged in, one click logs out at once, with no dialog, and relabels the button.
		more.findViewById(R.id.btn_login).performClick();
		assertEquals("登录", text(more, R.id.btn_login));
		assertFalse(CommonTool.isLogin(context));

		more.findViewById(R.id.list1).performClick();
		assertEquals(AppList.class.getName(), nextStarted().getComponent().getClassName());
	}
}
