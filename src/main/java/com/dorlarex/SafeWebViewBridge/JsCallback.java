package com.dorlarex.SafeWebViewBridge;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * 页面传入的 JS 函数：按序号调用页面中保存的函数
 */
public class JsCallback {
    private final WeakReference<WebView> webViewRef;
    private final String injectedName;
    private final int index;

    public JsCallback(WebView view, String injectedName, int index) {
        this.webViewRef = new WeakReference<WebView>(view);
        this.injectedName = injectedName;
        this.index = index;
    }

    /**
     * 以 JS 值传参调用：字符串加引号，数字、布尔、JSON 对象原样
     */
    public void apply(Object... args) throws JsCallbackException {
        // The WebView is held weakly so a stored callback does not keep the page alive; once it
        // has been collected, calling fails instead.
        WebView view = webViewRef.get();
        if (view == null) {
            throw new JsCallbackException("the WebView of the callback is gone");
        }
        // With injectedName "jb", index 3 and arguments (1, "a"), this loads
        // javascript:jb.callback(3, [1,"a"]);
        StringBuilder js = new StringBuilder("javascript:").append(injectedName).append(".callback(")
                .append(index).append(", [");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(",");
            }
            Object arg = args[i];
            if (arg == null) {
                js.append("null");
            } else if (arg instanceof Number || arg instanceof Boolean || arg instanceof JSONObject
                    || arg instanceof JSONArray) {
                js.append(arg);
            } else {
                // Any other object is sent as its toString() inside a quoted JS string literal.
                js.append(JSONObject.quote(arg.toString()));
            }
        }
        view.loadUrl(js.append("]);").toString());
    }
}
