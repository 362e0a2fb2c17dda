/*
 * Carries one queue entry, built by DownloaderLessonQueue.addLessonToQueue, to its subscriber.
 */
package com.alletix.download.bean;

public class AddLessonToQueueEvent {
	private CacheDbBean bean;

	public AddLessonToQueueEvent(CacheDbBean bean) {
		this.bean = bean;
	}

	public CacheDbBean getBean() {
		return bean;
	}
}
