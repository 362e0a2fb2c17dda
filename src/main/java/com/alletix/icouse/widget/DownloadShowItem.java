/*
 * Shows one unfinished cached lesson with its title, a state label and a progress bar, and keeps
 * them current from UpdateProgressEvent while attached to a window. A tap posts a pause or a
 * download-change event for the lesson and updates the label at once, without waiting for the
 * engine; the delete button removes the row and files and posts events. The state field is this
 * view's own copy, and it decides what a tap does.
 */
package com.alletix.icouse.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.DalvoDexTask;
import com.alletix.download.DownloadUtil;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DeleteAndRunEvent;
import com.alletix.download.bean.DownloadChanageEvent;
import com.alletix.download.bean.PausedownloadEvent;
import com.alletix.download.bean.UpdateProgressEvent;
import com.alletix.icouse.R;
import com.alletix.icouse.bean.NotifyDownloadActivityEvent;

import de.greenrobot.event.EventBus;

/**
 * 未完成缓存的课时：标题、状态、进度；点击暂停或开始，可删除
 */
public class DownloadShowItem extends LinearLayout {
	private CacheDbBean bean;
	private int state;
	private TextView stateTv;
	private ProgressBar progressBar;

	public DownloadShowItem(Context context, CacheDbBean bean) {
		super(context);
		this.bean = bean;
		LayoutInflater.from(context).inflate(R.layout.download_show_item, this);
		((TextView) findViewById(R.id.download_title)).setText(bean.getTitle());
		stateTv = (TextView) findViewById(R.id.download_state);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		// 进度存为 "大小-百分比"
		String memory = bean.getMemory();
		if (memory != null && memory.split("-").length == 2) {
			// The percentage is truncated, e.g. 100-50.7 sets progress 50.
			progressBar.setProgress((int) Float.parseFloat(memory.split("-")[1]));
		}
		setState(bean.getState());
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == DbString.CACHE_DOWNLOADING) {
					EventBus.getDefault().post(new PausedownloadEvent(DownloadShowItem.this.bean.getCourseId(), DownloadShowItem.this.bean.getLessonId()));
					setState(DbString.CACHE_STOP);
				} else {
					// Waiting, failed and stopped rows all restart through a download-change
					// event.
					EventBus.getDefault().post(new DownloadChanageEvent(DownloadShowItem.this.bean.getCourseId(),
							DownloadShowItem.this.bean.getLessonId(), DownloadShowItem.this.bean.getBasePath(), true));
					setState(DbString.CACHE_DOWNLOADING);
				}
			}
		});
		findViewById(R.id.download_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
	}

	private void delete() {
		CacheDbCenter.getInstance(getContext()).delete(bean.getCourseId(), bean.getLessonId());
		// Only a row this view shows as downloading posts DeleteAndRunEvent; its database row has
		// already been deleted above.
		if (state == DbString.CACHE_DOWNLOADING) {
			EventBus.getDefault().post(new DeleteAndRunEvent(bean.getCourseId(), bean.getLessonId()));
		}
		// A lesson with no saved playlist path has nothing to pass, so the file deletion is
		// skipped.
		if (!TextUtils.isEmpty(bean.getM3u8Path())) {
			DownloadUtil.deleteAllFile(new DalvoDexTask.IRequestCallback() {
				@Override
				public void success(Object object) {
				}

				@Override
				public void error(String msg) {
				}
			}, bean.getM3u8Path());
		}
		EventBus.getDefault().post(new NotifyDownloadActivityEvent());
	}

	private void setState(int state) {
		this.state = state;
		switch (state) {
			case DbString.CACHE_DOWNLOADING:
				stateTv.setText("下载中");
				break;
			// CACHE_PAUSE is labelled as waiting; CACHE_STOP falls to the default and reads as
			// paused.
			case DbString.CACHE_PAUSE:
				stateTv.setText("等待中");
				break;
			case DbString.CACHE_FAIL:
				stateTv.setText("下载失败");
				break;
			default:
				stateTv.setText("已暂停");
				break;
		}
	}

	public void onEventMainThread(UpdateProgressEvent event) {
		// Progress for other lessons arrives on the same bus and is skipped by matching both ids.
		if (bean.getCourseId().equals(event.getCourseId()) && bean.getLessonId().equals(event.getLessonId())) {
			progressBar.setProgress((int) event.getProgress());
			// 用户暂停后仍会收到正在下载的那一片的进度，保持已暂停
			if (state != DbString.CACHE_STOP) {
				setState(DbString.CACHE_DOWNLOADING);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on attach and unregistered on detach, so only attached views receive
		// progress, and each attach is paired with one detach.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		EventBus.getDefault().unregister(this);
		super.onDetachedFromWindow();
	}
}
