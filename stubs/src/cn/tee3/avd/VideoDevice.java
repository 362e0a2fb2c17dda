/*
 * Stand-in for a Tee3 AVD video device (see AVDEngine): a camera or a screen share published in a
 * room by its owner, with the owner's role level.
 */
package cn.tee3.avd;

public class VideoDevice {
    public static final int CAMERA = 1;
    public static final int SCREEN = 2;

    private final String id;
    private final String ownerId;
    private final int level;
    private final int type;

    public VideoDevice(String id, String ownerId, int level, int type) {
        this.id = id;
        this.ownerId = ownerId;
        this.level = level;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public int getLevel() {
        return level;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "VideoDevice{" + id + ", owner=" + ownerId + ", level=" + level + ", " + (type == SCREEN ? "screen" : "camera") + "}";
    }
}
