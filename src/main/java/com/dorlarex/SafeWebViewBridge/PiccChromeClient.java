package com.dorlarex.SafeWebViewBridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorlarex.util.JSonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 向页面注入名为 injectedName 的 JS 对象，其每个函数对应 injectedCls 的一个 public static 方法（首参为 WebView）。
 * 页面调用经 prompt() 传来 {method, types, args}：types 每个参数一个字母，S 字符串、N 数字、B 布尔、O 对象、F 函数；
 * 对象中的函数以 "fun_序号" 传递。返回 {code, result}，code 200 为成功，500 为错误。
 */
public class PiccChromeClient extends WebChromeClient {
    private static final String TAG = "PiccChromeClient";
    private final String injectedName;
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final String injectJs;
    private boolean injected;

    /**
     * Builds the injected script and the signature table once; a method is exposed only if it is
     * public static and its first parameter is WebView.
     */
    public PiccChromeClient(String injectedName, Class injectedCls) {
        this.injectedName = injectedName;
        // The script returns early when window.<injectedName> already exists, so injecting twice
        // keeps the page's existing callback queue.
        StringBuilder js = new StringBuilder("javascript:(function(b){if(window." + injectedName + ")return;")
                .append("function w(v){if(typeof v=='function'){b.queue.push(v);return 'fun_'+(b.queue.length-1);}")
                .append("if(v&&typeof v=='object'){var c={};for(var k in v)c[k]=w(v[k]);return c;}return v;}")
                .append("function call(n,a){var t='',g=[];for(var i=0;i<a.length;i++){var v=a[i],y=typeof v;")
                .append("if(y=='function'){t+='F';b.queue.push(v);v=b.queue.length-1;}")
                .append("else{t+=y=='number'?'N':y=='boolean'?'B':y=='object'?'O':'S';v=w(v);}g.push(v);}")
                .append("var r=JSON.parse(prompt(JSON.stringify({method:n,types:t,args:g})));")
                .append("if(r.code!=200)throw r.result;return r.result;}")
                .append("b.callback=function(i,a){var f=b.queue[i];if(f)return f.apply(b,a);};");
        StringBuilder names = new StringBuilder();
        for (Method method : injectedCls.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())
                    || params.length == 0 || params[0] != WebView.class) {
                continue;
            }
            // The key is the name, "_" and one letter per parameter after the WebView, so
            // foo(WebView, String, int) becomes "foo_SN". The page's types string must match it
            // exactly.
            StringBuilder sign = new StringBuilder(method.getName()).append("_");
            for (int i = 1; i < params.length; i++) {
                sign.append(typeLetter(params[i]));
            }
            methods.put(sign.toString(), method);
            // One JS function is emitted per name, and overloads share it. The commas keep "a"
            // from matching inside "ab".
            if (names.indexOf("," + method.getName() + ",") < 0) {
                names.append(",").append(method.getName()).append(",");
                js.append("b.").append(method.getName()).append("=function(){return call('")
                        .append(method.getName()).append("',arguments);};");
            }
        }
        injectJs = js.append("window.").append(injectedName).append("=b;})({queue:[]});").toString();
    }

    /**
     * The letters must agree with those the injected call() derives from typeof. JS null is typeof
     * 'object' and so sends 'O', and undefined sends 'S'.
     */
    private static char typeLetter(Class<?> type) {
        if (type == String.class) {
            return 'S';
        } else if (type == int.class || type == long.class || type == double.class || type == float.class
                || Number.class.isAssignableFrom(type)) {
            return 'N';
        } else if (type == boolean.class || type == Boolean.class) {
            return 'B';
        } else if (type == JsCallback.class) {
            return 'F';
        }
        return 'O';
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress at or below 25 is taken as a new page load and re-arms injection. The first
        // report above 25 injects once.
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl(injectJs);
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JSONObject call;
        try {
            // A prompt message that is not JSON gets the default handling, so ordinary prompt()
            // dialogs still work.
            call = new JSONObject(message);
        } catch (JSONException e) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // The JSON reply becomes prompt()'s return value, which the injected call() parses.
        result.confirm(call(view, call));
        return true;
    }

    private String call(WebView view, JSONObject call) {
        // optString gives "" for missing fields, so an empty call looks up "_".
        String sign = call.optString("method") + "_" + call.optString("types");
        try {
            Method method = methods.get(sign);
            if (method == null) {
                return ret(500, "no method " + sign);
            }
            Class<?>[] params = method.getParameterTypes();
            JSONArray args = call.getJSONArray("args");
            Object[] values = new Object[params.length];
            values[0] = view;
            for (int i = 1; i < params.length; i++) {
                // The page's args are offset by one because values[0] is the WebView.
                values[i] = arg(view, params[i], args, i - 1);
            }
            return ret(200, method.invoke(null, values));
        } catch (InvocationTargetException e) {
            Log.e(TAG, sign, e.getCause());
            return ret(500, "call " + sign + " failed: " + e.getCause());
        } catch (Exception e) {
            Log.e(TAG, sign, e);
            return ret(500, "call " + sign + " failed: " + e);
        }
    }

    private Object arg(WebView view, Class<?> type, JSONArray args, int i) throws JSONException {
        // JSON null becomes Java null whatever the type. For a primitive parameter, invoke then
        // throws and the page gets 500.
        if (args.isNull(i)) {
            return null;
        } else if (type == String.class) {
            return args.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return args.getLong(i);
        } else if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        } else if (type == float.class || type == Float.class) {
            return (float) args.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        } else if (type == JsCallback.class) {
            // The page sends the queue index it assigned to the function.
            return new JsCallback(view, injectedName, args.getInt(i));
        }
        // Every other type receives a JSONObject. A JSON array or plain value here throws
        // JSONException and the page gets 500.
        return args.getJSONObject(i);
    }

    /**
     * ret(200, "ok") gives {"code":200,"result":"ok"}. Numbers, booleans and JSON values go in
     * unquoted.
     */
    private static String ret(int code, Object result) {
        String value;
        if (result == null) {
            value = "null";
        } else if (result instanceof String) {
            value = JSONObject.quote((String) result);
        } else if (result instanceof Number || result instanceof Boolean || result instanceof JSONObject
                || result instanceof JSONArray) {
            value = result.toString();
        } else {
            value = JSonUtil.ObjToJson(result, "");
        }
        return "{\"code\":" + code + ",\"result\":" + value + "}";
    }
}
