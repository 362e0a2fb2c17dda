/*
 * Exercises the player's controls on the course page prepared by CoursePage. It covers the
 * hands-up button for live courses, full screen, definition switch, refresh, seek, the volume
 * swipe, the modal slide, Back, chat input checks with the danmu list, and the standalone test
 * player activity. playLive posts a live lesson and waits until its stream is playing. click
 * presses a view and then calls Host.turn on the activity before the next step.
 */
package com.alletix.icouse.ui.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alletix.icouse.Host;
import com.alletix.icouse.R;
import com.alletix.icouse.ui.activity.TestPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.widget.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live lessons, the player's controls, chat, and the test player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends CoursePage {

    private void playLive(String courseId, String lessonId) throws Exception {
        Host.h5(main, "play", "{\"lesson\":{\"type\":\"live\",\"courseId\":\"" + courseId + "\",\"id\":\"" + lessonId
                + "\",\"mediaUri\":\"rtmp://127.0.0.1/live/" + lessonId + "\"}}");
        // Returns only once the rtmp stream for this lesson is the video's source and playing.
        waitForSource("rtmp://127.0.0.1/live/" + lessonId);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Host.turn(main);
    }

    @Test
    public void aLiveLessonPlaysItsStreamAndOffersHandsUpOnlyInAnInteractiveClass() throws Exception {
        // Course 2 shows the hands-up button and course 4 hides it, so whether a class is
        // interactive comes from the course, not from the lesson type.
        playLive("2", "21");
        Host.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.handsUpBtn).getVisibility());
        playLive("4", "41");
        Host.settle();
        assertEquals(View.GONE, main.findViewById(R.id.handsUpBtn).getVisibility());
    }

    @Test
    public void fullScreenDefinitionRefreshSeekAndModalSlide() throws Exception {
        Host.h5(main, "play", "{\"lesson\":" + lesson("1", "11") + "}");
        String hls = Host.server().baseUrl() + "/hls/1/11/";
        // With no definition chosen, playback starts on 2.m3u8.
        waitForSource(hls + "2.m3u8");

        // In full screen the back button shows and the picture's frame sits at y = 0 on screen.
        click(R.id.quanping);
        assertEquals(View.VISIBLE, main.findViewById(R.id.back_play).getVisibility());
        int[] at = new int[2];
        main.findViewById(R.id.frameLayout).getLocationOnScreen(at);
        assertEquals("the picture starts at the top of the screen", 0, at[1]);
        click(R.id.definition_btn);
        // Choosing definition 1 plays 1.m3u8 and relabels the button. A refresh keeps that
        // definition.
        click(R.id.definition_btn_1);
        waitForSource(hls + "1.m3u8");
        assertEquals("流畅", ((Button) main.findViewById(R.id.definition_btn)).getText().toString());
        click(R.id.refresh_btn);
        waitForSource(hls + "1.m3u8");
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.play_progress);
        // The listener is driven by hand around setProgress, as a user drag would be. After
        // settling, playback has moved to at least 20 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.settle();
        assertTrue(video.isPlaying() && video.getCurrentPosition() >= 20000);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        float x = main.getResources().getDisplayMetrics().widthPixels - 100;
        // Volume starts at 5. The touch goes down at y = 300 near the right edge and moves to 420,
        // 440 and 460, a 160 px downward swipe that lowers the volume by one step to 4.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int y = 420; y <= 460; y += 20) {
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        assertEquals("one swipe of 160 px steps once", 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.back_play);
        assertEquals(View.VISIBLE, main.findViewById(R.id.quanping).getVisibility());

        // modal_show slides the frame up to -700 px within a second of looper time, and modal_hide
        // slides it back to 0.
        Host.h5(main, "modal_show", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-700f, main.findViewById(R.id.frameLayout).getTranslationY(), 0.1);
        Host.h5(main, "modal_hide", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, main.findViewById(R.id.frameLayout).getTranslationY(), 0.1);

        // Back on the course page hides the player frame entirely.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.GONE, main.findViewById(R.id.frameLayout).getVisibility());
    }

    @Test
    public void chatIsCheckedShownAsDanmuAndSentToThePage() throws Exception {
        playLive("2", "21");
        click(R.id.quanping_live);
        click(R.id.chat_button);
        EditText input = (EditText) main.findViewById(R.id.input_chat_et);
        // An empty message and one of 51 characters, ten digits five times plus one, are both
        // refused with toasts. The limit is 50.
        click(R.id.send_msg_btn);
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        input.setText("123456789012345678901234567890123456789012345678901");
        click(R.id.send_msg_btn);
        assertEquals("一次发送不能超过50个字", ShadowToast.getTextOfLatestToast());
        input.setText("你好");
        click(R.id.send_msg_btn);
        // An accepted message goes to the page as a text-type native_play_send.
        assertEquals("{\"data\":{\"text\":\"你好\"},\"type\":\"text\"}", Host.sent("native_play_send").get(0));
        Host.h5(main, "get_message", "{\"message\":{\"imgUrl\":\"/img/t.png\",\"userName\":\"老师\",\"info\":\"大家好\"}}");
        LinearLayout danmu = (LinearLayout) main.findViewById(R.id.dan_mu_layout);
        // The danmu list holds the user's own message first, then the teacher's from get_message.
        assertEquals(2, danmu.getChildCount());
        assertEquals("小明:", ((TextView) danmu.getChildAt(0).findViewById(R.id.msg_name)).getText().toString());
        assertEquals("大家好", ((TextView) danmu.getChildAt(1).findViewById(R.id.msg_content)).getText().toString());
    }

    @Test
    public void theTestPlayerGivesItsStreamToTheVideoView() throws Exception {
        // setup() runs the activity through resume. The test then waits for its view to play an
        // rtmp stream.
        TestPlayActivity activity = Robolectric.buildActivity(TestPlayActivity.class).setup().get();
        final VideoView view = (VideoView) activity.findViewById(R.id.videoView);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.isPlaying();
            }
        });
        assertTrue(Host.source(view).startsWith("rtmp://"));
    }
}
