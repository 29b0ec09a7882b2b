/*
 * Drives the Login and Register screens through their widgets. It checks the message text, the
 * stored user globals and the activity result that each action leaves behind. Helpers fill the
 * form fields and post a button click, and their returned text is compared with the expected
 * message. Menu items are found by title. Network failure is simulated in two ways: clearing the
 * active network, and running the calls inside unreachable.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Login from the tab menu, logout, Register, and the tips when the passport cannot be reached. */
public class AccountTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void menuLoginChecksTheFieldsAndPasswordStoresTheUserAndTheMenuThenLogsOff() {
		TabWidget tabs = start(TabWidget.class);
		Menu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		// The item is picked by its title; nextStarted supplies the Intent that TabWidget
		// launched, which is then used to start Login.
		tabs.onOptionsItemSelected(item(menu, "登录"));
		Login login = start(Login.class, nextStarted());

		login.findViewById(R.id.login_button).performClick();
		// With both fields empty, the click shows a prompt asking for an email or password.
		assertEquals("请输入邮箱或密码", ShadowToast.getTextOfLatestToast());
		assertEquals("邮箱或密码错误", logIn(login, EMAIL, "flower321"));
		assertFalse(CommonTool.isLogin(app));

		assertEquals("登录成功！", logIn(login, EMAIL, PASSWORD));
		assertEquals("1001", CommonTool.getGlobal("User", "userId", app));
		assertEquals("花友阿青", CommonTool.getGlobal("User", "userNick", app));
		assertTrue(CommonTool.isLogin(app));
		// A successful login both sets RESULT_OK and finishes Login.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// onPrepareOptionsMenu has to run after logging in so the login item is renamed; without
		// it, the lookup of 注销 would throw.
		tabs.onPrepareOptionsMenu(menu);
		MenuItem logout = item(menu, "注销");
		tabs.onOptionsItemSelected(logout);
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertFalse(CommonTool.isLogin(app));
		// The same MenuItem object is renamed back after logging off, so the reference taken
		// before the logout still shows the new title.
		assertEquals("登录", logout.getTitle());
	}

	@Test
	public void loginLinksToRegisterWhichRefusesEmptyOrTakenEmailsAndRegistersANewOne() {
		Login login = start(Login.class);
		login.findViewById(R.id.reg_tip_textview).performClick();
		Intent opened = nextStarted();
		assertEquals(Register.class.getName(), opened.getComponent().getClassName());
		// Following the link finishes Login as well as opening Register.
		assertTrue(login.isFinishing());
		Register register = start(Register.class, opened);

		register.findViewById(R.id.reg_button).performClick();
		assertEquals("请输入邮箱、昵称或密码", ShadowToast.getTextOfLatestToast());
		assertEquals("该邮箱已被注册", register(register, EMAIL, "新花友", "rose2024"));
		assertFalse(CommonTool.isLogin(app));

		// the passport takes the password over HTTPS only
		String email = "bud" + System.nanoTime() + "@example.com";
		assertEquals("注册成功！", register(register, email, "新花友", "rose2024"));
		assertEquals("新花友", CommonTool.getGlobal("User", "userNick", app));
		assertTrue(CommonTool.isLogin(app));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(register.isFinishing());

		// Logging off first means the new account's login is checked from a logged-out state, and
		// the restored nick confirms its credentials work.
		CommonTool.logoff(app);
		login = start(Login.class);
		logIn(login, email, "rose2024");
		assertEquals("新花友", CommonTool.getGlobal("User", "userNick", app));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void loginAndRegisterTellNoNetworkFromAnUnreachableServer() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// With no active network, both screens report no connection. The saved info is restored
		// afterwards, so the second half has a network but no reachable server.
		shadowOf(cm).setActiveNetworkInfo(null);
		Login login = start(Login.class);
		Register register = start(Register.class);
		assertEquals("无网络连接，请稍候再登录！", logIn(login, EMAIL, PASSWORD));
		assertEquals("无网络连接，请稍候再登录！", register(register, "bud@example.com", "新花友", "rose2024"));

		shadowOf(cm).setActiveNetworkInfo(up);
		unreachable(() -> {
			assertEquals("网络连接错误，请稍候再登录！", logIn(login, EMAIL, PASSWORD));
			assertEquals("网络连接错误，请稍候再登录！", register(register, "bud@example.com", "新花友", "rose2024"));
		});
		// Neither kind of failure leaves a user logged in.
		assertFalse(CommonTool.isLogin(app));
	}

	@Test
	public void loginOffersTheCommonMenu() {
		Login login = start(Login.class);
		Menu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		login.onOptionsItemSelected(item(menu, "关于"));
		assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());
		login.onOptionsItemSelected(item(menu, "退出"));
		assertTrue(login.isFinishing());
	}

	private static String logIn(Login login, String email, String password) {
		type(login, R.id.login_email_edittext, email);
		type(login, R.id.login_pass_edittext, password);
		return post(login.findViewById(R.id.login_button));
	}

	private static String register(Register register, String email, String nick, String password) {
		type(register, R.id.reg_email_edittext, email);
		type(register, R.id.reg_nick_edittext, nick);
		type(register, R.id.reg_pass_edittext, password);
		return post(register.findViewById(R.id.reg_button));
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the CharSequence title by content. If no title matches, an
			// AssertionError naming the title is thrown, so the test fails with a clear message.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("the menu offers no " + title);
	}
}
