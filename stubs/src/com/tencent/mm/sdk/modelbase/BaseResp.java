/*
 * Stand-in for the WeChat SDK (a billing service that can't be had here): WeChat's answer,
 * rebuilt from the Intent that carries it.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    private int type;

    public BaseResp(int type, int errCode) {
        this.type = type;
        this.errCode = errCode;
    }

    public int getType() {
        return type;
    }
}
