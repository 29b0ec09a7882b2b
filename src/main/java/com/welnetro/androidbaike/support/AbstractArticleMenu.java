package com.welnetro.androidbaike.support;

import android.app.Activity;

/**
 * 登录、注册等对话框式页面的基类
 */
public abstract class AbstractArticleMenu extends Activity {
}
