/*
 * Sets up every player test on a member's course page. Before each test it switches the network to
 * Wi-Fi, starts the main activity, hands the page a token for a fresh user, opens the course and
 * keeps the activity and its video view for subclasses. lesson() builds the recorded-lesson JSON
 * that tests post to the page. waitForSource() lets a test block until playback of a given address
 * has really begun.
 */
package com.alletix.icouse.ui.fragment;

import android.net.ConnectivityManager;

import com.alletix.icouse.Host;
import com.alletix.icouse.R;
import com.alletix.icouse.ui.activity.WebMainActivity;

import org.junit.Before;

import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.widget.VideoView;

/** The player's tests start on a course page that a new member (小明) opened. */
public abstract class CoursePage {
    protected WebMainActivity main;
    protected VideoView video;

    @Before
    public void openCoursePage() throws Exception {
        Host.network(ConnectivityManager.TYPE_WIFI);
        main = Host.startMain();
        // nanoTime gives each setup a user id not used by an earlier setup in the same run.
        String user = "p" + System.nanoTime();
        Host.h5(main, "get_token", "{\"NEEDSTOKEN\":\"tok-" + user + "\",\"userid\":\"" + user + "\"}");
        Host.h5(main, "course_play", "{\"username\":\"小明\",\"userlogo\":\"/img/h.png\",\"userid\":\"" + user
                + "\",\"ismember\":\"1\",\"courseid\":\"1\",\"courseposter\":\"/img/p.png\"}");
        Host.settle();
        video = (VideoView) main.findViewById(R.id.ijkVideoView);
    }

    /** A recorded lesson as the course page sends it, its definitions on the course server. */
    static String lesson(String courseId, String lessonId) {
        String hls = Host.server().baseUrl() + "/hls/" + courseId + "/" + lessonId + "/index.m3u8";
        // All three definition keys share one index.m3u8 address, yet the tests later wait for
        // 1.m3u8 or 2.m3u8 in the same folder, so the address played is not this one verbatim.
        return "{\"type\":\"video\",\"courseId\":\"" + courseId + "\",\"id\":\"" + lessonId + "\",\"hlsUrls\":{\"1\":\"" + hls
                + "\",\"2\":\"" + hls + "\",\"3\":\"" + hls + "\"}}";
    }

    protected void waitForSource(final String source) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A matching source alone is not enough, because the view holds the address before
                // playback starts; isPlaying is checked as well.
                return source.equals(Host.source(video)) && video.isPlaying();
            }
        });
    }
}
