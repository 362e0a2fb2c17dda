/*
 * Stand-in for ShareSDK's WechatFavorite platform (a social sharing service that can't be had here): its name only.
 */
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
