/*
 * Stand-in for the WeChat SDK (a billing service that can't be had here): a request to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
