/*
 * Keeps one shared cache from a file path to a checked local file path, and hands results back
 * through a callback. loadImage returns a cached path at once while its soft reference still
 * holds. Otherwise it returns null and starts a thread that checks the file with loadBitmap,
 * caches the path and posts it through a Handler to LoadImageCallback.imageLoaded. clear empties
 * the cache, so the next request checks the disk again.
 */
package com.nornevik.wp.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncLoadImage {
	/**
	 * Created lazily by getInstance on first use and then reused for the rest of the process.
	 */
	private static AsyncLoadImage mInstance = null;
	// caching objects
	private Map<String,SoftReference<String>> mImagePathCache;
	
	private AsyncLoadImage(){
		this.mImagePathCache = new ConcurrentHashMap<String,SoftReference<String>>();
	}
	
	public static AsyncLoadImage getInstance(){
		if(AsyncLoadImage.mInstance==null)
			AsyncLoadImage.mInstance = new AsyncLoadImage();
		return AsyncLoadImage.mInstance;
	}
	
	public String loadImage(final String path, final LoadImageCallback loadImageCallback){
		if (mImagePathCache.containsKey(path))
        {   // if image is cached, return cached data 
            SoftReference<String> sImagePath = mImagePathCache.get(path);
            // The garbage collector may clear a soft reference under memory pressure; a null here
            // falls through to a fresh load.
            String imagePath = sImagePath.get();
            if (imagePath != null) 
            {
                return imagePath;
            }
        }
	    // asyn load
	    final Handler imageCallbackHandler = new Handler()
        {   // receiving callback
            public void handleMessage(Message message)
            {
                loadImageCallback.imageLoaded((String) message.obj, path);
            }
        };
        // Start a thread to check the local image file
        new Thread()
        {   
        	public void run()
            {
        		String imagePath = loadBitmap(path);
                // A missing or empty file caches nothing and fires no callback, so the caller is
                // never notified.
                if (imagePath != null) 
                {	// soft reference
                    mImagePathCache.put(path, new SoftReference<String>(imagePath));
                    // fire callback
                    Message message = imageCallbackHandler.obtainMessage(0, imagePath);
                    imageCallbackHandler.sendMessage(message);
                }
            }
        }.start();
        // Null tells the caller the result, if any, will come later through the callback.
        return null;
	}
	
	/**
     * 直接从本地加载bitmap
     */
    public static String loadBitmap(final String path) 
    {
        try
        {
        	File file = new File(path);
            // A zero-byte file counts as absent, and any exception also yields null.
            if (file.exists() && file.length()>0) 
            {	// direct read from sdcard
                return path; 
            } 
        }catch(Exception ex){}
        return null;
    }
	
	/** Remove all caches. */
    public void clear()
    {
        mImagePathCache.clear();
    }
    
    /** Callback for image loading */
    public interface LoadImageCallback
    {
        void imageLoaded(String bitmapPath, String path);
    }

}
