/*
 * Stand-in for the WeChat SDK (not served here; sharing and sign-in are a service run by another
 * app): only the members the app calls. The errCode is what WeChat answered.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
