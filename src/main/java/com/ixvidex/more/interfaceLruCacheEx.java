/*
 * Contract for a string-keyed bitmap memory cache: add, get, remove one, clear all, and print
 * cache information.
 */
package com.ixvidex.more;

import android.graphics.Bitmap;

//LruCache扩展接口类
public interface interfaceLruCacheEx {
	void addBitmapToMemoryCache(String key, Bitmap bitmap);
	Bitmap getBitmapFromMemCache(String key);
	void removeBitmap(String key);
    void clearAllBtimap();
	void printCacheInfo();
}
