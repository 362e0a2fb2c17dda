/*
 * Plays recorded lessons from the course page: resuming at the stored learn position, reporting
 * pause and end, and asking for the next lesson. It also covers lessons with no address or no
 * remaining watch quota, and a failure when the course server is down. Cached copies are played
 * locally and incomplete ones are removed. Each test posts page messages through Host.h5 and
 * checks the video source, the toasts, the server request counts and the messages sent back to the
 * page.
 */
package com.alletix.icouse.ui.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alletix.courseserver.CourseServer;
import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded lesson played from the course page, through L3PlayFragment. */
@RunWith(RobolectricTestRunner.class)
public class RecordedLessonTest extends CoursePage {

    @Test
    public void aLessonPlaysFromItsLearnPositionReportsPauseAndEndAndAsksForTheNext() throws Exception {
        // The learn position is given in seconds; 12 becomes a start at 12000 ms or later.
        Host.h5(main, "play", "{\"lesson\":" + lesson("1", "12") + ",\"lessonlearnposition\":12}");
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameLayout).getVisibility());
        waitForSource(Host.server().baseUrl() + "/hls/1/12/2.m3u8");
        assertTrue(video.getCurrentPosition() >= 12000);
        // Starting a lesson makes exactly one watchCount request and one reduceCount request for
        // it.
        assertEquals(1, Host.requests("/app/watchCount?courseId=1&lessonId=12"));
        assertEquals(1, Host.requests("/app/reduceCount?courseId=1&lessonId=12"));

        main.findViewById(R.id.pause).performClick();
        Host.settle();
        // Pausing reports state "2" to the page.
        assertTrue(Host.sent("app_lesson_learn_position_update").get(0).contains("\"state\":\"2\""));
        main.findViewById(R.id.pause).performClick();
        // After resuming, 40 s of looper time runs the lesson to its end. That reports position
        // "0" with state "6" and shows the next-lesson button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Host.settle();
        assertTrue(Host.sent("app_lesson_learn_position_update").toString().contains("\"position\":\"0\",\"state\":\"6\""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_next).getVisibility());
        main.findViewById(R.id.play_next).performClick();
        assertEquals("{\"lessonid\":\"12\",\"courseid\":\"1\"}", Host.sent("next_lesson").get(0));

        // lessonNum 0 means there is no next lesson and only shows a toast. lessonNum 1 plays the
        // lesson in data, from its own learn position of 20 s.
        Host.h5(main, "get_next_lesson", "{\"lessonNum\":0}");
        assertEquals("当前已经是最后一个课时了", ShadowToast.getTextOfLatestToast());
        Host.h5(main, "get_next_lesson", "{\"lessonNum\":1,\"data\":{\"lessonLearnPosition\":20,\"lesson\":" + lesson("1", "11") + "}}");
        waitForSource(Host.server().baseUrl() + "/hls/1/11/2.m3u8");
        assertTrue(video.getCurrentPosition() >= 20000);

        // play_out stops playback and hides the player frame.
        Host.h5(main, "play_out", "{}");
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, main.findViewById(R.id.frameLayout).getVisibility());
    }

    @Test
    public void aSpentQuotaOrAMissingAddressPlaysNothing() throws Exception {
        // A video lesson with no hlsUrls and a live lesson with no mediaUri each end in their own
        // toast.
        Host.h5(main, "play", "{\"lesson\":{\"type\":\"video\",\"courseId\":\"1\",\"id\":\"15\"}}");
        assertEquals("没有视频", ShadowToast.getTextOfLatestToast());
        Host.h5(main, "play", "{\"lesson\":{\"type\":\"live\",\"courseId\":\"1\",\"id\":\"15\"}}");
        assertEquals("没有直播", ShadowToast.getTextOfLatestToast());

        // Lesson 14's quota is spent: a toast appears, no source is set and reduceCount is never
        // called.
        Host.h5(main, "play", "{\"lesson\":" + lesson("1", "14") + "}");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "您的观看次数已用完,无法继续学习!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(Host.source(video));
        assertEquals(0, Host.requests("/app/reduceCount?courseId=1&lessonId=14"));

        // the playlists load from another host while the course site is down
        CourseServer hls = CourseServer.start(0);
        String lesson = lesson("1", "12").replace(Host.server().baseUrl(), hls.baseUrl());
        Host.stopServer();
        try {
            Host.h5(main, "play", "{\"lesson\":" + lesson + "}");
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "请求失败".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            hls.stop();
            Host.server();
        }
        // After the failure the spinner is gone and the play button is offered again.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playBtn_layout).getVisibility());
    }

    @Test
    public void aCachedCopyPlaysLocallyAndAnIncompleteOneIsDeleted() throws Exception {
        // The cached copy is a playlist with one segment that ends in #EXT-X-ENDLIST, plus a
        // database row marked CACHE_END for lesson 11 and the current user.
        String name = "courseId=1&lessonId=11&vid=v11";
        File m3u8 = new File(IcString.getVideoPath(), name + ".m3u8");
        new File(IcString.getVideoPath(), name).mkdirs();
        new FileWriter(new File(IcString.getVideoPath(), name + "/seg-0.ts")).append("ts").close();
        new FileWriter(m3u8).append("#EXTM3U\n#EXTINF:10.0,\n" + name + "/seg-0.ts\n#EXT-X-ENDLIST\n").close();
        CacheDbCenter.getInstance(main).insert(new CacheDbBean("1", "11", "b", "v11", m3u8.getAbsolutePath(), "p", "t", 2,
                "2-100.0", DbString.CACHE_END, IcString.userId));
        Host.h5(main, "play", "{\"lesson\":" + lesson("1", "11") + "}");
        // The local playlist file is played instead of the server address, with a toast saying so.
        waitForSource(m3u8.getAbsolutePath());
        assertEquals("正在播放本地缓存", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.definition_btn).performClick();
        main.findViewById(R.id.definition_btn_1).performClick();
        // Definition 1 is not cached, so a dialog asks before switching. Confirming plays 1.m3u8
        // from the server.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您切换的清晰度未下载，确定切换到在线播放?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        waitForSource(Host.server().baseUrl() + "/hls/1/11/1.m3u8");

        // new FileWriter(File) truncates, so the playlist is rewritten without #EXT-X-ENDLIST and
        // the copy counts as incomplete.
        new FileWriter(m3u8).append("#EXTM3U\n#EXTINF:10.0,\n" + name + "/seg-0.ts\n").close();
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        Host.h5(main, "play", "{\"lesson\":" + lesson("1", "11") + "}");
        // Playing again deletes the cache row and reports download progress -1 for the lesson to
        // the page.
        assertNull(CacheDbCenter.getInstance(main).getCacheList("1", "11"));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.sent("download_progress").contains("{\"lessonId\":\"11\",\"progress\":-1,\"courseId\":\"1\"}");
            }
        });
    }
}
