/*
 * Stand-in for a Tee3 AVD member's state (see AVDEngine): microphone open, microphone muted
 * (it stays open), camera published.
 */
package cn.tee3.avd;

public class UserStatus {
    boolean audioOn;
    boolean microphoneMuted;
    boolean videoOn;

    public boolean isAudioOn() {
        return audioOn;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    public boolean isVideoOn() {
        return videoOn;
    }
}
