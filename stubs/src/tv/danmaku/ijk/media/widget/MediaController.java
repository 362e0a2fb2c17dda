/*
 * Stand-in for ijkplayer's MediaController (the app only declares a field of this type).
 */
package tv.danmaku.ijk.media.widget;

public class MediaController {
}
