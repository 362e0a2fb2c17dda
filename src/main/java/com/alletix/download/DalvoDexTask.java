/*
 * Runs one blocking request on a new thread and delivers the outcome on the main thread. An
 * IRequest is paired with an IRequestCallback, and a null result counts as failure. An
 * IDownLoadRequest is paired with an IDownloadListener, and only a File result counts as success.
 * The start and progress calls the download makes on the worker thread are reposted to the main
 * thread through a wrapper listener.
 */
package com.alletix.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * 后台任务：请求在子线程执行，结果回调在主线程
 */
public class DalvoDexTask {
	/**
	 * Bound to the main looper, so every posted Runnable runs on the UI thread, whichever thread
	 * posts it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IRequest request;
	private IDownLoadRequest downLoadRequest;
	private IRequestCallback callback;
	private IDownloadListener downloadListener;

	public DalvoDexTask(IRequest request, IRequestCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	public DalvoDexTask(IDownLoadRequest request, IDownloadListener listener) {
		this.downLoadRequest = request;
		this.downloadListener = listener;
	}

	public void execute() {
		// Each call starts a separate thread, so calling execute twice runs the request twice.
		new Thread() {
			@Override
			public void run() {
				final Object result = request != null ? request.doRequest() : downLoadRequest.doRequest(mainThreadListener());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							if (result == null) {
								callback.error("请求失败");
							} else {
								callback.success(result);
							}
						} else if (downloadListener != null) {
							// Any other result, null included, is reported as a failure.
							if (result instanceof File) {
								downloadListener.completed((File) result);
							} else {
								downloadListener.error("下载失败");
							}
						}
					}
				});
			}
		}.start();
	}

	/** 把下载开始和进度转到主线程 */
	private IDownloadListener mainThreadListener() {
		return new IDownloadListener() {
			@Override
			public void start() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadListener != null) downloadListener.start();
					}
				});
			}

			@Override
			public void upgradeProgress(final float progressPer, final String currLength) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadListener != null) downloadListener.upgradeProgress(progressPer, currLength);
					}
				});
			}

			// Left empty because execute takes the final outcome from doRequest's return value, so
			// completion or error reported through this wrapper is dropped.
			@Override
			public void completed(File file) {
			}

			@Override
			public void error(String msg) {
			}
		};
	}

	public interface IRequest {
		Object doRequest();
	}

	public interface IDownLoadRequest {
		Object doRequest(IDownloadListener listener);
	}

	public interface IRequestCallback {
		void success(Object object);

		void error(String msg);
	}

	public interface IDownloadListener {
		void start();

		void upgradeProgress(float progressPer, String currLength);

		void completed(File file);

		void error(String msg);
	}
}
