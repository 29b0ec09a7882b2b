package com.welnetro.androidbaike.tool;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.vallavex.hysc.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
	
	public final static String IMAGE_URL = "IMAGE_URL";
	
	private String mUrl;
	private ImageView mImageView;

	// Filled on the UI thread and emptied by the download threads, so access is synchronized.
	private static Map<String, ImageView> map = Collections.synchronizedMap(new HashMap<String, ImageView>());
	
	public static final int LOAD_SUCCESS = 0;
	public static final int SAVE_SUCCESS = 1;

	WeakReference<Bitmap> bitmapReference = null;
	private Bitmap getBitmap() {
		return bitmapReference != null ? bitmapReference.get() : null;
	}

	class ImageObj {
		ImageView imageView;
		boolean isSmall;
	}

	
	/**
     * @功能描述 加载图片
     * @param url 图片的访问地址
     * @param imageView 显示加载图片的控件
     * @param isSmall 未使用
     * @return 缓存中已有的图片，没有则返回null并在后台下载
     */
    public Bitmap loadImg(String url,ImageView imageView, boolean isSmall) {
    	
    	// The isSmall argument is ignored; this overload always passes isHeader as false, and
    	// loadImgBy never reads isHeader either.
    	return loadImgBy(url, imageView, false);
    	
    }
    
    /**
     * @功能描述 加载图片
     * @param url 图片的访问地址
     * @param imageView 显示加载图片的控件
     * @return 缓存中已有的图片，没有则返回null并在后台下载
     */
    public Bitmap loadImg(String url,ImageView imageView) {
    	return loadImgBy(url, imageView, true);
    }
    
    /**
     * @功能描述 加载图片
     * @param url 图片的访问地址
     * @param imageView 显示加载图片的控件
     * @return 缓存中已有的图片，没有则返回null并在后台下载
     */
    private Bitmap loadImgBy(final String url,final ImageView imageView, boolean isHeader) {
    	
    	
    	// mUrl and mImageView are instance fields shared by every call on this loader, so a later
    	// call overwrites them; the download thread and the handler therefore use this call's url
    	// and bitmap only.
    	mUrl = url;
    	mImageView = imageView;
    	
        if (TextUtils.isEmpty(mUrl)) {
            return null;
        }
        //先从文件缓存中读取
        String fileName = CommonTool.getMD5Str(url);
		// The extension is ".png" only when "png" is the last three characters,
		// case-insensitively; "a.PNG" gives ".png", while "a.png?x=1" gives ".jpg".
		if (url.toLowerCase().lastIndexOf("png") == url.length() - 3) {
			fileName += ".png"; 
		} else {
			fileName += ".jpg";
		}
        // Only a weak reference is held, so the bitmap can be collected between getBitmap() calls;
        // each call rereads the reference.
        bitmapReference=new WeakReference<Bitmap>((Bitmap) FileTool.readCacheFile(1, fileName, imageView.getContext(), 1));
        if (getBitmap() != null) {
        	// The tag records which URL the view currently expects, and the handler compares
        	// against it before setting the bitmap.
        	mImageView.setTag(R.layout.index, mUrl);
        	//返回缓存中的bitmap
        	return getBitmap();
        	
        } else {
        	// 没有，直接去网上读取
        	mImageView.setTag(R.layout.index, mUrl);
    		// Only the first view registered for a URL is kept; a second view asking for the same
    		// URL before the download finishes is not added.
    		if (!map.containsKey(mUrl)) {
    			map.put(mUrl, mImageView);
    		}
            new Thread() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        URL imageUrl = new URL(url);
                        conn = (HttpURLConnection) imageUrl.openConnection();
                        conn.setDoInput(true);
                        // A non-200 response skips decoding, and the map entry is then removed.
                        Bitmap bitmap = null;
                        if ((conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                            is = conn.getInputStream();
                      
                            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
                            // RGB_565 uses 2 bytes per pixel instead of 4, so a 400x300 image
                            // takes 240,000 bytes rather than 480,000.
                            bfoOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                            bfoOptions.inPurgeable = true;
                            bfoOptions.inInputShareable = true;

                            bitmap = BitmapFactory.decodeStream(is, null, bfoOptions);
                            //存文件缓存
                    		String fileName = CommonTool.getMD5Str(url);
                    		if (url.toLowerCase().lastIndexOf("png") == url.length() - 3) {
                    			fileName += ".png"; 
                    		} else {
                    			fileName += ".jpg";
                    		}
                            FileTool.write2CacheFile(1, fileName, bitmap, imageView.getContext(), 1);
                            is.close();
                            is = null;
                        }
                        
                        if (bitmap != null) {// 成功获取从网上下载图片
                        	
                        	// The message carries this download's bitmap, held strongly until it is
                        	// shown, and its URL.
                        	Message msg = loaderImageHandler.obtainMessage(LOAD_SUCCESS, bitmap);
                        	Bundle data = new Bundle();
                        	data.putString(IMAGE_URL, url);
                        	msg.setData(data);
                        	msg.sendToTarget();
                            
                        } else {
                        	
                        	map.remove(url);
                        	
                        	
                        }
                    } catch (Exception e) {
                    	map.remove(url);
                        e.printStackTrace();
                    } catch (OutOfMemoryError e1) {
                    	// After an OutOfMemoryError the map entry for url is not removed, so that
                    	// view stays registered for the URL.
                    	System.gc();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            
                        } finally{
                            if (conn != null) {
                                conn.disconnect();
                            }  
                        }
                    }  
                }
            }.start();
        }
        return null;
    }
    

    @SuppressLint("HandlerLeak")
    private Handler loaderImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOAD_SUCCESS:
                // Entries are removed once delivered, so a URL is only applied to a view once per
                // registration.
                String url = msg.getData().getString(IMAGE_URL);
                Bitmap bitmap = (Bitmap) msg.obj;
                ImageView iv = map.remove(url);
                if (iv != null) {
                    //这里判断是防止imageview的复用机制可能导致的图片错乱
                    if (bitmap != null) {
                    	
                    	//只有imageview的tag与图片的访问地址相同时才显示该图片
						if (url.equals(iv.getTag(R.layout.index))) {

							iv.setImageBitmap(bitmap);
						}
                    }
                }
                break;

            case SAVE_SUCCESS:
            	break;
            default:
                break;

            }
        };
    };
}
