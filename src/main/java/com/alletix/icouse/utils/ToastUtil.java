/*
 * Posts each message as a ToastEvent on the default EventBus, so any thread can ask for a toast
 * that a ToastEvent subscriber then displays.
 */
package com.alletix.icouse.utils;

import com.alletix.download.bean.ToastEvent;

import de.greenrobot.event.EventBus;

/**
 * 可在任意线程调用的提示：发送ToastEvent，由界面显示
 */
public class ToastUtil {
	private static ToastUtil instance = new ToastUtil();

	public static ToastUtil getInstance() {
		return instance;
	}

	public void toastMsg(String msg) {
		EventBus.getDefault().post(new ToastEvent(msg));
	}
}
