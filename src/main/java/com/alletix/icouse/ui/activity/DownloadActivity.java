/*
 * Shows the current user's cache as one vertical list that is rebuilt from the database on each
 * change. showList places unfinished lessons first, by state, then completed lessons under course
 * title headers. The pause-all and start-all buttons post queue events and redraw at once.
 * NotifyDownloadActivityEvent and RemoveViewEvent trigger the same full redraw while the activity
 * is registered, from initView until onDestroy.
 */
package com.alletix.icouse.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.PauseQueueEvent;
import com.alletix.download.bean.StartQueueEvent;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.alletix.icouse.bean.NotifyDownloadActivityEvent;
import com.alletix.icouse.bean.RemoveViewEvent;
import com.alletix.icouse.widget.DownloadCompeteItem;
import com.alletix.icouse.widget.DownloadShowItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的缓存：正在缓存的课时，以及按课程分组的已完成课时
 */
public class DownloadActivity extends BaseActivity {
    private LinearLayout listLayout;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_download;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // An optional "userId" extra replaces the global user id, which changes whose rows the
        // queue and every CacheDbCenter call use from then on.
        String userId = getIntent().getStringExtra("userId");
        if (userId != null) {
            IcString.userId = userId;
        }
        listLayout = (LinearLayout) findViewById(R.id.download_list);
        findViewById(R.id.pause_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The redraw runs right after posting, so it shows only the states subscribers
                // have written to the database by then.
                EventBus.getDefault().post(new PauseQueueEvent());
                showList();
            }
        });
        findViewById(R.id.start_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new StartQueueEvent());
                showList();
            }
        });
        EventBus.getDefault().register(this);
        showList();
    }

    @Override
    public void chanageBar() {
    }

    private void showList() {
        listLayout.removeAllViews();
        CacheDbCenter db = CacheDbCenter.getInstance(this);
        // The download thread changes a row's state at any time; holding the database's lock
        // while reading keeps a row from slipping between two of these queries.
        synchronized (db) {
            // Fixed display order: downloading, paused, stopped, then failed; inside each state,
            // rows keep _id order.
            int[] states = {DbString.CACHE_DOWNLOADING, DbString.CACHE_PAUSE, DbString.CACHE_STOP, DbString.CACHE_FAIL};
            for (int state : states) {
                List<CacheDbBean> list = db.getCacheList(state);
                // null means there are no rows in that state, since query never returns an empty
                // list.
                if (list != null) {
                    for (CacheDbBean bean : list) {
                        listLayout.addView(new DownloadShowItem(this, bean));
                    }
                }
            }
            // 已完成的按课程分组
            List<CacheDbBean> complete = db.getCacheList(DbString.CACHE_END);
            if (complete != null) {
                // LinkedHashMap keeps courses in the order of their first completed row; for
                // example, rows of courses A, B, A give group A with two items, then group B.
                Map<String, List<CacheDbBean>> courses = new LinkedHashMap<String, List<CacheDbBean>>();
                for (CacheDbBean bean : complete) {
                    if (!courses.containsKey(bean.getCourseId())) {
                        courses.put(bean.getCourseId(), new ArrayList<CacheDbBean>());
                    }
                    courses.get(bean.getCourseId()).add(bean);
                }
                for (Map.Entry<String, List<CacheDbBean>> course : courses.entrySet()) {
                    // The header shows the title saved under the course id in the "courseTitle"
                    // preferences, or an empty text when none was stored.
                    View head = getLayoutInflater().inflate(R.layout.download_complete_head_item, listLayout, false);
                    ((TextView) head.findViewById(R.id.cache_state)).setText(
                            getSharedPreferences("courseTitle", Context.MODE_PRIVATE).getString(course.getKey(), ""));
                    listLayout.addView(head);
                    for (CacheDbBean bean : course.getValue()) {
                        listLayout.addView(new DownloadCompeteItem(this, bean, false));
                    }
                }
            }
        }
    }

    public void onEventMainThread(NotifyDownloadActivityEvent event) {
        showList();
    }

    public void onEventMainThread(RemoveViewEvent event) {
        showList();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus from holding this activity and calling showList after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
