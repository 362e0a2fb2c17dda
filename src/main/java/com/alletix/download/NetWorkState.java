/*
 * Classifies the active network as 1 for wifi, 2 for any other connected type and -1 when nothing
 * is connected. judgeNetState caches the result in NET_STATE, while isNetworkConnected asks afresh
 * and leaves NET_STATE untouched.
 */
package com.alletix.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态：1 wifi，2 移动网络，-1 无网络
 */
public class NetWorkState {
	public static int NET_STATE = -1;

	public static void judgeNetState(Context context) {
		NET_STATE = GetNetype(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return GetNetype(context) != -1;
	}

	public static int GetNetype(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
