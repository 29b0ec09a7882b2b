/*
 * Static helpers for tab activities: an exit confirmation dialog, passing ad setup to a tab host,
 * a shelf button and a favourites list. The shelf button looks for a companion package. If it is
 * installed, it launches that package's LoadImage activity. If not, it offers to copy an APK
 * bundled in assets into private storage and open it with the package installer. Favourites live
 * as a JSON array string of article ids under the "favList" key of the "Config" globals. setFav
 * reads that string, rebuilds it and writes it back, and removes the key once the list is empty.
 */
package com.welnetro.androidbaike.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.admogo.AdMogoLayout;
import com.welnetro.androidbaike.ArticleFavList;
import com.welnetro.androidbaike.TabWidget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UITool {
	
	/**
	 * Tab页面按退出按钮时的处理
	 * 
	 */
	public static boolean onBackButtonPressedAtTabIndex(final Activity activity) {
		
		// The dialog is shown without blocking and true is returned at once, so the caller treats
		// the back press as handled; only the positive button finishes the activity.
		AlertDialog.Builder ad = new AlertDialog.Builder(activity)
				.setTitle("提示").setMessage("是否退出?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				activity.finish();
				
			}
		}).setNeutralButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();
		return true;
	}
	
	/**
	 * The ad is set only when this activity is hosted inside a TabWidget, and it is set on that
	 * parent rather than on this activity.
	 */
	public static void setTabAD(final Activity activity) {
		Activity parent = activity.getParent();
		
		if (parent != null){
			if (parent instanceof TabWidget) {
				((TabWidget)parent).setAD(parent);
			}
		}
	}
	
	public static void setAD(AdMogoLayout adsImageView, final Activity activity) {
	}
	
	/**
	 * 点击书架的动作
	 */
    public static void dealButtonShujiaClick(final Activity activity){
    	
		// packName stays null unless the companion package is found, and it is read only in the
		// installed branch below.
		boolean isInstall = false;
		String packName = null;
		PackageManager pm = activity.getPackageManager();
		 
        List<PackageInfo> packages = pm.getInstalledPackages(0); 
        int size = packages.size();
        for (int i = 0; i < size; i++) { 
	        PackageInfo packageInfo = packages.get(i);
	        // flags & FLAG_SYSTEM is either zero or the flag bit, so this keeps only non-system
	        // packages.
	        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 ) { 
		        String pak_name = packageInfo.packageName;
		        if(!TextUtils.isEmpty(pak_name) && "com.welnetro.hangjia".equals(pak_name)) {
		        	packName = pak_name;
		        	isInstall = true;
		        	break;
		        }
	        }
	    } 
        
		if (!isInstall) {
			
			// The time is captured when the dialog is built, not when the user declines; the
			// decline button stores it as a global setting.
			final long longCurTime = System.currentTimeMillis();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setCancelable(true);
			alert.setTitle("提示").setMessage("欢迎安装百科行家客户端，享千款百科应用，确认安装吗？").
				setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						AssetManager am = activity.getAssets();
					    try { 
					        // Copies the bundled APK from assets into private app storage so a
					        // file Uri can point at it; a partial copy is deleted on an IOException,
					        // so the exists() check below skips the installer.
					        InputStream is = am.open("xiaobaike.apk"); 
					        OutputStream os = activity.openFileOutput("xiaobaike.apk", Context.MODE_PRIVATE); 
					        
					        // The copy runs in 1 KB chunks until read returns no more bytes.
					        byte[] buf = new byte[1024]; 
					        int len = 0; 

					        while((len = is.read(buf)) > 0) os.write(buf, 0, len); 
					        os.close(); 
					        is.close(); 
					    } 
					    catch (IOException ex) { 
					        Log.e(getClass().getName(), ex.getMessage(), ex.fillInStackTrace()); 
					        activity.deleteFile("xiaobaike.apk");
					    } 
							
			            // This is the same location that openFileOutput wrote to, the app's
			            // private files directory.
			            File apkfile = new File(activity.getFilesDir() + "/xiaobaike.apk");
			            if (apkfile.exists()) {
			            	
			            	// The file is created with MODE_PRIVATE, so it is made world-readable
			            	// here, and chmod has finished, before the installer is given its file Uri.
			            	String cmd = "chmod 644 " + apkfile.getPath(); 
				    		try {
						        Runtime.getRuntime().exec(cmd).waitFor();
			            	
							    Intent intent = new Intent(Intent.ACTION_VIEW);
							    Uri uri = Uri.fromFile(apkfile);
							    intent.setDataAndType(uri, "application/vnd.android.package-archive");
							    // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    activity.startActivity(intent);
				    		} catch (IOException | InterruptedException e) {
				    			Log.e(getClass().getName(), e.getMessage(), e.fillInStackTrace());
				    		}
							
			            }
						
						// The dialog is dismissed whether or not the copy and the installer launch
						// succeeded.
						dialog.dismiss();
					}
				}).
				setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	CommonTool.setGlobal("Config", "XBKSetupTipLastShowTime", String.valueOf(longCurTime), activity);
			            dialog.dismiss();
			        }
			    }); 
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		} else {
			
			// When the companion app is already installed, any APK copied earlier is deleted so it
			// no longer takes storage.
			File apkfile = new File(activity.getFilesDir() + "/xiaobaike.apk");
	        if (apkfile.exists()) {
	        	apkfile.delete();
	        }
			
        	Intent intent=new Intent(Intent.ACTION_MAIN);
        	String activityPackage = "com.vallavex.hangjia.activity";
            // The launch target is the activity LoadImage in the fixed package
            // "com.vallavex.hangjia.activity" of the found app.
            ComponentName componentName=new ComponentName(packName, activityPackage + ".LoadImage");

            intent.setComponent(componentName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(intent);
		}
    }
    
	public static void dealButtonFavClick(final Activity activity) {

		// The favourites list is opened with no extras; it reads the stored list itself.
		Intent intent = new Intent();
		intent.setClass(activity, ArticleFavList.class);
		activity.startActivity(intent);
	}

	public static void setFav(int intArtId, String strOptType,
			Context context) {

		JSONArray jsonarrayFavList = null;

		// A missing value or one that fails to parse starts from an empty array.
		String strFavList = CommonTool.getGlobal("Config",
				"favList", context);

		if (strFavList != null) {
			try {
				jsonarrayFavList = new JSONArray(strFavList);
			} catch (JSONException e) {
				Log.e(UITool.class.getName(), e.getMessage(), e);
				jsonarrayFavList = new JSONArray();
			}
		} else {
			jsonarrayFavList = new JSONArray();
		}

		String strJsonArrayFavList = null;

		if (TextUtils.equals("ADD", strOptType)) {
			int intJsonarrayFavListLength = jsonarrayFavList.length();

			if (jsonarrayFavList != null && intJsonarrayFavListLength > 0) {
				// The new id is put first, so the list is newest first. For example, stored [5,9]
				// plus 7 gives [7,5,9], while adding 9 stops at index 1 with a toast and saves
				// nothing.
				JSONArray jsonarrayFavListTmp = new JSONArray();

				jsonarrayFavListTmp.put(intArtId);

				for (int i = 0, n = intJsonarrayFavListLength; i < n; i++) {

					int intJsonarrayFavList = 0;

					try {
						intJsonarrayFavList = jsonarrayFavList.getInt(i);

					} catch (JSONException e) {
						Log.e(UITool.class.getName(), e.getMessage(), e);
					}

					// An element that fails getInt keeps the value 0 and is copied through as 0.
					if (intJsonarrayFavList == intArtId) {
						CommonTool.showToastTip(context, "已经收藏过");
						return;
					}
					jsonarrayFavListTmp.put(intJsonarrayFavList);
				}

				strJsonArrayFavList = jsonarrayFavListTmp.toString();
			} else {
				// With an empty list there is nothing to check for duplicates, so the id is just
				// appended.
				jsonarrayFavList.put(intArtId);
				strJsonArrayFavList = jsonarrayFavList.toString();
			}
		} else if (TextUtils.equals("DEL", strOptType)) {

			// Every id except intArtId is copied, so all duplicates of it go. For example, [7,5,9]
			// minus 5 gives [7,9]. An element that is not an integer aborts the whole call without
			// saving.
			JSONArray jsonarrayFavNewList = new JSONArray();
			int intJsonarrayFavListLength = jsonarrayFavList.length();

			for (int i = 0; i < intJsonarrayFavListLength; i++) {

				int intJsonarrayFavList = 0;

				try {
					intJsonarrayFavList = jsonarrayFavList.getInt(i);

					if (intJsonarrayFavList != intArtId) {
						jsonarrayFavNewList.put(intJsonarrayFavList);
					}
				} catch (JSONException e) {
					Log.e(UITool.class.getName(), "Fav Data Set Failed: "
							+ intArtId + "-" + strOptType + "...\r\n"
							+ e.getMessage(), e);
					return;
				}
			}

			strJsonArrayFavList = jsonarrayFavNewList.toString();
		}

		// Deleting the last id yields "[]", and the key is removed rather than an empty array
		// being stored.
		if (strJsonArrayFavList == null
				|| TextUtils.equals("[]", strJsonArrayFavList)) {
			CommonTool.removeGlobal("Config",
					"favList", context);
		} else {

			CommonTool.setGlobal("Config",
					"favList", strJsonArrayFavList, context);
		}


		// The toast is shown only after the new list has been stored; an ADD that hit a duplicate
		// has already returned with its own toast.
		if (TextUtils.equals("ADD", strOptType)) {
			CommonTool.showToastTip(context, "收藏成功");
		} else if (TextUtils.equals("DEL", strOptType)) {
			CommonTool.showToastTip(context, "取消收藏");
		}

	}
	

	
}
