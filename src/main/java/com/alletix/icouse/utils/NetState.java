/*
 * Samples total received bytes once a second on the main looper, and turns the change into a
 * download speed and a quality grade for one static listener. getNetState records a starting
 * sample and schedules the loop. Each run reschedules itself until stopObtainNetState removes it.
 */
package com.alletix.icouse.utils;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 网速监测：每秒统计一次下载速度(kb/s)，在主线程回调网络质量
 */
public class NetState {
	public enum NetQuality {
		UNKNOWN, POOR, MODERATE, GOOD, EXCELLENT
	}

	private static final long INTERVAL = 1000;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static OnNetStateChanageListener listener;
	private static long lastBytes;
	private static long lastTime;

	private static final Runnable measure = new Runnable() {
		@Override
		public void run() {
			long bytes = TrafficStats.getTotalRxBytes();
			long now = SystemClock.uptimeMillis();
			NetQuality quality = NetQuality.UNKNOWN;
			double speed = 0;
			// 系统不支持流量统计时为UNKNOWN
			if (bytes != TrafficStats.UNSUPPORTED && lastBytes != TrafficStats.UNSUPPORTED && now > lastTime) {
				// Bytes over elapsed seconds: 300000 bytes in 1000 ms gives about 293 kb/s, graded
				// MODERATE (150 up to 550). The now > lastTime check keeps the divisor above zero.
				speed = (bytes - lastBytes) / 1024.0 / ((now - lastTime) / 1000.0);
				quality = speed < 150 ? NetQuality.POOR : speed < 550 ? NetQuality.MODERATE
						: speed < 2000 ? NetQuality.GOOD : NetQuality.EXCELLENT;
			}
			lastBytes = bytes;
			lastTime = now;
			if (listener != null) {
				listener.onNetStateChanage(quality, speed);
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	public static void setOnNetStateChanage(OnNetStateChanageListener listener) {
		NetState.listener = listener;
	}

	/** 开始监测（重复调用时重新开始） */
	public static void getNetState() {
		// Removing first keeps a repeat call from running two loops.
		handler.removeCallbacks(measure);
		lastBytes = TrafficStats.getTotalRxBytes();
		lastTime = SystemClock.uptimeMillis();
		handler.postDelayed(measure, INTERVAL);
	}

	/** 停止监测 */
	public static void stopObtainNetState() {
		handler.removeCallbacks(measure);
	}

	public interface OnNetStateChanageListener {
		void onNetStateChanage(NetQuality category, double downLoadSpeedByKb);
	}
}
