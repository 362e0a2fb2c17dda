/*
 * Carries one message string, fixed at construction, to subscribers.
 */
package com.alletix.download.bean;

public class ToastEvent {
	private String msg;

	public ToastEvent(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
