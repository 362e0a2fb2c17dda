/*
 * Checks the pieces the download engine relies on, mostly without a running service: per-user rows
 * and partial updates in CacheDbCenter, playlist parsing in HttpUtils, how the queue picks the
 * next lesson after an end broadcast, and how the chosen definition selects a playlist. Tests set
 * IcString.userId first, because rows are written and read for the current user.
 */
package com.alletix.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DownloadChanageEvent;
import com.alletix.download.bean.QueueIsDownloadCompleteEvent;
import com.alletix.download.bean.ToastEvent;
import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the download engine rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Copy-on-write, so events posted from the download thread can be added while the test
     * iterates.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();

    public void onEvent(Object event) {
        events.add(event);
    }

    private static CacheDbBean bean(String lessonId, int state) {
        // Reads IcString.userId at call time, so the user must be set before a row is built.
        return new CacheDbBean("1", lessonId, "base", "v" + lessonId, null, "poster", "t", DbString.CACHE_NULL, null, state, IcString.userId);
    }

    @Test
    public void cacheRowsUpdateOnlyGivenColumnsAndListsAreNullWhenEmpty() {
        Context app = RuntimeEnvironment.getApplication();
        CacheDbCenter db = CacheDbCenter.getInstance(app);
        IcString.userId = "a";
        // An empty result is null, not an empty list.
        assertNull(db.getCacheList("1", "11"));
        db.insert(bean("11", DbString.CACHE_PAUSE));
        // Null strings and CACHE_NULL numbers leave their columns unchanged, so the two updates
        // merge into one row.
        db.update("1", "11", "/x.m3u8", null, 2, "10-50.0", DbString.CACHE_NULL);
        db.update("1", "11", null, "seg-3.ts", DbString.CACHE_NULL, null, DbString.CACHE_DOWNLOADING);
        CacheDbBean row = db.getCacheList("1", "11").get(0);
        assertEquals("/x.m3u8", row.getM3u8Path());
        assertEquals("seg-3.ts", row.getLastTsName());
        assertEquals(2, row.getDefinition());
        assertEquals("10-50.0", row.getMemory());
        assertEquals(DbString.CACHE_DOWNLOADING, row.getState());

        IcString.userId = "b";
        // User a's row is hidden from user b.
        assertNull(db.getCacheList("1"));
        db.insert(bean("11", DbString.CACHE_DOWNLOADING));
        // Moves downloading rows to stopped; b then has one stopped row.
        db.update(DbString.CACHE_DOWNLOADING, DbString.CACHE_STOP);
        assertEquals(1, db.getCacheList(DbString.CACHE_STOP).size());
        assertNull(db.getCourseCacheListForComplete("1", DbString.CACHE_END));
        // Deleting by playlist path removes user a's row even though b is current.
        db.deleteByM3U8Path("/x.m3u8");
        IcString.userId = "a";
        assertNull(db.getCacheList("1", "11"));
    }

    @Test
    public void playlistsParseToAbsoluteUrlsAndKeepEveryLine() {
        String hls = Host.server().baseUrl() + "/hls/1/12/";
        // The index lists two playlists, resolved to absolute URLs against the index's folder.
        assertEquals(java.util.Arrays.asList(hls + "1.m3u8", hls + "2.m3u8"),
                HttpUtils.downOneM3U8AndAnalysis(hls + "index.m3u8", "1", "12"));
        List<String> lines = HttpUtils.downTwoM3U8AndAnalysis(hls + "2.m3u8", "1", "12");
        assertEquals("#EXTM3U", lines.get(0));
        // The header and end tags are kept, and the four segment lines become absolute URLs under
        // 2/.
        assertEquals("#EXT-X-ENDLIST", lines.get(lines.size() - 1));
        int segments = 0;
        for (String line : lines) {
            segments += line.startsWith(hls + "2/seg-") && line.endsWith(".ts") ? 1 : 0;
        }
        assertEquals(4, segments);
        // A playlist the server doesn't have yields null at either level.
        assertNull(HttpUtils.downTwoM3U8AndAnalysis(hls + "9.m3u8", "1", "12"));
        assertNull(HttpUtils.downOneM3U8AndAnalysis(Host.server().baseUrl() + "/hls/9/9/index.m3u8", "9", "9"));
    }

    @Test
    public void theQueueMovesOnToTheFirstWaitingLessonOrReportsItIsDone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Lets work left over from earlier tests finish first.
        Host.settle();
        IcString.userId = "q";
        EventBus.getDefault().register(this);
        CacheDbCenter.getInstance(app).insert(bean("11", DbString.CACHE_END));
        CacheDbCenter.getInstance(app).insert(bean("12", DbString.CACHE_STOP));
        CacheDbCenter.getInstance(app).insert(bean("13", DbString.CACHE_PAUSE));
        // The action and extra that the queue's receiver answers when a lesson ends.
        Intent end = new Intent("com.bwxt.queue.broadcast.receiver").putExtra(DownloadService.END, DownloadService.COMPLETE);
        LocalBroadcastManager.getInstance(app).sendBroadcast(end);
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Of the ended, stopped and waiting rows, only the waiting lesson 13 is started.
        assertEquals("13", ((DownloadChanageEvent) events.get(0)).getLessonId());

        CacheDbCenter.getInstance(app).delete("1", "13");
        LocalBroadcastManager.getInstance(app).sendBroadcast(end);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no waiting row left, the queue reports that it is done.
        assertTrue(events.get(events.size() - 1) instanceof QueueIsDownloadCompleteEvent);
    }

    @Test
    public void theChosenDefinitionPicksItsPlaylistAndTheLastWhenAbove() throws Exception {
        final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        IcString.userId = "d";
        EventBus.getDefault().register(this);
        // Lesson 11 offers playlists 1 to 3; lesson 12 has two, so asking it for 3 falls back to
        // its last, 2.m3u8.
        String[][] cases = {{"11", "1", "/hls/1/11/1.m3u8"}, {"11", "2", "/hls/1/11/2.m3u8"},
                {"11", "3", "/hls/1/11/3.m3u8"}, {"12", "3", "/hls/1/12/2.m3u8"}};
        for (final String[] c : cases) {
            // The setting is kept per user, in setting_ followed by the user id.
            service.getSharedPreferences("setting_d", Context.MODE_PRIVATE).edit().putInt("definition", Integer.parseInt(c[1])).commit();
            CacheDbCenter.getInstance(service).insert(bean(c[0], DbString.CACHE_DOWNLOADING));
            // Only the second-level download runs, on its own thread; join makes the request log
            // and the row final before the checks.
            DownloadThread thread = new DownloadThread() {
                @Override
                void startDownloading() {
                    DownloadUtil.newInstance().downloadTwoM3U8UrlList(Host.server().baseUrl() + "/hls/1/" + c[0] + "/index.m3u8",
                            service, "v" + c[0], "1", c[0]);
                }
            };
            thread.start();
            thread.join();
            List<String> requests = Host.server().requests();
            assertTrue(requests.toString(), requests.contains(c[2]));
            // The stored definition is 2 when 2.m3u8 was fetched, and otherwise the chosen one.
            assertEquals(c[2].endsWith("2.m3u8") ? 2 : Integer.parseInt(c[1]), CacheDbCenter.getInstance(service).getCacheList("1", c[0]).get(0).getDefinition());
            CacheDbCenter.getInstance(service).delete("1", c[0]);
            // Clearing the server's log limits each case's check to its own requests.
            requests.clear();
        }
        boolean toasted = false;
        for (Object event : events) {
            // The fallback posts this toast at least once.
            toasted |= event instanceof ToastEvent && "当前最高为高清".equals(((ToastEvent) event).getMsg());
        }
        assertTrue(toasted);
        service.onDestroy();
        Host.settle();
    }
}
