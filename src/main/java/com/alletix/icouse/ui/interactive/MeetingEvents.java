/*
 * Orders video devices for display and tests role-level bits. STRoomService sorts the remote
 * devices it lists with DeviceComparator.
 */
package com.alletix.icouse.ui.interactive;

import java.util.Comparator;

import cn.tee3.avd.VideoDevice;

/**
 * 互动房间里展示视频用到的规则
 */
public class MeetingEvents {

    /** 角色级别高的在前（级别是角色标志位之和，如 128 主讲教室、64 主讲人、16 听课教师、4 助教），同级按设备 id */
    public static class DeviceComparator implements Comparator<VideoDevice> {
        @Override
        public int compare(VideoDevice a, VideoDevice b) {
            // A level of 80 (64 plus 16) sorts before 64. Equal levels fall back to the string
            // order of the device ids.
            if (a.getLevel() != b.getLevel()) {
                return a.getLevel() > b.getLevel() ? -1 : 1;
            }
            return a.getId().compareTo(b.getId());
        }
    }

    /** 角色级别的标志位 */
    public static class RoleLevelPrivilege {
        /** 级别里是否有这个标志位 */
        public static boolean hasFlag(int level, int flag) {
            // Every bit of flag must be set: 80 has 16 because 80 & 16 is 16. A flag of 0 always
            // passes.
            return (level & flag) == flag;
        }
    }
}
