/*
 * Reads the installed app's version code and name from PackageManager. If the package lookup
 * fails, they come back as 0 and an empty string.
 */
package com.alletix.icouse.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本信息
 */
public class CommonUtil {
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
