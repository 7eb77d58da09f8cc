/*
 * Stand-in for the WeChat SDK (not served here; sharing and sign-in are a service run by another
 * app): only the members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
