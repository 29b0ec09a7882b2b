/*
 * Static helpers shared by the pages. They cover SharedPreferences-backed settings (login, device
 * id, favourite ids), small formatting utilities, and HTTP requests that report failure as marker
 * strings instead of exceptions. They also parse the server's status/value JSON envelope, check
 * connectivity with a toast or a settings dialog, and fetch pushed messages in the background to
 * post them as notifications. A network reply flows from request through dealNetworkError or
 * judgeNetworkError into getJsonValue, so callers can test one string for both kinds of failure
 * before parsing. request does blocking network I/O, so it runs off the main thread, as
 * postDataInBackground and handleHDMsgService show.
 */
package com.welnetro.androidbaike.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.MessageSendActivity;
import com.welnetro.androidbaike.model.Advertising;
import com.welnetro.androidbaike.model.App;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonTool {
	/** 网络请求失败的标识 */
	public static final String NETWORK_ERROR = "NETWORK_ERROR";
	/**
	 * request returns this instead of any reply when there is no active connection. NETWORK_ERROR
	 * covers non-200 replies and I/O failures.
	 */
	public static final String NETWORK_NOT_CONNECT = "NETWORK_NOT_CONNECT";

	/**
	 * getIntefaceURL appends the interface number, then "&", then the parameters to this prefix.
	 */
	private static final String INTERFACE_URL = "http://api.encyclopedia.example/interface.php?id=";
	private static final String PUSH_URL = "http://api.encyclopedia.example/push.php?";

	/* ------------------------- 本地存储 ------------------------- */

	public static String getGlobal(String file, String key, Context context) {
		// Null when the key was never stored.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setGlobal(String file, String key, String value, Context context) {
		// commit writes synchronously, and its result is ignored here.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void removeGlobal(String file, String key, Context context) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().remove(key).commit();
	}

	public static boolean isLogin(Context context) {
		// An empty hduser value and a missing one both count as logged out.
		return !TextUtils.isEmpty(getGlobal("User", "hduser", context));
	}

	/** 注销：清除保存的用户信息 */
	public static boolean logoff(Context context) {
		// Clears every key in the User preferences, not only hduser, and returns whether the write
		// succeeded.
		return context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** 本机标识，首次使用时生成并保存 */
	public static String getUUID(Context context) {
		String uuid = getGlobal("Config", "UUID", context);
		// Generated only on the first call; every later call returns the stored value.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			setGlobal("Config", "UUID", uuid, context);
		}
		return uuid;
	}

	/** 收藏的文章id，最新收藏的在前；没有收藏时为null */
	public static List<Integer> getFavArtIdAllList(Context context) {
		String strFavList = getGlobal("Config", "favList", context);
		// With nothing stored this returns null, which callers must tell apart from an empty list.
		if (strFavList == null) {
			return null;
		}
		List<Integer> list = new ArrayList<Integer>();
		try {
			// The stored value is a JSON array of ints, e.g. "[12,5]" gives [12, 5]. On malformed
			// data, the ids parsed before the error are returned.
			JSONArray ja = new JSONArray(strFavList);
			for (int i = 0; i < ja.length(); i++) {
				list.add(ja.getInt(i));
			}
		} catch (JSONException e) {
			Log.e(CommonTool.class.getName(), e.getMessage(), e);
		}
		return list;
	}

	/* ------------------------- 工具 ------------------------- */

	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns each signed byte into 0..255, printed as two lowercase
				// hex digits, so the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are always available on the platform, so these checked exceptions are
			// rethrown unchecked. UnsupportedEncodingException is an IOException and is caught
			// below.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 本机的IPv4地址，没有时为null */
	public static String getIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Returns the first non-loopback IPv4 address in interface order.
					// SocketException is an IOException, so a lookup failure gives null.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (IOException e) {
			Log.e(CommonTool.class.getName(), e.getMessage(), e);
		}
		return null;
	}

	/** 距今多久：刚刚、5分钟前、3小时前、2天前，一个月以上显示日期 */
	public static String getTimePassed(Date date) {
		// Counts whole minutes by integer division. 59 seconds gives 0 and "刚刚", 90 minutes gives
		// "1小时前", and a future date gives a negative count and also "刚刚".
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + "小时前";
		} else if (minutes < 60 * 24 * 30) {
			return minutes / (60 * 24) + "天前";
		}
		// From 30 days on, the calendar date is shown instead.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static void showToastTip(Context context, String tip) {
		showToast(context, tip, Toast.LENGTH_SHORT);
	}

	public static void showToastLongTip(Context context, String tip) {
		showToast(context, tip, Toast.LENGTH_LONG);
	}

	/** 后台线程调用时转到主线程显示 */
	private static void showToast(final Context context, final String tip, final int duration) {
		// Toasts need a thread with a Looper, so calls from background threads are posted to the
		// main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, tip, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, tip, duration).show();
				}
			});
		}
	}

	/** 以选择器的形式分享 */
	public static void startActivityAction(String action, String chooserTitle, Context context, String subject,
			String text, String type, String imageUrl) {
		Intent intent = new Intent(action);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Without an image, the type argument is ignored and plain text is sent; with one, the
		// image URI goes in EXTRA_STREAM.
		if (imageUrl == null) {
			intent.setType("text/plain");
		} else {
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
		}
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		if (!(context instanceof Activity)) {
			// A non-Activity context has no task to launch into, so the chooser needs
			// FLAG_ACTIVITY_NEW_TASK.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/* ------------------------- 网络 ------------------------- */

	public static String getIntefaceURL(int id, String para) {
		// E.g. id 3 with "baike_id=5&article_id=9" gives the prefix followed by
		// "3&baike_id=5&article_id=9".
		return INTERFACE_URL + id + "&" + para;
	}

	/** 网络错误标识对应的提示，正常数据返回null */
	public static String dealNetworkError(String data) {
		// Comparing from the constant side makes null data return null.
		if (NETWORK_NOT_CONNECT.equals(data)) {
			return "没有网络连接，请设置网络后重试";
		} else if (NETWORK_ERROR.equals(data)) {
			return "网络连接错误，请稍后重试";
		}
		return null;
	}

	/** 是网络错误标识时返回该标识，否则返回null */
	public static String judgeNetworkError(String data) {
		// Returns the marker itself, so a non-null result means the data is not a server reply at
		// all.
		return dealNetworkError(data) == null ? null : data;
	}

	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service and no active network both count as offline.
		return info != null && info.isConnected();
	}

	public static String getDataFromUrl(String url, Context context) {
		return request(url, context, null, null);
	}

	public static String postDataToUrl(String url, Context context, List<NameValuePair> nvps, List<Cookie> cookies) {
		// The pairs are URL-encoded in UTF-8 as a=1&b=2 and sent as the POST body.
		return request(url, context, URLEncodedUtils.format(nvps, "UTF-8"), cookies);
	}

	/** 提交的回复，在UI线程处理 */
	public interface OnReply {
		void onReply(String reply);
	}

	/** 在后台线程提交，回复交回activity的UI线程 */
	public static void postDataInBackground(final String url, final Activity activity, final List<NameValuePair> nvps,
			final List<Cookie> cookies, final OnReply onReply) {
		new Thread() {
			@Override
			public void run() {
				final String reply = postDataToUrl(url, activity, nvps, cookies);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The reply may be a network marker, so onReply must check for one before
						// parsing.
						onReply.onReply(reply);
					}
				});
			}
		}.start();
	}

	/** form为null时GET，否则POST表单 */
	private static String request(String url, Context context, String form, List<Cookie> cookies) {
		// Being offline is detected before any connection is opened.
		if (!isNetworkConnected(context)) {
			return NETWORK_NOT_CONNECT;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (cookies != null && !cookies.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Cookie cookie : cookies) {
					// Cookies are joined into one Cookie header as "a=1; b=2".
					sb.append(sb.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
			if (form != null) {
				// The method and headers must be set before getOutputStream, which opens the
				// connection.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			// Any final status other than 200 is reported as NETWORK_ERROR.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return NETWORK_ERROR;
			}
			return FileTool.readText(conn.getInputStream());
		} catch (IOException e) {
			Log.e(CommonTool.class.getName(), url + ": " + e.getMessage(), e);
			return NETWORK_ERROR;
		} finally {
			if (conn != null) {
				// The connection is released on every path, early returns included.
				conn.disconnect();
			}
		}
	}

	/** 服务器回复中status为1时的value；网络错误标识或status不为1时为null */
	public static Object getJsonValue(String json) throws JSONException {
		// Null or marker input gives null without parsing. Anything else must be a JSON object
		// with an int status, or JSONException is thrown.
		if (json == null || judgeNetworkError(json) != null) {
			return null;
		}
		JSONObject jo = new JSONObject(json);
		// E.g. {"status":1,"value":[...]} gives the array and status 0 gives null. Callers cast
		// the value to the type they expect.
		return jo.getInt("status") == 1 ? jo.get("value") : null;
	}

	/** 推荐应用列表；网络错误或数据出错时为null */
	public static ArrayList<App> getAppListData(String json) {
		try {
			JSONArray ja = (JSONArray) getJsonValue(json);
			if (ja == null) {
				return null;
			}
			ArrayList<App> list = new ArrayList<App>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject app = ja.getJSONObject(i);
				// title is required, and a missing one makes the whole list null. The other fields
				// are optional: id defaults to -1 and text fields to empty strings.
				list.add(new App(app.optInt("id", -1), app.getString("title"), app.optString("summary"),
						app.optString("icon"), app.optString("url")));
			}
			return list;
		} catch (JSONException e) {
			Log.e(CommonTool.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	/* ------------------------- 网络检查 ------------------------- */

	public static boolean checkNetWorkStatus(Context context) {
		// Uses -1 as the request code.
		return checkNetWorkStatus(context, -1);
	}

	/** 没有网络时提示，并可跳到网络设置（返回时带requestCode） */
	public static boolean checkNetWorkStatus(Context context, int requestCode) {
		if (isNetworkConnected(context)) {
			return true;
		}
		showNetSettingDialog(context, requestCode);
		return false;
	}

	public static boolean checkNetWorkStatusWithoutNetSetting(Context context) {
		if (isNetworkConnected(context)) {
			return true;
		}
		showToastTip(context, dealNetworkError(NETWORK_NOT_CONNECT));
		return false;
	}

	/** 可读未过期的缓存或网络可用时返回true，否则提示 */
	public static boolean checkCacheAndNetWork(Context context, String url, int cacheHours, int location, int type,
			int isReadCache) {
		// A fresh cache entry counts only when isReadCache is 1; otherwise a live connection is
		// required.
		if ((isReadCache == 1 && FileTool.isCacheFresh(url, cacheHours, location, context))
				|| isNetworkConnected(context)) {
			return true;
		}
		showToastTip(context, dealNetworkError(NETWORK_NOT_CONNECT));
		return false;
	}

	/** 同checkCacheAndNetWork，没有网络时提供网络设置 */
	public static boolean checkCacheAndNetWorkWithNetSetting(Context context, String url, int cacheHours,
			int location, int type, int isReadCache) {
		if (isReadCache == 1 && FileTool.isCacheFresh(url, cacheHours, location, context)) {
			return true;
		}
		// Always passes request code -1 for the settings screen.
		return checkNetWorkStatus(context, -1);
	}

	private static void showNetSettingDialog(final Context context, final int requestCode) {
		// A dialog and startActivityForResult need an Activity, so any other context gets only a
		// toast.
		if (!(context instanceof Activity)) {
			showToastTip(context, dealNetworkError(NETWORK_NOT_CONNECT));
			return;
		}
		new AlertDialog.Builder(context).setTitle("提示").setMessage("没有网络连接，是否设置网络？")
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
								requestCode);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/* ------------------------- 推送消息 ------------------------- */

	/** 后台获取待推送的应用消息，每条发一个通知，点击打开MessageSendActivity */
	public static void handleHDMsgService(Context context) {
		// The application context keeps the thread from holding on to an activity.
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONArray ja = (JSONArray) getJsonValue(getDataFromUrl(PUSH_URL + Constant.URLMESSAGEPUSHPARAMS, app));
					// A network failure, a status other than 1, or a missing list ends the fetch
					// without any message.
					if (ja == null) {
						return;
					}
					NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
					for (int i = 0; i < ja.length(); i++) {
						JSONObject msg = ja.getJSONObject(i);
						Advertising ad = new Advertising();
						// All five fields are required. A missing one throws out of the loop, so
						// later messages are skipped while earlier ones have already been posted.
						ad.id = msg.getInt("id");
						ad.title = msg.getString("title");
						ad.message = msg.getString("message");
						ad.type = msg.getInt("type");
						ad.url = msg.getString("url");

						Intent intent = new Intent(app, MessageSendActivity.class);
						intent.putExtra("advertising", ad);
						intent.putExtra("notificationID", ad.id);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The message id is both the PendingIntent request code and the
						// notification id. Each message therefore gets its own intent, and a
						// repeated id replaces the earlier notification and its extras.
						// FLAG_IMMUTABLE is added only from API 23, where the constant exists.
						int flags = PendingIntent.FLAG_UPDATE_CURRENT
								| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
						Notification notification = new Notification.Builder(app).setSmallIcon(R.drawable.icon)
								.setContentTitle(ad.title).setContentText(ad.message).setAutoCancel(true)
								.setContentIntent(PendingIntent.getActivity(app, ad.id, intent, flags)).build();
						nm.notify(ad.id, notification);
					}
				} catch (JSONException e) {
					Log.e(CommonTool.class.getName(), e.getMessage(), e);
				}
			}
		}).start();
	}
}
