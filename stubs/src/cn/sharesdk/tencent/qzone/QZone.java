/*
 * Stand-in for ShareSDK's QZone platform (a social sharing service that can't be had here): its name only.
 */
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
