/*
 * Keeps one shared session for the interactive class. Init starts the engine with the stored
 * server address and token, and Join obtains the room and joins it; both results reach the UI
 * through STRoomService. Once joined, the hand-raise, microphone and camera methods act on the
 * room, and each checks inRoom() first, returning false or doing nothing when the room is not
 * joined. A hand-raise request lives in the room's app data under this user's key, and
 * agreeRequest rewrites it with the answer. leave and clear end the session and release
 * STRoomService's room listener.
 */
package com.alletix.icouse.ui.interactive;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.alletix.icouse.IcString;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import cn.tee3.avd.AVDEngine;
import cn.tee3.avd.ErrorCode;
import cn.tee3.avd.Room;
import cn.tee3.avd.User;

/**
 * 互动课的会议管理：启动引擎、加入房间、举手申请、麦克风和摄像头。
 * 举手申请记在房间的 app data 里（key 为 getHandsUpKey()），值是 JSON，status：1 已申请，2 已允许，0 被拒绝。
 */
public class MeetingManager {

    /** 已加入房间 */
    public boolean hasJoin = false;
    /** 已举手 */
    public boolean bHandsupFlag = false;
    /** 自由发言模式（否则先申请后发言） */
    public boolean bVoiceFreeType = false;
    /** 互动进行中（引擎启动是否成功） */
    public boolean bIntercate = false;

    /**
     * Created lazily by getInstance and shared with STRoomService and the UI, so the public flags
     * above are seen by every caller.
     */
    private static MeetingManager instance;

    /**
     * Set by Join and may be non-null while not joined, so methods test inRoom() rather than null
     * alone.
     */
    private Room room;
    private String roomId;
    /**
     * Used in the hand-raise key and JSON value. It is set by Init or Join, so before either the
     * key is "handsup_null".
     */
    private String userId;
    private String userName;

    private IOnRequestResult onRequestResult;

    /** 举手请求的结果：0 允许，-1 拒绝 */
    public interface IOnRequestResult {
        void onRequestResult(int status);
    }

    public static synchronized MeetingManager getInstance() {
        if (instance == null) {
            instance = new MeetingManager();
        }
        return instance;
    }

    public void setOnRequestResultListener(IOnRequestResult listener) {
        onRequestResult = listener;
    }

    /**
     * 用启动时保存的直播服务器地址和 token（USER_CONFIG 的 MS_SERVERIP、MS_ACCESSTOKEN）启动引擎。
     * 返回引擎是否接受（不接受时提示原因）；启动结果由 STRoomService 的 ISTInitResultListener 收到。已在房间里时不再启动。
     * fragment、passwd 在这里用不到（密码在 Join 时用）。
     */
    public boolean Init(Fragment fragment, Context context, String roomId, String userId, String userName, String passwd) {
        // A repeat Init while joined does not restart the engine; it reports the request as
        // accepted.
        if (hasJoin) {
            return true;
        }
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
        SharedPreferences sp = context.getSharedPreferences(IcString.USER_CONFIG, Context.MODE_PRIVATE);
        String serverIp = sp.getString(IcString.MS_SERVERIP, null);
        String accessToken = sp.getString(IcString.MS_ACCESSTOKEN, null);
        // The return value only says whether the engine took the request. The outcome arrives
        // later through onInitResult.
        int result = AVDEngine.instance().init(context, serverIp, accessToken, new AVDEngine.InitListener() {
            @Override
            public void onInitResult(int result) {
                LogUtils.e("互动", "引擎启动结果 result=" + result);
                STRoomService.getInstance().onInitResult(result);
            }
        });
        if (result != ErrorCode.OK) {
            String errMsg = STRoomService.getInstance().getErrorInfoByCode(result);
            LogUtils.e("互动", "引擎启动失败：" + errMsg);
            ToastUtil.getInstance().toastMsg(errMsg);
            return false;
        }
        return true;
    }

    /** 加入房间，结果（0 为加入）由 STRoomService 的 ISTJoinResultListener 收到 */
    public void Join(String roomId, String userId, String userName, String passwd, String params) {
        // hasJoin alone is not enough: the room must still report itself joined, otherwise a new
        // join goes ahead.
        if (hasJoin && room != null && room.isJoined()) {
            LogUtils.e("互动", "已在房间里");
            return;
        }
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
        // A room object is obtained on each join attempt and replaces any earlier one.
        room = Room.obtain(roomId);
        room.join(userId, userName, passwd, new Room.JoinListener() {
            @Override
            public void onJoinResult(int result) {
                if (result == ErrorCode.OK) {
                    // hasJoin turns true only on success, and the result is forwarded either way.
                    hasJoin = true;
                }
                STRoomService.getInstance().onJoinResult(result);
            }
        });
    }

    /** 当前房间（已加入时），给 STRoomService 用 */
    Room getRoom() {
        // Returns null until the join has succeeded, which is how STRoomService tells it has no
        // room yet.
        return inRoom() ? room : null;
    }

    private boolean inRoom() {
        return room != null && room.isJoined();
    }

    //举手：在房间数据里记下申请（status 1）
    public boolean HandsUp() {
        if (!inRoom()) {
            return false;
        }
        // For userId "u1" this writes key "handsup_u1" with {"status":1,"userId":"u1",...}. It
        // returns true only when the engine returns OK.
        return room.setAppData(getHandsUpKey(), handsUpValue(1)) == ErrorCode.OK;
    }

    //取消举手：撤回申请
    public boolean UnHandsUp() {
        if (!inRoom()) {
            return false;
        }
        // Writing null under the key withdraws the request.
        return room.setAppData(getHandsUpKey(), null) == ErrorCode.OK;
    }

    public String getHandsUpKey() {
        return "handsup_" + userId;
    }

    /** 已允许发言的举手数据（status 2） */
    public String getAllowHandsUpValue() {
        return handsUpValue(2);
    }

    /**
     * The engine's result is ignored, and nothing happens when not in a room.
     */
    public void RefrshHandsUpValue(String value) {
        if (inRoom()) {
            room.setAppData(getHandsUpKey(), value);
        }
    }

    public String getAppData(String key) {
        if (!inRoom()) {
            return null;
        }
        return room.getAppData(key);
    }

    /** 先申请后发言 */
    public boolean IsVoiceHandsUpType() {
        return !bVoiceFreeType;
    }

    /**
     * 老师的答复：允许时举手数据改为 status 2，拒绝时 status 0 并放下手；然后通知监听者（0 允许，-1 拒绝）。
     * 不在房间里时没有可答复的申请。
     */
    public void agreeRequest(boolean agree) {
        if (!inRoom()) {
            LogUtils.e("互动", "不在房间里，忽略答复 agree=" + agree);
            return;
        }
        // Agreeing changes status 1 to 2 under the same key. Refusing writes status 0 instead of
        // removing the key.
        if (agree) {
            RefrshHandsUpValue(getAllowHandsUpValue());
        } else {
            RefrshHandsUpValue(handsUpValue(0));
            bHandsupFlag = false;
        }
        if (onRequestResult != null) {
            onRequestResult.onRequestResult(agree ? 0 : -1);
        }
    }

    /**
     * Short-circuits: when not joined, the engine is not called and false is returned; the same
     * holds for the other device methods below.
     */
    public boolean openAudio() {
        return inRoom() && room.openMicrophone() == ErrorCode.OK;
    }

    public boolean closeAudio() {
        return inRoom() && room.closeMicrophone() == ErrorCode.OK;
    }

    public boolean muteMicrophone() {
        return inRoom() && room.muteMicrophone(true) == ErrorCode.OK;
    }

    public boolean unmuteMicrophone() {
        return inRoom() && room.muteMicrophone(false) == ErrorCode.OK;
    }

    public boolean openLocalVideo() {
        return inRoom() && room.publishCamera() == ErrorCode.OK;
    }

    public boolean closeVideo() {
        return inRoom() && room.unpublishCamera() == ErrorCode.OK;
    }

    /** 房间里的自己，未加入时为 null */
    public User getMe() {
        return inRoom() ? room.getSelf() : null;
    }

    /** 撤回举手，关掉麦克风和摄像头，离开房间 */
    public void leave() {
        if (inRoom()) {
            // Cleared before room.leave() while inRoom() still holds. release() runs even when not
            // in a room, so the service's listener is dropped either way.
            room.setAppData(getHandsUpKey(), null);
            room.leave();
        }
        STRoomService.getInstance().release();
        hasJoin = false;
    }

    /** 回到未加入、未举手 */
    public void clear() {
        leave();
        // Dropping the reference means no later call reaches the old room, and the next Join
        // obtains a new one.
        room = null;
        hasJoin = false;
        bHandsupFlag = false;
    }

    private String handsUpValue(int status) {
        // userId, userName and roomId come from the last Init or Join.
        JSONObject value = new JSONObject();
        try {
            value.put("status", status);
            value.put("userId", userId);
            value.put("userName", userName);
            value.put("roomId", roomId);
        } catch (JSONException e) {
            // A failed put is only printed, so the returned string may lack that key.
            e.printStackTrace();
        }
        return value.toString();
    }
}
