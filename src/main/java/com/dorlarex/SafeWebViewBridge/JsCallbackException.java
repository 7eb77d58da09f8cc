/*
 * Checked exception raised by a JS callback, carrying only a message.
 */
package com.dorlarex.SafeWebViewBridge;

public class JsCallbackException extends Exception {
    private static final long serialVersionUID = 4906706077594777520L;
    public JsCallbackException(String msg) {
        super(msg);
    }
}
