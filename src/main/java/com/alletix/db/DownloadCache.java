/*
 * Process-wide in-memory maps: lesson data under string keys and poster bitmaps under their URLs.
 * Entries stay until replaced, and the plain HashMaps do no locking.
 */
package com.alletix.db;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存缓存：课程数据和课程海报
 */
public class DownloadCache {
	public static Map<String, Object> lessonMsg = new HashMap<String, Object>();
	private static Map<String, Bitmap> posters = new HashMap<String, Bitmap>();

	public static Object getLessonMsg(String key) {
		return lessonMsg.get(key);
	}

	public static Bitmap getPosters(String url) {
		return posters.get(url);
	}

	public static void addPosters(String url, Bitmap bitmap) {
		posters.put(url, bitmap);
	}
}
