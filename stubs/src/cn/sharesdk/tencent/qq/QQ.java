/*
 * Stand-in for ShareSDK's QQ platform (a social sharing service that can't be had here): its name only.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
