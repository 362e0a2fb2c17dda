/*
 * Base for download workers: run only calls the subclass's startDownloading. isDownloading is
 * volatile, so a write from another thread is seen by the worker. The thread also holds the
 * DownloadUtil and DownloadTs helpers set on it.
 */
package com.alletix.download;

/**
 * 下载线程：DownloadService 的每个下载任务都在它的子类中执行
 */
public abstract class DownloadThread extends Thread {
	/** 置为false时，下载在当前片段完成后停止 */
	public volatile boolean isDownloading = true;
	private DownloadUtil downloadUtil;
	private DownloadTs downloadTs;

	abstract void startDownloading();

	@Override
	public void run() {
		startDownloading();
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloadUtil(DownloadUtil downloadUtil) {
		this.downloadUtil = downloadUtil;
	}

	public void setDownloadTs(DownloadTs downloadTs) {
		this.downloadTs = downloadTs;
	}

	public DownloadTs getDownloadTs() {
		return downloadTs;
	}
}
