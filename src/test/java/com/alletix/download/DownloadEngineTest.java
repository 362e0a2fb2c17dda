/*
 * Drives the download path end to end. Lessons join the queue, and DownloadService fetches
 * playlists and segments from the course server over HTTP on background threads. Each test then
 * polls the cache database through Host.waitFor until a row reaches the state it expects. A fresh
 * user id per test keeps rows from earlier tests out of the queries. The catch-all subscriber
 * records every event and can park the downloading thread on the second segment's progress, so a
 * test can change the network or pause the queue at a known point.
 */
package com.alletix.download;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.PauseQueueEvent;
import com.alletix.download.bean.QueueIsDownloadCompleteEvent;
import com.alletix.download.bean.StartQueueEvent;
import com.alletix.download.bean.ToastEvent;
import com.alletix.download.bean.UpdateProgressEvent;
import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download engine as the app joins it: the queue, DownloadService and the course server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    private Context app;
    private ServiceController<DownloadService> service;
    private String basePath;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Non-null only while a test wants the download held; volatile because the downloading thread
     * reads it.
     */
    private volatile CountDownLatch holdAfterSecondSegment;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // Unique per run, so rows left by earlier tests belong to another user.
        IcString.userId = "u" + System.nanoTime();
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("key", "NEEDSTOKEN").putString("value", "tok-" + IcString.userId).commit();
        // Starts each test with the queue not paused.
        app.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putBoolean("isPause", false).commit();
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Built from the intent the app asked Android to start, as on a phone.
        service = Robolectric.buildService(DownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        basePath = IcString.HOME_PAGE + IcString.DOWNLOAD_BASE_PATH;
        EventBus.getDefault().register(this);
    }

    @After
    public void stopService() {
        EventBus.getDefault().unregister(this);
        service.destroy();
    }

    public void onEvent(Object event) {
        // Toasts are kept as their text and other events as their class, so tests can match them
        // with contains.
        events.add(event instanceof ToastEvent ? ((ToastEvent) event).getMsg() : event.getClass());
        // Read once, so a test clearing the field between the check and the await can't cause a
        // null.
        CountDownLatch hold = holdAfterSecondSegment;
        // EventBus calls onEvent on the posting thread, so awaiting here holds the downloader
        // after seg-1, the second segment, until the test counts down.
        if (event instanceof UpdateProgressEvent && "/seg-1.ts".equals(((UpdateProgressEvent) event).getLastFileName()) && hold != null) {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private CacheDbBean row(String lessonId) {
        List<CacheDbBean> rows = CacheDbCenter.getInstance(app).getCacheList("1", lessonId);
        // getCacheList gives null rather than an empty list when no row matches.
        return rows == null ? null : rows.get(0);
    }

    private void waitForState(final String lessonId, final int state) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(lessonId) != null && row(lessonId).getState() == state;
            }
        });
    }

    private void assertCached(String lessonId) {
        CacheDbBean bean = row(lessonId);
        assertEquals(DbString.CACHE_END, bean.getState());
        assertTrue(bean.getMemory(), bean.getMemory().endsWith("-100.0"));
        File m3u8 = new File(bean.getM3u8Path());
        assertEquals(4, DownloadTestUtil.completeTest(m3u8, null, null, null));
        assertEquals(4, new File(IcString.getVideoPath(), "courseId=1&lessonId=" + lessonId + "&vid=v" + lessonId).list().length);
    }

    @Test
    public void twoQueuedLessonsAreCachedOneAfterTheOther() throws Exception {
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "11", basePath, "第一课", "poster");
        // Waiting until the first lesson is downloading makes the second one join a running queue
        // rather than start it.
        waitForState("11", DbString.CACHE_DOWNLOADING);
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "12", basePath, "第二课", "poster");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(QueueIsDownloadCompleteEvent.class);
            }
        });
        assertCached("11");
        assertCached("12");
        // The course title fetched from the course server is stored under the course id.
        assertEquals("Java 入门", app.getSharedPreferences("courseTitle", Context.MODE_PRIVATE).getString("1", null));
    }

    @Test
    public void aPlaylistWithAGapFailsAndTheQueueMovesOn() throws Exception {
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "13", basePath, "第三课", "poster");
        waitForState("13", DbString.CACHE_DOWNLOADING);
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "11", basePath, "第一课", "poster");
        // Lesson 13's playlist has a gap, so its row is gone while the queue goes on to lesson 11.
        waitForState("11", DbString.CACHE_END);
        assertNull(row("13"));
        assertCached("11");
    }

    @Test
    public void losingTheNetworkPausesAndReconnectingResumes() throws Exception {
        holdAfterSecondSegment = new CountDownLatch(1);
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "11", basePath, "第一课", "poster");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row("11") != null && "seg-1.ts".equals(row("11").getLastTsName());
            }
        });
        // -1 means no network; the download is held at seg-1 while the network drops.
        Host.network(-1);
        waitForState("11", DbString.CACHE_PAUSE);
        holdAfterSecondSegment.countDown();
        // After the release, the held segment's progress must not turn the row back to
        // downloading.
        Thread.sleep(300);
        assertEquals(DbString.CACHE_PAUSE, row("11").getState());
        holdAfterSecondSegment = null;

        Host.network(ConnectivityManager.TYPE_WIFI);
        waitForState("11", DbString.CACHE_END);
        assertCached("11");
        // seg-0 of the definition-3 playlist is fetched once, so reconnecting resumes rather than
        // restarting.
        assertEquals(1, Host.requests("/hls/1/11/3/seg-0.ts"));
    }

    @Test
    public void pausingTheQueueStopsItsRowsAndStartingResumes() throws Exception {
        holdAfterSecondSegment = new CountDownLatch(1);
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "11", basePath, "第一课", "poster");
        waitForState("11", DbString.CACHE_DOWNLOADING);
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "12", basePath, "第二课", "poster");
        // The second lesson waits in CACHE_PAUSE behind the first.
        waitForState("12", DbString.CACHE_PAUSE);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "seg-1.ts".equals(row("11").getLastTsName());
            }
        });
        // The pause arrives while the first lesson is held; releasing the hold then lets its
        // thread see the pause.
        EventBus.getDefault().post(new PauseQueueEvent());
        holdAfterSecondSegment.countDown();
        waitForState("11", DbString.CACHE_STOP);
        // Both the running and the waiting row end up stopped, and the pause is kept in
        // preferences.
        assertEquals(DbString.CACHE_STOP, row("12").getState());
        assertTrue(app.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("isPause", false));
        holdAfterSecondSegment = null;

        EventBus.getDefault().post(new StartQueueEvent());
        // Waiting for lesson 12 and then checking lesson 11 confirms that both resumed.
        waitForState("12", DbString.CACHE_END);
        assertCached("11");
    }

    @Test
    public void aStoppedLessonResumesOnceInACommaLocaleHoweverManyStartsArrive() throws Exception {
        CacheDbCenter.getInstance(app).insert(new CacheDbBean("1", "11", basePath, "v11", null, "poster", "第一课",
                DbString.CACHE_NULL, "100-50.0", DbString.CACHE_STOP, IcString.userId));
        int playlistRequests = Host.requests("/hls/1/11/3.m3u8");
        java.util.Locale locale = java.util.Locale.getDefault();
        // A comma-decimal locale, restored in finally so later tests run in the previous one.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            EventBus.getDefault().post(new StartQueueEvent());
            // A second start right after the first must not fetch the lesson twice.
            EventBus.getDefault().post(new StartQueueEvent());
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return events.contains(QueueIsDownloadCompleteEvent.class);
                }
            });
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // assertCached requires the memory to end in -100.0 with a dot, although it was written
        // under the comma locale.
        assertCached("11");
        // Exactly one more playlist fetch shows that the two starts made one download.
        assertEquals(playlistRequests + 1, Host.requests("/hls/1/11/3.m3u8"));
    }

    @Test
    public void anUnreachableServerToastsAndTheAppKeepsRunning() throws Exception {
        Host.stopServer();
        try {
            // With the server stopped, this lesson's request fails and the app shows its
            // internal-error toast.
            DownloaderLessonQueue.getInstance().addLessonToQueue("1", "11", basePath + "?down", "第一课", "poster");
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return events.contains("系统内部错误");
                }
            });
        } finally {
            // Restarted in finally on the same port so that later tests reach it.
            Host.server();
        }
        DownloaderLessonQueue.getInstance().addLessonToQueue("1", "12", basePath, "第二课", "poster");
        // A later lesson still caches, so the failure stopped neither the service nor the queue.
        waitForState("12", DbString.CACHE_END);
    }
}
