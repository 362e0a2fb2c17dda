/*
 * Stand-in for ijkplayer's IjkMediaPlayer (a native video renderer that is not served here).
 * Only the members the app calls; no native library is loaded.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }
}
