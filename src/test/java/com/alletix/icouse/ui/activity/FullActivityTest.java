/*
 * Checks offline playback in FullActivity of lessons that cache writes to disk: a local m3u8
 * listing three 10-second segments, the segment files and a finished database row. start passes
 * path, course, lesson and definition as extras and sets the activity up. The tests poll until the
 * video plays or a toast appears. They then check the play controls, the refusal for a lesson
 * whose viewing quota is spent, and the removal of a cache whose playlist lacks its end tag.
 */
package com.alletix.icouse.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.widget.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline playback of a cached lesson. */
@RunWith(RobolectricTestRunner.class)
public class FullActivityTest {

    @Before
    public void login() {
        // A nanoTime-based id keeps each test's rows under a user id of its own.
        IcString.userId = "f" + System.nanoTime();
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("key", "NEEDSTOKEN").putString("value", "tok-" + IcString.userId).commit();
    }

    /** A lesson cached as DownloadTs leaves it: the local m3u8, its segments, its row. */
    private static String cache(String lessonId, boolean complete) throws Exception {
        // The directory and the playlist share the name courseId=1&lessonId=..&vid=v.., and each
        // playlist entry points into that directory relatively, e.g.
        // courseId=1&lessonId=11&vid=v11/seg-0.ts.
        String name = "courseId=1&lessonId=" + lessonId + "&vid=v" + lessonId;
        File dir = new File(IcString.getVideoPath(), name);
        dir.mkdirs();
        File m3u8 = new File(IcString.getVideoPath(), name + ".m3u8");
        FileWriter writer = new FileWriter(m3u8);
        writer.write("#EXTM3U\n");
        // Three EXTINF entries of 10.0 seconds give the 30000 ms duration checked below.
        for (int i = 0; i < 3; i++) {
            new FileWriter(new File(dir, "seg-" + i + ".ts")).append("ts").close();
            writer.write("#EXTINF:10.0,\n" + name + "/seg-" + i + ".ts\n");
        }
        // A playlist without EXT-X-ENDLIST is the incomplete cache that the third test expects to
        // be deleted.
        writer.write(complete ? "#EXT-X-ENDLIST\n" : "");
        writer.close();
        CacheDbCenter.getInstance(RuntimeEnvironment.getApplication()).insert(new CacheDbBean("1", lessonId, "base", "v" + lessonId,
                m3u8.getAbsolutePath(), "poster", "t", 2, "6-100.0", DbString.CACHE_END, IcString.userId));
        return m3u8.getAbsolutePath();
    }

    private static FullActivity start(String path, String lessonId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullActivity.class)
                .putExtra("path", path).putExtra("courseId", "1").putExtra("lessonId", lessonId).putExtra("definition", 2);
        return Robolectric.buildActivity(FullActivity.class, intent).setup().get();
    }

    @Test
    public void aCachedLessonPlaysWithItsControls() throws Exception {
        String path = cache("11", true);
        FullActivity activity = start(path, "11");
        final VideoView video = (VideoView) activity.findViewById(R.id.ijkVideoView);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return video.isPlaying();
            }
        });
        // The player's source must be the local m3u8 path itself.
        assertEquals(path, Host.source(video));
        assertEquals(30000, video.getDuration());

        activity.findViewById(R.id.pause).performClick();
        assertTrue(!video.isPlaying() && activity.findViewById(R.id.play_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(video.isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.play_progress);
        // Progress 50 of the seek bar must move playback to at least 15000 ms, half of 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        assertTrue(video.getCurrentPosition() >= 15000);

        // The first tap shows the progress layout and the second hides the controls again, which
        // is checked through back_btn.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_progress_layout).getVisibility());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.back_btn).getVisibility());

        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSpentQuotaPlaysNothing() throws Exception {
        FullActivity activity = start(cache("14", true), "14");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The quota refusal arrives asynchronously, so the latest toast is polled instead
                // of read once.
                return "您的观看次数已用完,无法继续学习!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(Host.source(activity.findViewById(R.id.ijkVideoView)));
    }

    @Test
    public void anIncompleteCacheIsDeletedAndLeavingByTheBackKeyStopsTheClock() throws Exception {
        String path = cache("12", false);
        // Only the path extra is passed, yet lesson 12's row must be gone and nothing set to play.
        ActivityController<FullActivity> controller = Robolectric.buildActivity(FullActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullActivity.class).putExtra("path", path)).setup();
        FullActivity activity = controller.get();
        assertEquals("缓存文件缺失，请重新下载", ShadowToast.getTextOfLatestToast());
        assertNull(CacheDbCenter.getInstance(activity).getCacheList("1", "12"));
        assertNull(Host.source(activity.findViewById(R.id.ijkVideoView)));

        // After back and teardown, the end_time text is read, 1.5 s pass and the main looper runs
        // what is due. An unchanged text shows that nothing kept updating the clock.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        TextView endTime = (TextView) activity.findViewById(R.id.end_time);
        String shown = endTime.getText().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, endTime.getText().toString());
    }
}
