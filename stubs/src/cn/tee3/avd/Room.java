/*
 * Stand-in for a Tee3 AVD conference room (see AVDEngine): a room in this process, found by its
 * id. The local user joins it (asynchronously, once the engine works), keeps the room's app data
 * (key -> string), opens, mutes and closes the microphone, publishes the camera, and attaches
 * renders to published devices. Events reach the listener on the main thread.
 * The last block is the other participants' side (the teacher's client and the others): nothing
 * in the app calls it; tests drive it to publish and unpublish their devices and to ask the local
 * user to close the camera.
 */
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {

    public interface JoinListener {
        void onJoinResult(int result);
    }

    public interface Listener {
        void onDevicePublished(VideoDevice device);

        void onDeviceUnpublished(VideoDevice device);

        void onMicrophoneStatus(String userId, boolean open);

        /** another participant (the teacher) asks the local user to close the camera */
        void onCloseCameraRequested();
    }

    /** the local user's role level: an ordinary member, none of the teacher's flags */
    private static final int MEMBER_LEVEL = 1;

    private static final Map<String, Room> rooms = new HashMap<String, Room>();

    public static synchronized Room obtain(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            rooms.put(roomId, room);
        }
        return room;
    }

    private final String roomId;
    private final Map<String, String> appData = new HashMap<String, String>();
    private final LinkedHashMap<String, VideoDevice> published = new LinkedHashMap<String, VideoDevice>();
    private final Map<Object, String> renders = new IdentityHashMap<Object, String>();
    private User self;
    private Listener listener;

    private Room(String roomId) {
        this.roomId = roomId;
    }

    /** The result (ErrorCode) reaches the listener later, on the main thread. */
    public void join(final String userId, String userName, String password, final JoinListener joinListener) {
        AVDEngine.post(new Runnable() {
            @Override
            public void run() {
                int result;
                if (!AVDEngine.instance().isWorking()) {
                    result = ErrorCode.ERR_NOT_INITIALIZED;
                } else if (AVDEngine.isEmpty(roomId) || AVDEngine.isEmpty(userId)) {
                    result = ErrorCode.ERR_INVALID_ARG;
                } else {
                    synchronized (Room.this) {
                        if (self == null || !self.getUserId().equals(userId)) {
                            self = new User(userId, MEMBER_LEVEL);
                        }
                    }
                    result = ErrorCode.OK;
                }
                if (joinListener != null) {
                    joinListener.onJoinResult(result);
                }
            }
        });
    }

    /** Leaves: the local user's microphone and camera go with it; renders and the listener are dropped. */
    public synchronized int leave() {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        published.remove(cameraId());
        renders.clear();
        self = null;
        listener = null;
        return ErrorCode.OK;
    }

    public synchronized boolean isJoined() {
        return self != null;
    }

    public synchronized User getSelf() {
        return self;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized String getAppData(String key) {
        return appData.get(key);
    }

    /** A null value removes the key. Only members of the room may write. */
    public synchronized int setAppData(String key, String value) {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        if (value == null) {
            appData.remove(key);
        } else {
            appData.put(key, value);
        }
        return ErrorCode.OK;
    }

    public synchronized int openMicrophone() {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        UserStatus status = self.getStatus();
        if (!status.audioOn) {
            status.audioOn = true;
            status.microphoneMuted = false;
            notifyMicrophone(self.getUserId(), true);
        }
        return ErrorCode.OK;
    }

    public synchronized int closeMicrophone() {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        UserStatus status = self.getStatus();
        if (status.audioOn) {
            status.audioOn = false;
            status.microphoneMuted = false;
            notifyMicrophone(self.getUserId(), false);
        }
        return ErrorCode.OK;
    }

    /** The microphone stays open; muted, it sends nothing. */
    public synchronized int muteMicrophone(boolean mute) {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        if (!self.getStatus().audioOn) {
            return ErrorCode.ERR_AUDIO_CLOSED;
        }
        self.getStatus().microphoneMuted = mute;
        return ErrorCode.OK;
    }

    /** Publishes the local user's camera as a device with the user's level. */
    public synchronized int publishCamera() {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        if (!self.getStatus().videoOn) {
            VideoDevice camera = new VideoDevice(cameraId(), self.getUserId(), self.getLevel(), VideoDevice.CAMERA);
            published.put(camera.getId(), camera);
            self.getStatus().videoOn = true;
            notifyDevice(camera, true);
        }
        return ErrorCode.OK;
    }

    public synchronized int unpublishCamera() {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        if (self.getStatus().videoOn) {
            self.getStatus().videoOn = false;
            VideoDevice camera = published.remove(cameraId());
            if (camera != null) {
                dropRenders(camera.getId());
                notifyDevice(camera, false);
            }
        }
        return ErrorCode.OK;
    }

    /** The local user's published camera, or null. */
    public synchronized VideoDevice getSelfCamera() {
        return self == null ? null : published.get(cameraId());
    }

    /** Every device published in the room, in publishing order; empty when not joined. */
    public synchronized List<VideoDevice> getPublishedDevices() {
        if (self == null) {
            return new ArrayList<VideoDevice>();
        }
        return new ArrayList<VideoDevice>(published.values());
    }

    /** The render shows the device from now on (a render shows one device). */
    public synchronized int attachRender(String deviceId, Object render) {
        if (self == null) {
            return ErrorCode.ERR_NOT_JOINED;
        }
        if (deviceId == null || !published.containsKey(deviceId)) {
            return ErrorCode.ERR_NO_DEVICE;
        }
        renders.put(render, deviceId);
        return ErrorCode.OK;
    }

    public synchronized void detachRender(Object render) {
        renders.remove(render);
    }

    // ---- the other participants' side (tests drive it) ----

    public synchronized void publishByOther(VideoDevice device) {
        published.put(device.getId(), device);
        notifyDevice(device, true);
    }

    public synchronized void unpublishByOther(String deviceId) {
        VideoDevice device = published.remove(deviceId);
        if (device != null) {
            dropRenders(deviceId);
            notifyDevice(device, false);
        }
    }

    /** The teacher asks the user to close the camera; the user's client closes it. */
    public synchronized void requestCloseCamera(String userId) {
        if (self != null && self.getUserId().equals(userId) && self.getStatus().videoOn) {
            final Listener l = listener;
            if (l != null) {
                AVDEngine.onMain(new Runnable() {
                    @Override
                    public void run() {
                        l.onCloseCameraRequested();
                    }
                });
            }
        }
    }

    // ----

    private String cameraId() {
        return self.getUserId() + "_camera";
    }

    private void dropRenders(String deviceId) {
        Iterator<Map.Entry<Object, String>> it = renders.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(deviceId)) {
                it.remove();
            }
        }
    }

    private void notifyDevice(final VideoDevice device, final boolean published) {
        final Listener l = listener;
        if (l == null) {
            return;
        }
        AVDEngine.onMain(new Runnable() {
            @Override
            public void run() {
                if (published) {
                    l.onDevicePublished(device);
                } else {
                    l.onDeviceUnpublished(device);
                }
            }
        });
    }

    private void notifyMicrophone(final String userId, final boolean open) {
        final Listener l = listener;
        if (l == null) {
            return;
        }
        AVDEngine.onMain(new Runnable() {
            @Override
            public void run() {
                l.onMicrophoneStatus(userId, open);
            }
        });
    }
}
