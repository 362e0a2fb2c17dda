/*
 * Drives the lesson queue around DownloadService, which init starts once. Any local broadcast with
 * the queue action calls nextLesson. nextLesson posts a DownloadChanageEvent for the oldest paused
 * lesson of the current user, or a QueueIsDownloadCompleteEvent when there is none. A connectivity
 * receiver refreshes NetWorkState and posts a NetStateChanageEvent only when the network type
 * changes. getInstance returns null until init has run.
 */
package com.alletix.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.AddLessonToQueueEvent;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DownloadChanageEvent;
import com.alletix.download.bean.NetStateChanageEvent;
import com.alletix.download.bean.QueueIsDownloadCompleteEvent;
import com.alletix.download.bean.StopDownloadServiceEvent;
import com.alletix.icouse.IcString;
import com.alletix.icouse.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 下载队列：启动下载服务，课时下载结束后开始下一个等待的课时
 */
public class DownloaderLessonQueue {
	private static DownloaderLessonQueue instance;
	private Context context;

	private DownloaderLessonQueue(Context context) {
		this.context = context;
	}

	public static DownloaderLessonQueue getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new DownloaderLessonQueue(context.getApplicationContext());
		instance.context.startService(new Intent(instance.context, DownloadService.class));
		// Registering here lets onEventMainThread receive StopDownloadServiceEvent.
		EventBus.getDefault().register(instance);
		LocalBroadcastManager.getInstance(instance.context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogUtils.e("print", "队列收到：" + intent.getStringExtra(DownloadService.END));
				instance.nextLesson();
			}
		}, new IntentFilter("com.bwxt.queue.broadcast.receiver"));
		// 网络变化时通知下载服务
		instance.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Example: wifi (1) to mobile (2) posts connected=true, a loss of network (-1)
				// posts false, and a repeated broadcast with the same type posts nothing.
				int old = NetWorkState.NET_STATE;
				NetWorkState.judgeNetState(context);
				if (old != NetWorkState.NET_STATE) {
					EventBus.getDefault().post(new NetStateChanageEvent(NetWorkState.NET_STATE != -1));
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** 下载下一个等待中的课时，没有时通知队列已下载完 */
	private void nextLesson() {
		List<CacheDbBean> waiting = CacheDbCenter.getInstance(context).getCacheList(DbString.CACHE_PAUSE);
		if (waiting != null) {
			// The earliest-inserted paused lesson starts first. The list is never empty here,
			// because query returns null instead.
			CacheDbBean bean = waiting.get(0);
			EventBus.getDefault().post(new DownloadChanageEvent(bean.getCourseId(), bean.getLessonId(), bean.getBasePath(), false));
		} else {
			EventBus.getDefault().post(new QueueIsDownloadCompleteEvent());
		}
	}

	public void addLessonToQueue(String courseId, String lessonId, String basePath, String title, String posterUrl) {
		// vid, m3u8Path and memory start null and definition starts unset. Nothing is written to
		// the database here; that is left to the AddLessonToQueueEvent subscriber.
		CacheDbBean bean = new CacheDbBean(courseId, lessonId, basePath, null, null, posterUrl, title,
				DbString.CACHE_NULL, null, DbString.CACHE_PAUSE, IcString.userId);
		EventBus.getDefault().post(new AddLessonToQueueEvent(bean));
	}

	public void onEventMainThread(StopDownloadServiceEvent event) {
		context.stopService(new Intent(context, DownloadService.class));
	}
}
