/*
 * Shows one fully cached lesson with its title and its size in megabytes. Tapping opens
 * FullActivity with the stored playlist path, course, lesson and definition for offline play. The
 * delete button removes the lesson's files and database row, then posts a RemoveViewEvent carrying
 * this view so that a listener can take it out of the list.
 */
package com.alletix.icouse.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alletix.db.CacheDbCenter;
import com.alletix.download.DalvoDexTask;
import com.alletix.download.DownloadUtil;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.icouse.R;
import com.alletix.icouse.bean.RemoveViewEvent;
import com.alletix.icouse.ui.activity.FullActivity;

import de.greenrobot.event.EventBus;

/**
 * 已完成缓存的课时：标题和大小；点击离线播放，可删除
 */
public class DownloadCompeteItem extends LinearLayout {
	private CacheDbBean bean;

	/**
	 * @param inCourse 是否显示在课程页的缓存列表中
	 */
	public DownloadCompeteItem(Context context, CacheDbBean bean, boolean inCourse) {
		super(context);
		this.bean = bean;
		LayoutInflater.from(context).inflate(R.layout.download_complete_item, this);
		((TextView) findViewById(R.id.complete_title)).setText(bean.getTitle());
		// 大小存为 "字节数-100.0"
		String memory = bean.getMemory();
		// Only a value with exactly one dash is shown; e.g. 52428800-100.0 gives 52428800 / 1024 /
		// 1024 = 50.00M, formatted in the default locale. Otherwise the size text stays as the
		// layout sets it.
		if (memory != null && memory.split("-").length == 2) {
			((TextView) findViewById(R.id.complete_size)).setText(String.format("%.2fM", Long.parseLong(memory.split("-")[0]) / 1024f / 1024f));
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FullActivity.class);
				intent.putExtra("path", DownloadCompeteItem.this.bean.getM3u8Path());
				intent.putExtra("courseId", DownloadCompeteItem.this.bean.getCourseId());
				intent.putExtra("lessonId", DownloadCompeteItem.this.bean.getLessonId());
				intent.putExtra("definition", DownloadCompeteItem.this.bean.getDefinition());
				getContext().startActivity(intent);
			}
		});
		findViewById(R.id.complete_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both callbacks are empty; the row deletion and the event below follow as soon as
				// this call returns.
				DownloadUtil.deleteAllFile(new DalvoDexTask.IRequestCallback() {
					@Override
					public void success(Object object) {
					}

					@Override
					public void error(String msg) {
					}
				}, DownloadCompeteItem.this.bean.getM3u8Path());
				CacheDbCenter.getInstance(getContext()).delete(DownloadCompeteItem.this.bean.getCourseId(), DownloadCompeteItem.this.bean.getLessonId());
				EventBus.getDefault().post(new RemoveViewEvent(DownloadCompeteItem.this));
			}
		});
	}
}
