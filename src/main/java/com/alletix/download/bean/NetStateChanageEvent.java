/*
 * Posted by the queue's connectivity receiver; connected is false only for state -1.
 */
package com.alletix.download.bean;

public class NetStateChanageEvent {
	private boolean connected;

	public NetStateChanageEvent(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
