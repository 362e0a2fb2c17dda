/*
 * Drives the live interactive class for user 1024: the hands-up button, the teacher's control
 * messages and leaving the room. openLive, tap and fullScreen are static so that GiftTest can
 * reuse them. lastSentStatus reads back what the app reported to the page. The single test runs in
 * order. It joins a teacher-led class, follows the teacher's mic and camera switches, leaves with
 * Back, then tries a free-speech class first as a non-member and then as a member. The meeting
 * singleton carries join state through the whole sequence.
 */
package com.alletix.icouse.ui.fragment;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.alletix.icouse.Host;
import com.alletix.icouse.R;
import com.alletix.icouse.ui.activity.WebMainActivity;
import com.alletix.icouse.ui.interactive.MeetingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.tee3.avd.Room;
import cn.tee3.avd.VideoDevice;
import tv.danmaku.ijk.media.widget.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The live interactive class, from the hands-up button and the teacher's messages. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassTest {
    private WebMainActivity main;
    /**
     * MeetingManager is a singleton, so its hasJoin and getMe() state outlive each step and are
     * read directly in the assertions.
     */
    private final MeetingManager mm = MeetingManager.getInstance();

    /** the course page (user 1024) plays a live lesson */
    static void openLive(WebMainActivity main, String courseId, String lessonId, String ismember) throws Exception {
        Host.h5(main, "get_token", "{\"NEEDSTOKEN\":\"tok-1024\",\"userid\":\"1024\"}");
        Host.h5(main, "course_play", "{\"username\":\"小明\",\"userlogo\":\"/img/h.png\",\"userid\":\"1024\",\"ismember\":\""
                + ismember + "\",\"courseid\":\"" + courseId + "\",\"courseposter\":\"/img/p.png\"}");
        Host.h5(main, "play", "{\"lesson\":{\"type\":\"live\",\"courseId\":\"" + courseId + "\",\"id\":\"" + lessonId
                + "\",\"mediaUri\":\"rtmp://127.0.0.1/live/" + lessonId + "\"}}");
        Host.settle();
    }

    static void tap(View v) {
        // Both events share one down time and end 50 ms apart at (300, 300), which the view
        // receives as a single tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
    }

    /** a tap on the picture shows the full-screen button; the phone turns and tells the activity; a tap shows the controls */
    static void fullScreen(WebMainActivity main, String qualifier) {
        // Only the landscape path taps the picture and presses the full-screen button. The
        // portrait path just changes the configuration.
        if (qualifier.equals("+land")) {
            tap(main.findViewById(R.id.bg_view));
            assertTrue(main.findViewById(R.id.quanping_live).isShown());
            main.findViewById(R.id.quanping_live).performClick();
        }
        RuntimeEnvironment.setQualifiers(qualifier);
        // Changing qualifiers does not call the activity back, so the test delivers the new
        // configuration itself.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        if (qualifier.equals("+land")) {
            tap(main.findViewById(R.id.bg_view));
        }
    }

    private void teacher(String messType, int userId, int status) throws Exception {
        // userId and status are written as JSON numbers, not strings.
        Host.h5(main, "interact_message_get", "{\"messType\":\"" + messType + "\",\"data\":{\"userId\":" + userId + ",\"status\":" + status + "}}");
    }

    private static String lastSentStatus(String messType) {
        // Scans every native_play_send message and keeps the last one that names messType in
        // quotes. It then pulls out the single digit after "status":". For example, if applyMic
        // was sent with "1" and then "0", the result is "0". It returns null if the type was never
        // sent.
        String last = null;
        for (String sent : Host.sent("native_play_send")) {
            last = sent.contains("\"" + messType + "\"") ? sent : last;
        }
        return last == null ? null : last.replaceAll(".*\"status\":\"(\\d)\".*", "$1");
    }

    private void waitUntilPlaying(final VideoView video, final String source) throws Exception {
        // Same wait as CoursePage.waitForSource; this class does not extend CoursePage.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return source.equals(Host.source(video)) && video.isPlaying();
            }
        });
    }

    private void handsUp() throws Exception {
        // Asserting visibility first makes the test fail if the button is hidden, instead of
        // clicking an unseen view.
        assertTrue(main.findViewById(R.id.handsUpBtn).isShown());
        main.findViewById(R.id.handsUpBtn).performClick();
    }

    @Test
    public void handsUpJoinsSpeaksFollowsTheTeacherAndLeaves() throws Exception {
        Host.network(ConnectivityManager.TYPE_WIFI);
        main = Host.startMain();
        VideoView video = (VideoView) main.findViewById(R.id.ijkVideoView);
        openLive(main, "2", "21", "1");
        fullScreen(main, "+land");
        handsUp();
        final Room room = Room.obtain("room-2");
        // Joining is asynchronous. The test waits until the manager has joined and the room holds
        // user 1024's hands-up entry with status 1.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mm.hasJoin && String.valueOf(room.getAppData("handsup_1024")).contains("\"status\":1");
            }
        });

        room.publishByOther(new VideoDevice("classroom_cam", "1", 128 | 64, VideoDevice.CAMERA));
        // Once the teacher allows user 1024 to speak, the interactive layout shows, the mic turns
        // on and applyMic 1 goes to the page. The player's source is cleared while in the room.
        teacher("allowSpeak", 1024, 1);
        assertTrue(main.findViewById(R.id.interactive_layout).isShown());
        assertTrue(mm.getMe().getStatus().isAudioOn());
        assertEquals("1", lastSentStatus("applyMic"));
        assertNull(Host.source(video));

        teacher("allowMic", 1024, 0);
        assertFalse(mm.getMe().getStatus().isAudioOn());
        assertEquals("0", lastSentStatus("applyMic"));
        main.findViewById(R.id.videoBtn).performClick();
        assertTrue(mm.getMe().getStatus().isVideoOn());
        // Turning the camera off for 1024 remotely shows a toast, switches video off and reports
        // applyWebcam 0.
        teacher("allowWebcam", 1024, 0);
        assertEquals("本地摄像头被远程关闭了！", ShadowToast.getTextOfLatestToast());
        assertFalse(mm.getMe().getStatus().isVideoOn());
        assertEquals("0", lastSentStatus("applyWebcam"));
        // A permission for user 2048 does not apply to 1024, so pressing the camera button still
        // shows the not-allowed toast.
        teacher("allowWebcam", 2048, 1);
        main.findViewById(R.id.videoBtn).performClick();
        assertEquals("当前不允许打开摄像头", ShadowToast.getTextOfLatestToast());
        teacher("allowWebcam", 1024, 1);
        main.findViewById(R.id.videoBtn).performClick();
        assertTrue(mm.getMe().getStatus().isVideoOn());
        assertEquals("1", lastSentStatus("applyWebcam"));

        // Back leaves both the manager and the room, reports applySpeak 0 and restarts the live
        // stream.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertFalse(mm.hasJoin || room.isJoined());
        assertEquals("0", lastSentStatus("applySpeak"));
        waitUntilPlaying(video, "rtmp://127.0.0.1/live/21");

        // free speech (interactMode "2"), first as a non-member
        openLive(main, "3", "31", "0");
        handsUp();
        // A non-member pressing hands-up only gets the enrol-first toast and joins nothing.
        assertEquals("请先报名课程！", ShadowToast.getTextOfLatestToast());
        assertFalse(mm.hasJoin);
        openLive(main, "3", "31", "1");
        handsUp();
        // In this class a member is speaking without any teacher message: applySpeak 1 is reported
        // and the mic is on.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(lastSentStatus("applySpeak")) && mm.getMe() != null && mm.getMe().getStatus().isAudioOn();
            }
        });
        // Returning to portrait leaves the room, reports applySpeak 0 and resumes course 3's
        // stream.
        fullScreen(main, "+port");
        assertFalse(mm.hasJoin);
        assertEquals("0", lastSentStatus("applySpeak"));
        waitUntilPlaying(video, "rtmp://127.0.0.1/live/31");
    }
}
