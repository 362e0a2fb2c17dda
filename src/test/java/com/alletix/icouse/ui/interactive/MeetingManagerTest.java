/*
 * Exercises the live-class meeting manager and its room service under Robolectric. setUp clears
 * the singleton manager, registers listeners on the room service that only record what they
 * receive, and waits until start-up has stored the live server address and token. Each test then
 * drives Init, Join and the calls under test, running queued main-looper work with idle() before
 * it checks the recorded results. Hands-up state is read back as JSON app data under the manager's
 * hands-up key, and render fragments are checked through the text of the first child view in their
 * frame. tearDown clears the manager so its singleton state does not carry into the next test.
 */
package com.alletix.icouse.ui.interactive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;
import com.alletix.icouse.bean.ReflshLocalViewEvent;
import com.alletix.icouse.ui.interactive.MeetingEvents.DeviceComparator;
import com.alletix.icouse.ui.interactive.MeetingEvents.RoleLevelPrivilege;
import com.alletix.icouse.ui.interactive.fragment.LiveVideoShowFragment;
import com.alletix.icouse.ui.interactive.fragment.ShareSreenShowFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.tee3.avd.ErrorCode;
import cn.tee3.avd.Room;
import cn.tee3.avd.VideoDevice;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live interactive class's manager, room service and render fragments, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingManagerTest {

    /**
     * Shared by all test instances; setUp increments it so each test uses a room id that no
     * earlier test used (room-test-1, room-test-2, and so on).
     */
    private static int rooms;

    private Context app;
    private MeetingManager mm;
    private String roomId;
    /**
     * Each list records callback values in call order; tests read the newest entry or compare the
     * whole list.
     */
    private final List<Integer> initResults = new ArrayList<Integer>();
    private final List<Integer> joinResults = new ArrayList<Integer>();
    private final List<Integer> requestResults = new ArrayList<Integer>();
    private final List<Boolean> audioChanges = new ArrayList<Boolean>();
    /**
     * Counts of deviceBeanChanged and closeLocalVideo callbacks; they start at zero because JUnit
     * creates a new instance for each test.
     */
    private int deviceChanges;
    private int closeCameraRequests;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mm = MeetingManager.getInstance();
        // The manager is a singleton, so state from an earlier test is cleared first;
        // bVoiceFreeType is reset because handsUpAgreeRefuseAndWithdraw sets it to true.
        mm.clear();
        mm.bVoiceFreeType = false;
        roomId = "room-test-" + (++rooms);
        STRoomService service = STRoomService.getInstance();
        // These listeners only append or count, so a test can check how many callbacks came and
        // with which values.
        service.setOnSTAVDEngineResult(new STRoomService.ISTInitResultListener() {
            @Override
            public void onInitResult(int result) {
                initResults.add(result);
            }
        });
        service.setOnSTJoinResult(new STRoomService.ISTJoinResultListener() {
            @Override
            public void onJoinResult(int result) {
                joinResults.add(result);
            }
        });
        service.setOnAudioStateChanageListener(new STRoomService.IAudioOpenChanged() {
            @Override
            public void onAudioStateChanged(boolean open) {
                audioChanges.add(open);
            }
        });
        service.SetOnDeviceBeanChangedListener(new STRoomService.IDeviceBeanChanged() {
            @Override
            public void deviceBeanChanged() {
                deviceChanges++;
            }
        });
        service.setOnRemoteStateChanageListener(new STRoomService.INotifyRemoteStateChanage() {
            @Override
            public void closeLocalVideo() {
                closeCameraRequests++;
            }
        });
        mm.setOnRequestResultListener(new MeetingManager.IOnRequestResult() {
            @Override
            public void onRequestResult(int status) {
                requestResults.add(status);
            }
        });
        // start-up stores the live server's address and token (from the course server)
        final SharedPreferences live = app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE);
        // The check passes only once both the server address and the token exist in USER_CONFIG;
        // Init needs both, as engineRefusesWithoutAddressOrToken shows by removing the token.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.contains(IcString.MS_SERVERIP) && live.contains(IcString.MS_ACCESSTOKEN);
            }
        });
    }

    @After
    public void tearDown() {
        mm.clear();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now; the tests call it after Init, Join and
        // publish events and before they read any recorded result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** as the fragment does: Init, its result joins the room (L3PlayFragment.initSTEvents) */
    private void initAndJoin() {
        assertTrue(mm.Init(null, app, roomId, "1024", "小明", ""));
        idle();
        // Only the newest entry is checked, because engineStartsWithStoredAddressAndTokenAndJoins
        // counts the entries itself.
        assertEquals(Integer.valueOf(ErrorCode.OK), initResults.get(initResults.size() - 1));
        mm.Join(roomId, "1024", "小明", "", "");
        idle();
        assertEquals(Integer.valueOf(ErrorCode.OK), joinResults.get(joinResults.size() - 1));
        assertTrue(mm.hasJoin);
        // The service is initialised with a null argument after every successful join, including
        // the rejoin in leaveAndClearLeaveNothingJoinedOrRaised.
        STRoomService.getInstance().initService(null);
    }

    /** L3PlayFragment.isHandsUpAgreed, on the app data */
    private boolean isHandsUpAgreed() {
        String value = mm.getAppData(mm.getHandsUpKey());
        // Missing data means no hand is raised (it was never raised or was withdrawn), and that
        // counts as allowed to speak.
        if (value == null) {
            return true;
        }
        try {
            JSONObject json = new JSONObject(value);
            // As handsUpAgreeRefuseAndWithdraw shows, status 1 is a raised hand that is waiting, 2
            // is agreed and 0 is refused; a missing status reads as 0, so it is not agreed.
            int status = json.has("status") ? json.getInt("status") : 0;
            return status == 2;
        } catch (Exception e) {
            // Data that is not JSON counts as agreed, the same as no data.
            return true;
        }
    }

    private int handsUpStatus() throws Exception {
        // Throws if no hands-up data is stored, so it is called only after HandsUp has stored
        // some.
        return new JSONObject(mm.getAppData(mm.getHandsUpKey())).getInt("status");
    }

    @Test
    public void engineStartsWithStoredAddressAndTokenAndJoins() {
        // Before Init and Join there is no joined flag and no own user.
        assertFalse(mm.hasJoin);
        assertNull(mm.getMe());
        initAndJoin();
        assertNotNull(mm.getMe());
        assertEquals("1024", mm.getMe().getUserId());
        assertEquals(1, initResults.size());
        assertEquals(1, joinResults.size());
        // already in the room: Init does not start the engine again
        assertTrue(mm.Init(null, app, roomId, "1024", "小明", ""));
        idle();
        assertEquals(1, initResults.size());
    }

    @Test
    public void engineRefusesWithoutAddressOrToken() {
        SharedPreferences live = app.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE);
        live.edit().remove(IcString.MS_ACCESSTOKEN).commit();
        // Without the token, Init returns false and no init result is reported at all.
        assertFalse(mm.Init(null, app, roomId, "1024", "小明", ""));
        idle();
        assertTrue(initResults.isEmpty());
        // The message for ERR_NO_SERVER is expected to mention the token.
        String text = STRoomService.getInstance().getErrorInfoByCode(ErrorCode.ERR_NO_SERVER);
        assertTrue(text, text.contains("token"));

        // an address that is not host:port: the engine answers non-zero, and joining then fails
        live.edit().putString(IcString.MS_SERVERIP, "127.0.0.1:notaport").putString(IcString.MS_ACCESSTOKEN, "t").commit();
        assertTrue(mm.Init(null, app, roomId, "1024", "小明", ""));
        idle();
        assertEquals(Integer.valueOf(ErrorCode.ERR_BAD_SERVER), initResults.get(0));
        mm.Join(roomId, "1024", "小明", "", "");
        idle();
        // The join fails with some non-OK code; its message must say that the interactive engine
        // has not started and ask the user to try again later.
        int result = joinResults.get(0);
        assertNotEquals(ErrorCode.OK, result);
        assertFalse(mm.hasJoin);
        assertEquals("互动引擎没有启动，请稍后再试", STRoomService.getInstance().getErrorInfoByCode(result));
    }

    @Test
    public void handsUpAgreeRefuseAndWithdraw() throws Exception {
        // HandsUp returns false while not in a room.
        assertFalse("not in a room", mm.HandsUp());
        initAndJoin();
        assertTrue(mm.IsVoiceHandsUpType());
        assertTrue("no hands-up data reads as allowed", isHandsUpAgreed());

        // Raising the hand stores status 1, which isHandsUpAgreed reads as not agreed.
        assertTrue(mm.HandsUp());
        assertEquals(1, handsUpStatus());
        assertFalse(isHandsUpAgreed());

        // agreeRequest(true) sets the status to 2 and reports 0 to the request listener.
        mm.agreeRequest(true);
        assertEquals(2, handsUpStatus());
        assertEquals(Collections.singletonList(0), requestResults);
        assertTrue(isHandsUpAgreed());

        // The flag is set by hand so the refusal can be seen to clear it; agreeRequest(false)
        // reports -1 and sets the status to 0.
        mm.bHandsupFlag = true;
        mm.agreeRequest(false);
        assertEquals(-1, (int) requestResults.get(1));
        assertEquals(0, handsUpStatus());
        assertFalse(isHandsUpAgreed());
        assertFalse(mm.bHandsupFlag);

        // Withdrawing a raised hand removes the hands-up data entirely, so getAppData returns
        // null.
        assertTrue(mm.HandsUp());
        assertTrue(mm.UnHandsUp());
        assertNull(mm.getAppData(mm.getHandsUpKey()));

        // the free-speech type does not wait for the teacher
        mm.bVoiceFreeType = true;
        assertFalse(mm.IsVoiceHandsUpType());
    }

    @Test
    public void agreeOutsideTheRoomIsIgnored() {
        // Without Init and Join, the call reports nothing to the listener.
        mm.agreeRequest(true);
        assertTrue(requestResults.isEmpty());
    }

    @Test
    public void audioMuteAndCamera() {
        // openAudio returns false while not in a room; after joining, the audio starts off.
        assertFalse("not in a room", mm.openAudio());
        initAndJoin();
        assertFalse(mm.getMe().getStatus().isAudioOn());

        // The first open reports true to the audio listener exactly once.
        assertTrue(mm.openAudio());
        assertEquals(Collections.singletonList(true), audioChanges);
        assertTrue(mm.getMe().getStatus().isAudioOn());
        // already open: no second change
        assertTrue(mm.openAudio());
        assertEquals(1, audioChanges.size());

        // Muting keeps the audio on and only sets the muted flag; unmuting clears that flag.
        assertTrue(mm.muteMicrophone());
        assertTrue(mm.getMe().getStatus().isMicrophoneMuted());
        assertTrue("muted, the microphone stays open", mm.getMe().getStatus().isAudioOn());
        assertTrue(mm.unmuteMicrophone());
        assertFalse(mm.getMe().getStatus().isMicrophoneMuted());

        // Closing the audio reports false as the second change, and muting a closed microphone
        // then returns false.
        assertTrue(mm.closeAudio());
        assertEquals(false, audioChanges.get(1));
        assertFalse(mm.getMe().getStatus().isAudioOn());
        assertFalse("closed, it can't be muted", mm.muteMicrophone());

        // The camera's device id is the user id with _camera appended, so 1024 gives 1024_camera;
        // it does not appear among the displayed videos and does not fire deviceBeanChanged.
        assertTrue(mm.openLocalVideo());
        assertTrue(mm.getMe().getStatus().isVideoOn());
        assertEquals("1024_camera", STRoomService.getInstance().getLocalVideo().getId());
        assertTrue("one's own camera is the local preview", STRoomService.getInstance().getDisplayedVideos().isEmpty());
        assertEquals(0, deviceChanges);
        // Closing the video drops the local video, so getLocalVideo returns null.
        assertTrue(mm.closeVideo());
        assertFalse(mm.getMe().getStatus().isVideoOn());
        assertNull(STRoomService.getInstance().getLocalVideo());
    }

    @Test
    public void publishedDevicesAreDisplayedInRoleOrder() {
        // Before joining there is no list at all: the result is null, not an empty list.
        assertNull("not in a room", STRoomService.getInstance().getDisplayedVideos());
        initAndJoin();
        Room room = Room.obtain(roomId);
        // Each publish fires deviceBeanChanged once, so four publishes give 4; levels are bit
        // sets, and 128 | 64 = 192 carries both bits, as the hasFlag checks below confirm.
        room.publishByOther(new VideoDevice("assistant_cam", "3", 4, VideoDevice.CAMERA));
        room.publishByOther(new VideoDevice("speaker_cam", "2", 64, VideoDevice.CAMERA));
        room.publishByOther(new VideoDevice("classroom_cam", "1", 128 | 64, VideoDevice.CAMERA));
        room.publishByOther(new VideoDevice("speaker_screen", "2", 64, VideoDevice.SCREEN));
        idle();
        assertEquals(4, deviceChanges);

        // The three cameras come out with levels 192, 64, 4 in that order, and the screen share is
        // kept out of this list.
        LinkedList<VideoDevice> videos = STRoomService.getInstance().getDisplayedVideos();
        assertEquals(3, videos.size());
        assertEquals("classroom_cam", videos.get(0).getId());
        assertEquals("speaker_cam", videos.get(1).getId());
        assertEquals("assistant_cam", videos.get(2).getId());
        // Sorting a reversed copy with DeviceComparator must give the same order, which shows the
        // displayed list follows the comparator and not the publish order.
        LinkedList<VideoDevice> sorted = new LinkedList<VideoDevice>(videos);
        Collections.reverse(sorted);
        Collections.sort(sorted, new DeviceComparator());
        assertEquals(videos.toString(), sorted.toString());

        LinkedList<VideoDevice> screens = STRoomService.getInstance().getDisplayedScreeVideos();
        assertEquals(1, screens.size());
        assertEquals("speaker_screen", screens.get(0).getId());

        // hasFlag tests single bits: 192 has both 128 and 64, 64 lacks 128, and 4 has bit 4 but
        // not 16.
        assertTrue(RoleLevelPrivilege.hasFlag(videos.get(0).getLevel(), 128));
        assertTrue(RoleLevelPrivilege.hasFlag(videos.get(0).getLevel(), 64));
        assertFalse(RoleLevelPrivilege.hasFlag(videos.get(1).getLevel(), 128));
        assertFalse(RoleLevelPrivilege.hasFlag(videos.get(2).getLevel(), 16));
        assertTrue(RoleLevelPrivilege.hasFlag(videos.get(2).getLevel(), 4));

        // Unpublishing also fires deviceBeanChanged, bringing the count to 5, and the screen list
        // becomes empty.
        room.unpublishByOther("speaker_screen");
        idle();
        assertEquals(5, deviceChanges);
        assertTrue(STRoomService.getInstance().getDisplayedScreeVideos().isEmpty());

        // NotifyPublishedChanged fires the listener directly, with no idle needed, bringing the
        // count to 6.
        STRoomService.getInstance().NotifyPublishedChanged();
        assertEquals(6, deviceChanges);

        // the teacher closes the user's camera: the client is asked, only while it is on
        room.requestCloseCamera("1024");
        assertEquals(0, closeCameraRequests);
        mm.openLocalVideo();
        room.requestCloseCamera("1024");
        assertEquals(1, closeCameraRequests);
    }

    @Test
    public void renderFragmentsAttachAndDetachADevice() {
        initAndJoin();
        Room.obtain(roomId).publishByOther(new VideoDevice("speaker_cam", "2", 64, VideoDevice.CAMERA));
        Room.obtain(roomId).publishByOther(new VideoDevice("speaker_screen", "2", 64, VideoDevice.SCREEN));
        // A bare FragmentActivity hosts three frames of fixed size; each frame needs a generated
        // id so the transaction can add a fragment into it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout remoteFL = new FrameLayout(activity);
        remoteFL.setId(View.generateViewId());
        FrameLayout screenFL = new FrameLayout(activity);
        screenFL.setId(View.generateViewId());
        FrameLayout localFL = new FrameLayout(activity);
        localFL.setId(View.generateViewId());
        FrameLayout root = new FrameLayout(activity);
        root.addView(remoteFL, 200, 150);
        root.addView(screenFL, 800, 600);
        root.addView(localFL, 200, 150);
        activity.setContentView(root);

        // The local checks below show that newInstance(true) gives the preview of one's own camera
        // and newInstance(false) shows a published device.
        LiveVideoShowFragment remote = LiveVideoShowFragment.newInstance(false);
        ShareSreenShowFragment screen = ShareSreenShowFragment.newInstance();
        LiveVideoShowFragment local = LiveVideoShowFragment.newInstance(true);
        // asked before its view exists (the add is not yet done): shown once it is
        screen.ResetVideoRender("speaker_screen");
        // commitNow creates the fragment views before the next line runs, so the earlier
        // speaker_screen request can be checked right away.
        activity.getSupportFragmentManager().beginTransaction().add(remoteFL.getId(), remote)
                .add(screenFL.getId(), screen).add(localFL.getId(), local).commitNow();
        assertEquals("speaker_screen", screen.getDeviceId());
        assertEquals("speaker_screen", renderText(screenFL));

        // A render shows its device id as text in the first child of the fragment root, which is
        // what renderText reads.
        remote.Show();
        remote.ResetVideoRender("speaker_cam");
        assertEquals("speaker_cam", remote.getDeviceId());
        assertEquals("speaker_cam", renderText(remoteFL));
        // Hide sets the fragment's view to GONE; clearDeviceId then drops the device and empties
        // the text.
        remote.Hide();
        assertEquals(View.GONE, remote.getView().getVisibility());
        remote.clearDeviceId();
        assertNull(remote.getDeviceId());
        assertEquals("", renderText(remoteFL));
        // An id that was never published is not taken, so the device stays null.
        remote.ResetVideoRender("nobody_cam");
        assertNull("not published", remote.getDeviceId());

        // the local preview: the own camera, and the frames' order is refreshed when it appears
        LocalViewEvents subscriber = new LocalViewEvents();
        List<ReflshLocalViewEvent> events = subscriber.events;
        // The subscriber is registered only for this block and unregistered in finally, because
        // EventBus.getDefault is shared by every test.
        EventBus.getDefault().register(subscriber);
        try {
            // With the camera off, Show binds no device and posts no refresh event; once the
            // camera is open, Show binds 1024_camera and posts exactly one ReflshLocalViewEvent.
            local.Show();
            assertNull(local.getDeviceId());
            assertTrue(events.isEmpty());
            mm.openLocalVideo();
            local.Show();
            assertEquals("1024_camera", local.getDeviceId());
            assertEquals("1024_camera", renderText(localFL));
            assertEquals(1, events.size());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }

        // a double tap zooms the screen share, ZoomtoNormalView undoes it
        View render = ((ViewGroup) screen.getView()).getChildAt(0);
        assertFalse(screen.isbIsZoomed());
        long t = SystemClock.uptimeMillis();
        render.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        render.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(screen.isbIsZoomed());
        assertEquals(2f, render.getScaleX(), 0f);
        screen.ZoomtoNormalView();
        assertFalse(screen.isbIsZoomed());
        assertEquals(1f, render.getScaleX(), 0f);

        // removeVideoRender clears the device and removes the render child from the fragment root.
        screen.removeVideoRender();
        assertNull(screen.getDeviceId());
        assertEquals(0, ((ViewGroup) screen.getView()).getChildCount());
    }

    /** EventBus calls public methods of public classes */
    public static class LocalViewEvents {
        final List<ReflshLocalViewEvent> events = new ArrayList<ReflshLocalViewEvent>();

        public void onEvent(ReflshLocalViewEvent event) {
            events.add(event);
        }
    }

    /**
     * Expects the fragment root as the frame's first child and a TextView as that root's first
     * child; any other layout throws ClassCastException.
     */
    private static String renderText(FrameLayout frame) {
        ViewGroup fragmentRoot = (ViewGroup) frame.getChildAt(0);
        return ((TextView) fragmentRoot.getChildAt(0)).getText().toString();
    }

    @Test
    public void leaveAndClearLeaveNothingJoinedOrRaised() {
        initAndJoin();
        mm.HandsUp();
        mm.bHandsupFlag = true;
        mm.openAudio();
        mm.openLocalVideo();
        // The key is read while still joined and is reused after leave and after the rejoin to
        // inspect the room's data.
        String key = mm.getHandsUpKey();

        // leave must drop the joined flag and the own user, withdraw the hand from the room,
        // unpublish the camera and leave the displayed list null, after which HandsUp fails.
        mm.leave();
        assertFalse(mm.hasJoin);
        assertNull(mm.getMe());
        assertNull(mm.getAppData(key));
        Room room = Room.obtain(roomId);
        assertFalse(room.isJoined());
        assertNull("the hand is withdrawn from the room", room.getAppData(key));
        assertTrue("the camera is unpublished", room.getPublishedDevices().isEmpty());
        assertNull(STRoomService.getInstance().getDisplayedVideos());
        assertFalse(mm.HandsUp());

        // clear after leave also resets bHandsupFlag.
        mm.clear();
        assertFalse(mm.hasJoin);
        assertFalse(mm.bHandsupFlag);

        // and the room can be joined again
        initAndJoin();
        // After the rejoin the audio starts off again, and clear on its own must leave the room
        // and withdraw the raised hand.
        assertFalse(mm.getMe().getStatus().isAudioOn());
        mm.HandsUp();
        mm.clear();
        assertFalse(room.isJoined());
        assertNull(room.getAppData(key));
    }
}
