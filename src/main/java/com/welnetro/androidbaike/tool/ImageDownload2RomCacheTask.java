/*
 * Loads the image whose URL is stored as an ImageView's tag off the main thread, then sets it on
 * that view. It reads the location-1 file cache first, downloads over HTTP on a miss, and writes
 * the decoded bitmap back through FileTool.
 */
package com.welnetro.androidbaike.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示ImageView的tag所指的图片：先读文件缓存，没有则下载并缓存
 */
public class ImageDownload2RomCacheTask extends AsyncTask<ImageView, Void, Bitmap> {
	private ImageView mImageView;

	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		mImageView = imageViews[0];
		String url = (String) mImageView.getTag();
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// The extension picks the stored format. A URL ending in png, in any case, is kept as .png
		// and written as PNG; any other URL becomes .jpg and is written as JPEG.
		String fileName = CommonTool.getMD5Str(url) + (url.toLowerCase().endsWith("png") ? ".png" : ".jpg");
		Bitmap bitmap = (Bitmap) FileTool.readCacheFile(1, fileName, mImageView.getContext(), 1);
		if (bitmap == null) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				// Any response other than 200 leaves bitmap null, so nothing is cached and the
				// view keeps its current image.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					FileTool.write2CacheFile(1, fileName, bitmap, mImageView.getContext(), 1);
				}
			} catch (Exception e) {
				Log.e(ImageDownload2RomCacheTask.class.getName(), url, e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
		}
	}
}
