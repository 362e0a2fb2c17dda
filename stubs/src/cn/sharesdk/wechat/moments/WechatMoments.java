/*
 * Stand-in for ShareSDK's WechatMoments platform (a social sharing service that can't be had here): its name only.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
