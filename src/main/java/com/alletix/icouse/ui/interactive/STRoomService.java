/*
 * Connects the room's events to the UI. MeetingManager forwards the engine-start and join results
 * here. initService, called after a successful join, installs the room listener that turns device
 * publish changes, the local user's microphone changes and camera-close requests into calls on the
 * registered listeners. Each listener is optional, and notifications stop once the fragment given
 * to initService has left its activity. The display queries read the current room from
 * MeetingManager on every call and leave out devices owned by the local user.
 */
package com.alletix.icouse.ui.interactive;

import android.support.v4.app.Fragment;

import com.alletix.icouse.ui.interactive.MeetingEvents.DeviceComparator;
import com.alletix.icouse.utils.LogUtils;

import java.util.Collections;
import java.util.LinkedList;

import cn.tee3.avd.ErrorCode;
import cn.tee3.avd.Room;
import cn.tee3.avd.User;
import cn.tee3.avd.VideoDevice;

/**
 * 互动房间的服务：把引擎的结果和房间里的事件（设备发布、自己的音频开关、老师关闭自己的摄像头）转给界面的监听者，
 * 并给出房间里可展示的视频（别人发布的摄像头和共享屏幕）。
 */
public class STRoomService {

    /**
     * A single instance is shared with MeetingManager, so listeners set here outlive any one
     * fragment.
     */
    private static STRoomService instance;

    private ISTInitResultListener initResultListener;
    private ISTJoinResultListener joinResultListener;
    private INotifyRemoteStateChanage remoteStateListener;
    private IDeviceBeanChanged deviceBeanListener;
    private IAudioOpenChanged audioOpenListener;

    /**
     * Only read by uiAlive, where null counts as alive.
     */
    private Fragment fragment;
    private Room room;

    /** 引擎启动结果 */
    public interface ISTInitResultListener {
        void onInitResult(int result);
    }

    /** 加入房间的结果，0 为加入 */
    public interface ISTJoinResultListener {
        void onJoinResult(int result);
    }

    /** 远端（老师）要求关闭本地摄像头 */
    public interface INotifyRemoteStateChanage {
        void closeLocalVideo();
    }

    /** 房间里发布的设备变了 */
    public interface IDeviceBeanChanged {
        void deviceBeanChanged();
    }

    /** 自己的音频打开或关闭了 */
    public interface IAudioOpenChanged {
        void onAudioStateChanged(boolean open);
    }

    public static synchronized STRoomService getInstance() {
        if (instance == null) {
            instance = new STRoomService();
        }
        return instance;
    }

    public void setOnSTAVDEngineResult(ISTInitResultListener listener) {
        initResultListener = listener;
    }

    public void setOnSTJoinResult(ISTJoinResultListener listener) {
        joinResultListener = listener;
    }

    public void setOnRemoteStateChanageListener(INotifyRemoteStateChanage listener) {
        remoteStateListener = listener;
    }

    public void SetOnDeviceBeanChangedListener(IDeviceBeanChanged listener) {
        deviceBeanListener = listener;
    }

    public void setOnAudioStateChanageListener(IAudioOpenChanged listener) {
        audioOpenListener = listener;
    }

    /**
     * Called from MeetingManager's engine callback. Without a listener the result is dropped.
     */
    void onInitResult(int result) {
        if (initResultListener != null) {
            initResultListener.onInitResult(result);
        }
    }

    void onJoinResult(int result) {
        if (joinResultListener != null) {
            joinResultListener.onJoinResult(result);
        }
    }

    /** 加入房间后开始接收房间的事件；界面离开后（fragment 已不在 activity 上）不再通知 */
    public void initService(Fragment fragment) {
        this.fragment = fragment;
        // Null until MeetingManager has joined, so calling this before the join result installs no
        // listener.
        room = MeetingManager.getInstance().getRoom();
        if (room == null) {
            LogUtils.e("互动", "initService：还没有加入房间");
            return;
        }
        // Replaces whatever listener the room had.
        room.setListener(new Room.Listener() {
            @Override
            public void onDevicePublished(VideoDevice device) {
                LogUtils.e("互动", "设备发布了 " + device);
                // Publish and unpublish take the same path: the UI rebuilds from the published
                // list rather than applying the single change.
                devicesChanged(device);
            }

            @Override
            public void onDeviceUnpublished(VideoDevice device) {
                LogUtils.e("互动", "设备取消发布了 " + device);
                devicesChanged(device);
            }

            @Override
            public void onMicrophoneStatus(String userId, boolean open) {
                // Only the local user's microphone changes are reported.
                if (isMine(userId) && audioOpenListener != null && uiAlive()) {
                    audioOpenListener.onAudioStateChanged(open);
                }
            }

            @Override
            public void onCloseCameraRequested() {
                if (remoteStateListener != null && uiAlive()) {
                    remoteStateListener.closeLocalVideo();
                }
            }
        });
    }

    /** 离开房间时停止接收 */
    void release() {
        // Drops the room and fragment, so later NotifyPublishedChanged calls send nothing.
        if (room != null) {
            room.setListener(null);
        }
        room = null;
        fragment = null;
    }

    private void devicesChanged(VideoDevice device) {
        // 自己的摄像头在本地预览里，不在展示的视频里
        if (!isMine(device.getOwnerId())) {
            NotifyPublishedChanged();
        }
    }

    /** 通知界面按房间当前发布的设备重新展示 */
    public void NotifyPublishedChanged() {
        // Needs the room set by initService. Before initService or after release nothing is sent,
        // even when this is called directly.
        if (room != null && deviceBeanListener != null && uiAlive()) {
            deviceBeanListener.deviceBeanChanged();
        }
    }

    /** 别人发布的摄像头，按 DeviceComparator 排序；不在房间里时为 null */
    public LinkedList<VideoDevice> getDisplayedVideos() {
        return displayed(VideoDevice.CAMERA);
    }

    /** 别人共享的屏幕；不在房间里时为 null */
    public LinkedList<VideoDevice> getDisplayedScreeVideos() {
        return displayed(VideoDevice.SCREEN);
    }

    private LinkedList<VideoDevice> displayed(int type) {
        // Reads the room from MeetingManager rather than the field, so this works before
        // initService too.
        Room current = MeetingManager.getInstance().getRoom();
        if (current == null) {
            return null;
        }
        LinkedList<VideoDevice> list = new LinkedList<VideoDevice>();
        for (VideoDevice device : current.getPublishedDevices()) {
            // A teacher camera at level 64 and an assistant camera at level 4 both pass while the
            // local camera is dropped. Sorting then puts the level 64 camera first, and ties go by
            // device id.
            if (device.getType() == type && !isMine(device.getOwnerId())) {
                list.add(device);
            }
        }
        Collections.sort(list, new DeviceComparator());
        return list;
    }

    /** 自己发布的摄像头（本地预览），没有时为 null；给 LiveVideoShowFragment 用 */
    public VideoDevice getLocalVideo() {
        Room current = MeetingManager.getInstance().getRoom();
        return current == null ? null : current.getSelfCamera();
    }

    /** 让 render 展示设备，返回是否成功；给展示界面用 */
    public boolean attachRender(String deviceId, Object render) {
        Room current = MeetingManager.getInstance().getRoom();
        // False when not joined or when the engine refuses the device.
        return current != null && current.attachRender(deviceId, render) == ErrorCode.OK;
    }

    public void detachRender(Object render) {
        Room current = MeetingManager.getInstance().getRoom();
        if (current != null) {
            current.detachRender(render);
        }
    }

    /**
     * Turns engine error codes into messages for the user. Codes not listed fall to the default,
     * which includes the number.
     */
    public String getErrorInfoByCode(int code) {
        switch (code) {
            case ErrorCode.OK:
                return "成功";
            case ErrorCode.ERR_NO_SERVER:
                return "没有直播服务器的地址或 token，请重新打开应用后再试";
            case ErrorCode.ERR_BAD_SERVER:
                return "直播服务器的地址不正确";
            case ErrorCode.ERR_NOT_INITIALIZED:
                return "互动引擎没有启动，请稍后再试";
            case ErrorCode.ERR_INVALID_ARG:
                return "没有房间号或用户，无法加入互动";
            case ErrorCode.ERR_NOT_JOINED:
                return "还没有加入互动房间";
            case ErrorCode.ERR_AUDIO_CLOSED:
                return "麦克风没有打开";
            case ErrorCode.ERR_NO_DEVICE:
                return "该画面已不在房间里";
            default:
                return "互动出错（错误码 " + code + "）";
        }
    }

    private boolean isMine(String userId) {
        User me = null;
        Room current = MeetingManager.getInstance().getRoom();
        if (current != null) {
            me = current.getSelf();
        }
        // False when not in a room or when self is unknown, so every device counts as someone
        // else's then.
        return me != null && me.getUserId().equals(userId);
    }

    private boolean uiAlive() {
        // True before initService and after release (no fragment), and while the fragment is
        // attached. False only once getActivity() returns null.
        return fragment == null || fragment.getActivity() != null;
    }
}
