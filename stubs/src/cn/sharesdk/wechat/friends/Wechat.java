/*
 * Stand-in for ShareSDK's Wechat platform (a social sharing service that can't be had here): its name only.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
