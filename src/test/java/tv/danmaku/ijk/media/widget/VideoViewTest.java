package tv.danmaku.ijk.media.widget;

import android.os.Looper;

import com.alletix.icouse.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private final List<String> calls = new ArrayList<>();

    private VideoView view() {
        VideoView v = new VideoView(RuntimeEnvironment.getApplication(), null);
        v.setOnPreparedListener(mp -> calls.add("prepared"));
        v.setOnSeekCompleteListener(mp -> calls.add("seek"));
        v.setOnCompletionListener(mp -> calls.add("completion"));
        v.setOnErrorListener((mp, what, extra) -> calls.add("error " + what));
        return v;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void localPlaylistSeeksWhenPreparedAndCompletesAtItsDuration() throws Exception {
        File m3u8 = File.createTempFile("lesson", ".m3u8");
        Files.write(m3u8.toPath(), "#EXTM3U\n#EXTINF:10.0,\nx-1.ts\n#EXTINF:5.5,\nx-2.ts\n#EXT-X-ENDLIST\n".getBytes());
        VideoView v = view();
        v.setVideoPath(m3u8.getPath());
        v.seekTo(3000);
        v.start();
        Host.waitFor(() -> calls.contains("seek"));
        assertEquals(Arrays.asList("prepared", "seek"), calls);
        assertEquals(15500, v.getDuration());
        v.pause();
        int at = v.getCurrentPosition();
        idle(5000);
        assertEquals(at, v.getCurrentPosition());
        v.start();
        idle(5000);
        assertEquals(at + 5000, v.getCurrentPosition());
        idle(10000);
        assertEquals(Arrays.asList("prepared", "seek", "completion"), calls);
        assertEquals(15500, v.getCurrentPosition());
        assertFalse(v.isPlaying());
    }

    @Test
    public void missingFileErrorsAndServedPlaylistPrepares() throws Exception {
        VideoView v = view();
        v.setVideoPath("/no/such/lesson.m3u8");
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("error -10000"), calls);

        calls.clear();
        v.setVideoPath(Host.server().baseUrl() + "/hls/1/11/1.m3u8");
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("prepared"), calls);
        assertEquals(40000, v.getDuration());
    }
}
