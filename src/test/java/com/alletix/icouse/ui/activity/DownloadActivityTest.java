/*
 * Drives the lesson download engine against the course server and checks the cache screen that
 * DownloadActivity builds from the engine's database rows. Each test logs in a new user id, starts
 * the download service on Wi-Fi and registers for EventBus events. queue adds a lesson and polls
 * its row until it reaches a given state. Meanwhile the hold latch blocks the engine's progress
 * event at the holdAt segment, so a download can be caught mid-way. open then builds
 * DownloadActivity for that user, and the tests click items and buttons and check rows, files,
 * labels and posted change events.
 */
package com.alletix.icouse.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.DownloaderLessonQueue;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DownloadChanageEvent;
import com.alletix.download.bean.UpdateProgressEvent;
import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.alletix.icouse.widget.DownloadCompeteItem;
import com.alletix.icouse.widget.DownloadShowItem;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "My cache": the lessons downloading and cached for a user, as the download engine leaves them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private Context app;
    /**
     * hold, when set, blocks the thread posting the UpdateProgressEvent whose last file is holdAt.
     * Both fields are volatile so that thread sees replacements made by the test thread.
     */
    private volatile CountDownLatch hold;
    private volatile String holdAt = "/seg-1.ts";
    /**
     * Collects the DownloadChanageEvents posted while this test is registered.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void login() {
        app = RuntimeEnvironment.getApplication();
        // A nanoTime-based id gives each test a user id of its own.
        IcString.userId = "m" + System.nanoTime();
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("key", "NEEDSTOKEN").putString("value", "tok-" + IcString.userId).commit();
        Host.network(ConnectivityManager.TYPE_WIFI);
        Host.startService();
        // EventBus delivers to the onEvent methods below, choosing each by its parameter type.
        EventBus.getDefault().register(this);
    }

    /** Holds the download after the segment holdAt (the second unless told) while a test looks at it. */
    public void onEvent(UpdateProgressEvent event) throws InterruptedException {
        // Copying hold to a local keeps the null check and the await on the same latch if the test
        // swaps it in between.
        CountDownLatch latch = hold;
        if (holdAt.equals(event.getLastFileName()) && latch != null) {
            latch.await();
        }
    }

    public void onEvent(DownloadChanageEvent event) {
        events.add(event);
    }

    private CacheDbBean row(String lessonId) {
        List<CacheDbBean> rows = CacheDbCenter.getInstance(app).getCacheList("1", lessonId);
        // Returns null where getCacheList gives null for a lesson with no row; otherwise it
        // returns the first row.
        return rows == null ? null : rows.get(0);
    }

    private void queue(final String lessonId, final int state) throws Exception {
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", lessonId, IcString.HOME_PAGE + IcString.DOWNLOAD_BASE_PATH, "课" + lessonId, "poster");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // For the downloading state the poll also waits until the engine is parked at the
                // held segment. For example, holdAt /seg-1.ts matches lastTsName seg-1.ts once the
                // slash is added, so later checks see a progress that cannot move.
                return row(lessonId) != null && row(lessonId).getState() == state
                        && (state != DbString.CACHE_DOWNLOADING || holdAt.equals("/" + row(lessonId).getLastTsName()));
            }
        });
    }

    private DownloadActivity open() {
        Intent intent = new Intent(app, DownloadActivity.class).putExtra("userId", IcString.userId);
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    @Test
    public void listsDownloadingAndCachedLessonsPausesAllStartsAllAndDeletes() throws Exception {
        // Lessons 11 and 12 finish, and lesson 14 is held after holdAt /seg-1.ts.
        queue("11", DbString.CACHE_END);
        queue("12", DbString.CACHE_END);
        hold = new CountDownLatch(1);
        queue("14", DbString.CACHE_DOWNLOADING);
        DownloadActivity activity = open();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.download_list);
        // The downloading lesson comes first, with 50 progress. Next is a view showing the course
        // title in cache_state, then the two complete items.
        assertEquals(4, list.getChildCount());
        assertEquals("第四课", Host.text(list.getChildAt(0), R.id.download_title));
        assertEquals("下载中", Host.text(list.getChildAt(0), R.id.download_state));
        assertEquals(50, ((ProgressBar) list.getChildAt(0).findViewById(R.id.download_progress)).getProgress());
        assertEquals("Java 入门", Host.text(list.getChildAt(1), R.id.cache_state));
        assertTrue(list.getChildAt(2) instanceof DownloadCompeteItem && list.getChildAt(3) instanceof DownloadCompeteItem);

        // Pause is clicked while the engine is still held and only then released. The row must end
        // stopped, the label paused, and isPause stored in the state preferences.
        activity.findViewById(R.id.pause_all_btn).performClick();
        hold.countDown();
        assertEquals(DbString.CACHE_STOP, row("14").getState());
        assertEquals("已暂停", Host.text(list.getChildAt(0), R.id.download_state));
        assertTrue(app.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("isPause", false));
        // Clearing hold before start all lets lesson 14 run to the end without blocking again.
        hold = null;
        activity.findViewById(R.id.start_all_btn).performClick();
        queue("14", DbString.CACHE_END);

        // Child 3 is lesson 12's complete item; tapping it starts FullActivity with that row's
        // m3u8 path.
        list.getChildAt(3).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(row("12").getM3u8Path(), play.getStringExtra("path"));

        final File m3u8 = new File(row("11").getM3u8Path());
        // The segment directory sits beside the m3u8 and is named by course, lesson and vid.
        // Deleting child 2, lesson 11, must remove both files and the row.
        final File segments = new File(m3u8.getParent(), "courseId=1&lessonId=11&vid=v11");
        list.getChildAt(2).findViewById(R.id.complete_delete).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !m3u8.exists() && !segments.exists();
            }
        });
        assertNull(row("11"));
    }

    @Test
    public void aDownloadingRowPausedByATapStaysPausedAndIsDeleted() throws Exception {
        // This test holds at segment 0, so the item can be captured while lesson 11 is still
        // downloading.
        holdAt = "/seg-0.ts";
        hold = new CountDownLatch(1);
        queue("11", DbString.CACHE_DOWNLOADING);
        DownloadActivity activity = open();
        DownloadShowItem item = (DownloadShowItem) ((LinearLayout) activity.findViewById(R.id.download_list)).getChildAt(0);
        // the next segment's progress is held until after the pause, so it reaches the row late
        CountDownLatch first = hold;
        // The second latch is in place before the first is released, so the engine cannot pass
        // seg-1 unheld.
        holdAt = "/seg-1.ts";
        hold = new CountDownLatch(1);
        first.countDown();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "seg-1.ts".equals(row("11").getLastTsName());
            }
        });
        item.performClick();
        // The pause is checked on the database row, because the item's own label would be reached
        // later by the held seg-1 progress event.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row("11").getState() == DbString.CACHE_STOP;
            }
        });
        // Releasing the held progress after the pause checks that the late event leaves the label
        // at 已暂停.
        hold.countDown();
        Host.settle();
        assertEquals("已暂停", Host.text(item, R.id.download_state));
        final File m3u8 = new File(row("11").getM3u8Path());
        item.findViewById(R.id.download_delete).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !m3u8.exists();
            }
        });
        assertNull(row("11"));
        // Deleting the only downloading item leaves the list empty.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.download_list)).getChildCount());
    }

    @Test
    public void itemsShowTheirStateAndATapStartsAWaitingLesson() {
        // Labels are listed in the same order as states. The progress field 100-25.0 must show as
        // 25 on every item's bar.
        String[] texts = {"下载中", "等待中", "已暂停", "下载失败"};
        int[] states = {DbString.CACHE_DOWNLOADING, DbString.CACHE_PAUSE, DbString.CACHE_STOP, DbString.CACHE_FAIL};
        for (int i = 0; i < states.length; i++) {
            DownloadShowItem item = new DownloadShowItem(app, new CacheDbBean("1", "1" + i, "base", "v", null, "p", "t",
                    DbString.CACHE_NULL, "100-25.0", states[i], IcString.userId));
            assertEquals(texts[i], Host.text(item, R.id.download_state));
            assertEquals(25, ((ProgressBar) item.findViewById(R.id.download_progress)).getProgress());
            // Only the waiting item is tapped, at i = 1, so its lesson id is 11. The tap must post
            // one DownloadChanageEvent for 11 with isOnlyOne set and switch the label to 下载中.
            if (states[i] == DbString.CACHE_PAUSE) {
                item.performClick();
                assertEquals("11", ((DownloadChanageEvent) events.get(0)).getLessonId());
                assertTrue(((DownloadChanageEvent) events.get(0)).isOnlyOne());
                assertEquals("下载中", Host.text(item, R.id.download_state));
            }
        }
        assertFalse(events.isEmpty());
    }
}
