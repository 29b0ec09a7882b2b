/*
 * Caches downloaded text and bitmaps as files in one of two directories, named by the MD5 of the
 * URL or by a name the caller gives. getUpdatedFileCache ties the pieces together: it judges
 * freshness by file age, reads a fresh file back through readCacheFile, and otherwise downloads
 * and stores the data through write2CacheFile. Writes go to a temporary file that is renamed into
 * place only after a complete write.
 */
package com.welnetro.androidbaike.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件缓存：location 0 为应用缓存目录，1 为应用文件目录下的cache；type 0 为文本，1 为Bitmap
 */
public class FileTool {

	private static File getCacheDir(Context context, int location) {
		// mkdirs runs on every call, so callers never create the directory themselves; any
		// location other than 1 uses the cache directory.
		File dir = location == 1 ? new File(context.getFilesDir(), "cache") : context.getCacheDir();
		dir.mkdirs();
		return dir;
	}

	/** url的缓存存在且不超过cacheHours小时 */
	static boolean isCacheFresh(String url, int cacheHours, int location, Context context) {
		if (url == null) {
			return false;
		}
		File file = new File(getCacheDir(context, location), CommonTool.getMD5Str(url));
		// The long literal keeps the product from overflowing int (1000 hours is 3,600,000,000
		// ms). With cacheHours 2 the limit is 7,200,000 ms, so a file written 1.5 hours ago
		// (5,400,000 ms) counts as fresh.
		return file.exists() && System.currentTimeMillis() - file.lastModified() < cacheHours * 3600000L;
	}

	/**
	 * isReadCache为1且缓存未过期时返回缓存，否则从网络获取、写入缓存并返回；获取失败时返回网络错误标识
	 */
	public static Object getUpdatedFileCache(String url, int cacheHours, int location, Context context, int type,
			int isReadCache) {
		String fileName = CommonTool.getMD5Str(url);
		if (isReadCache == 1 && isCacheFresh(url, cacheHours, location, context)) {
			Object cache = readCacheFile(type, fileName, context, location);
			// A fresh file that cannot be read or decoded yields null and falls through to a new
			// download.
			if (cache != null) {
				return cache;
			}
		}
		String data = CommonTool.getDataFromUrl(url, context);
		// Data is cached only when judgeNetworkError returns null for it; otherwise it is returned
		// to the caller without being written.
		if (CommonTool.judgeNetworkError(data) == null) {
			write2CacheFile(type, fileName, data, context, location);
		}
		return data;
	}

	public static Object readCacheFile(int type, String fileName, Context context, int location) {
		File file = new File(getCacheDir(context, location), fileName);
		if (!file.exists()) {
			return null;
		}
		if (type == 1) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		try {
			return readText(new FileInputStream(file));
		} catch (IOException e) {
			Log.e(FileTool.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	/** 读出全部文本（UTF-8）并关闭流 */
	static String readText(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Bytes are collected before decoding, so a multi-byte UTF-8 character split across
			// two 4096-byte reads stays intact.
			while ((len = is.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
			return bos.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/** 先写临时文件再改名，读缓存的线程不会读到写了一半的文件 */
	public static boolean write2CacheFile(int type, String fileName, Object data, Context context, int location) {
		if (data == null) {
			return false;
		}
		File dir = getCacheDir(context, location);
		try {
			// The temporary name starts with fileName and gets a generated middle part, so two
			// writers of the same entry do not share a temp file.
			File tmp = File.createTempFile(fileName, ".tmp", dir);
			OutputStream os = new FileOutputStream(tmp);
			boolean written;
			try {
				if (type == 1) {
					// The format follows the name: a .png name is stored as PNG and anything else
					// as JPEG at quality 90, a value that PNG ignores.
					Bitmap.CompressFormat format = fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG
							: Bitmap.CompressFormat.JPEG;
					written = ((Bitmap) data).compress(format, 90, os);
				} else {
					os.write(((String) data).getBytes("UTF-8"));
					written = true;
				}
			} finally {
				os.close();
			}
			// If compress or rename fails, the temp file is deleted so no partial file is left in
			// the directory.
			if (written && tmp.renameTo(new File(dir, fileName))) {
				return true;
			}
			tmp.delete();
			return false;
		} catch (IOException e) {
			Log.e(FileTool.class.getName(), e.getMessage(), e);
			return false;
		}
	}
}
