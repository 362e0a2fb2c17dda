/*
 * Stand-in for the Tee3 AVD engine's result codes (see AVDEngine): 0 is success, the others are
 * this stand-in's own.
 */
package cn.tee3.avd;

public class ErrorCode {
    public static final int OK = 0;
    /** no server address or access token */
    public static final int ERR_NO_SERVER = 1001;
    /** the server address is not host or host:port */
    public static final int ERR_BAD_SERVER = 1002;
    /** the engine has not been initialised */
    public static final int ERR_NOT_INITIALIZED = 1003;
    /** no room id or user id */
    public static final int ERR_INVALID_ARG = 1004;
    /** the room has not been joined */
    public static final int ERR_NOT_JOINED = 1005;
    /** the microphone is not open */
    public static final int ERR_AUDIO_CLOSED = 1006;
    /** the device is not published in the room */
    public static final int ERR_NO_DEVICE = 1007;
}
