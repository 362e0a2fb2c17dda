/*
 * Writes error-level log lines; all of them are silenced when isDebug is false.
 */
package com.alletix.icouse.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {
	public static boolean isDebug = true;

	public static void e(String tag, String msg) {
		if (isDebug) {
			// A null msg is logged as the text null.
			Log.e(tag, "" + msg);
		}
	}
}
