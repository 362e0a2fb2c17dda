/*
 * DownloadActivity ignores the carried View and rebuilds its whole list.
 */
package com.alletix.icouse.bean;

import android.view.View;

/**
 * 从缓存列表中移除一项
 */
public class RemoveViewEvent {
	public View view;

	public RemoveViewEvent(View view) {
		this.view = view;
	}
}
