package com.dorlarex.SafeWebViewBridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.dorlarex.control.PMediaActivity;
import com.dorlarex.control.R;
import com.dorlarex.control.wxapi.WXEntryActivity;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.db.model.PSQLiteHelper;
import com.dorlarex.standin.*;
import com.dorlarex.standin.StandInServer.Response;
import com.dorlarex.util.BaiduUtil;
import com.dorlarex.util.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/** The bridge, pajax and jsArg, through WXEntryActivity as the start launches it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule public StandIn standIn = new StandIn();
    private Device device;
    private WXEntryActivity act;
    private WebView view;
    private PageWebView page;
    private PiccChromeClient client;
    /**
     * Index in page.scripts() where await starts looking. Each match moves it past that script.
     */
    private int mark;

    @Before
    public void start() throws Exception {
        device = new Device().prepare();
        Config.resetLoginid(device.app, "10001");
        standIn.server.bindings.put("10001", Device.DEVICE_ID);
        act = device.launch(device.launcher());
        view = act.findViewById(R.id.webView);
        String index = "http://" + StandInServer.HOST + ":" + StandInServer.WEB_PORT + "/";
        // Waits up to 20 s for the index page before any bridge call.
        assertTrue(device.runUntil(() -> index.equals(view.getUrl()), 20000));
        page = Shadow.extract(view);
        client = (PiccChromeClient) page.getWebChromeClient();
    }

    /**
     * Sends {method, types, args} the way the page's prompt does. Each types letter matches one
     * argument: S text, N number, B boolean, O object, F function index.
     */
    private JSONObject call(String method, String types, Object... args) throws Exception {
        String[] got = new String[1];
        JsPromptResult result = new JsPromptResult(r -> got[0] = ((JsPromptResult) r).getStringResult());
        String msg = new JSONObject().put("method", method).put("types", types).put("args", new JSONArray(args)).toString();
        // onJsPrompt must claim the prompt, and the reply arrives through the JsPromptResult.
        assertTrue(client.onJsPrompt(view, view.getUrl(), msg, "", result));
        return new JSONObject(got[0]);
    }

    /**
     * Fails with the whole reply as the message unless code is 200.
     */
    private Object ok(String method, String types, Object... args) throws Exception {
        JSONObject r = call(method, types, args);
        assertEquals(r.toString(), 200, r.getInt("code"));
        return r.get("result");
    }

    /**
     * Counts bridge injections by their script prefix.
     */
    private long injected() {
        return page.scripts().stream().filter(s -> s.startsWith("javascript:(function(b){")).count();
    }

    private String last() {
        List<String> s = page.scripts();
        return s.get(s.size() - 1);
    }

    private void await(String js) throws Exception {
        // Waits up to 10 s for js at or after mark.
        assertTrue(js, device.runUntil(() -> page.scripts().lastIndexOf(js) >= mark, 10000));
        mark = page.scripts().lastIndexOf(js) + 1;
    }

    private long saved(String u) {
        try (PSQLiteHelper db = new PSQLiteHelper(act)) {
            // Counts only rows whose saved json is exactly '{a:1}'.
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "picc_current", "cc_uuid=? and cc_json='{a:1}'", new String[] { u });
        }
    }

    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value. An odd count throws.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void eachMethodReachesItsJavaAndReturnsItsResult() throws Exception {
        // Non-empty, so the getIMSI comparison below proves something.
        assertFalse(Config.imsi.isEmpty());
        assertEquals(Config.imsi, ok("getIMSI", ""));
        assertEquals(35, ok("getOsSdk", ""));
        assertTrue(((String) ok("getVersion", "")).endsWith(",编译日期：2020-12-16 11:00"));
        ok("toast", "SN", "你好", 0);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        ok("alert", "S", "提示");
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowActivity sa = shadowOf(act);
        for (String back : new String[] { "quit", "moveBack" }) {
            // Cleared first so quit and moveBack are each checked on their own.
            ReflectionHelpers.setField(sa, "isTaskMovedToBack", false);
            ok(back, "");
            assertTrue(back, sa.isTaskMovedToBack());
        }
        ok("goBack", "");
        assertTrue(act.isFinishing());
        // Cleared so later calls start with the activity not finishing.
        sa.resetIsFinishing();
        assertEquals("k: v", ok("passJson2Java", "O", obj("k", "v")));
        assertEquals("{\"intField\":1,\"strField\":\"mine str\",\"boolField\":true}",
                ((JSONArray) ok("retJavaObject", "")).get(0).toString());
        assertEquals(7, ok("overloadMethod", "N", 7));
        assertEquals("7", ok("overloadMethod", "S", "7"));
        ok("callreturn", "SF", "s", 3);
        assertEquals("javascript:piccjs.callback(3, [\"s\"]);", last());
        // initTask answers "<uuid>#@#…". Passing that uuid back returns it followed by "#@#".
        String u = ((String) ok("initTask", "S", "7")).split("#@#")[0];
        assertEquals(u + "#@#", ok("initTask", "SS", "7", u));
        ok("SaveTask", "SS", u, "{a:1}");
        assertEquals(1, saved(u));
        ok("SendTask", "S", u);
        // SendTask removes the saved row.
        assertEquals(0, saved(u));
        new ClientDao(act).addPicture(new byte[] { 1, 2, 3 }, u, "1");
        // Bytes 1, 2, 3 are "AQID" in Base64.
        assertTrue(((String) ok("getPictures", "O", obj("uuid", u, "type", "1"))).contains("\"cp_pic\":\"AQID"));
        assertEquals(BaiduUtil.getJson(), ok("getLocation", ""));
        ok("loaded", "");
        assertEquals("javascript:picc.unreadTask(" + new ClientDao(act).getUnreadTask() + ");", last());
        // 3000 bytes, so the saved file length proves the download.
        standIn.server.answer("doFileAPK.do", r -> new Response(200, "application/octet-stream", new byte[3000]));
        ok("loadLib", "S", "libx.dat,X库");
        assertTrue(act.ProgressBarDialog.isShowing());
        assertTrue(device.runUntil(() -> !act.ProgressBarDialog.isShowing(), 10000));
        assertEquals(3000, new File(Config.libsDir, "libx.dat").length());
        ok("OpenGY", "O", obj("module", "验标"));
        // This test loads no plugin, so OpenGY only toasts.
        assertEquals("plugin  not loaded", ShadowToast.getTextOfLatestToast());
        // An unknown method, a missing overload and a wrong argument type all answer 500.
        for (JSONObject r : new JSONObject[] { call("nosuch", ""), call("overloadMethod", "B", true), call("passJson2Java", "O", "x") }) {
            assertEquals(500, r.getInt("code"));
        }
        int shown = device.shown.size();
        ok("logout", "");
        // Looks only at screens shown after the logout call.
        assertTrue(device.runUntil(() -> device.shown.subList(shown, device.shown.size()).contains("screen: LoginActivity"), 5000));
        assertEquals("", Config.getLoginid(act));
        ok("showvideo", "O", obj("name", "n1", "success", "fun_4"));
        ShadowActivity.IntentForResult video = sa.peekNextStartedActivityForResult();
        assertEquals(PMediaActivity.class.getName(), video.intent.getComponent().getClassName());
        // "fun_4" becomes the extra "4", and the request code is 1.
        assertEquals("n1 4 1", video.intent.getStringExtra("name") + " " + video.intent.getStringExtra("success") + " " + video.requestCode);
    }

    @Test
    public void loadLibDownloadsAndLoadsTheLibraryAndThePlugin() throws Exception {
        // Entries are separated by ';', and each entry is "file,label".
        ok("loadLib", "S", "libopencv_java3.so,OpenCV;gyplugin.apk,插件");
        assertTrue(device.runUntil(() -> !act.ProgressBarDialog.isShowing(), 10000));
        assertEquals("正在加载：结束", shadowOf(act.ProgressBarDialog).getTitle().toString());
        File so = new File(Config.libsDir, "libopencv_java3.so");
        // The saved library must match the server file size.
        assertEquals(new File(StandInServer.builtDataDir(), "upload/cufiles/11/1781/armeabi-v7a/" + so.getName()).length(), so.length());
        ok("OpenGY", "O", obj("module", "验标"));
        // One step lets the plugin activity start.
        device.step();
        assertEquals("com.grandtech.standard.MainActivity", device.outside.get(device.outside.size() - 1).getComponent().getClassName());
    }

    @Test
    public void bridgeRules() throws Exception {
        long n = injected();
        // The bridge is injected at least once during launch.
        assertTrue(n >= 1);
        client.onProgressChanged(view, 60);
        client.onProgressChanged(view, 100);
        client.onProgressChanged(view, 10);
        client.onProgressChanged(view, 26);
        client.onProgressChanged(view, 100);
        // This progress sequence must add exactly one more injection.
        assertEquals(n + 1, injected());
        String js = last();
        for (Method m : HostJsScope.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                // Splitting on the definition gives 2 parts only when each static method is
                // defined exactly once.
                assertEquals(m.getName(), 2, js.split("b\\." + m.getName() + "=function").length);
            }
        }
        // Function arguments are queued and referred to as 'fun_' plus their queue index.
        assertTrue(js.contains("return 'fun_'+(b.queue.length-1)"));
        // conversions: long, boolean, object, null
        assertEquals(12345678901L, ok("passLongType", "N", 12345678901L));
        ok("alert", "B", true);
        assertEquals("true", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("{\"a\":[1,\"x\"]}", ok("retBackPassJson", "O", new JSONObject("{\"a\":[1,\"x\"]}")).toString());
        // A JSON null reaches the String overload and returns as JSONObject.NULL.
        assertEquals(JSONObject.NULL, ok("overloadMethod", "S", JSONObject.NULL));
        // JsCallback's arguments as JavaScript values
        new JsCallback(view, "piccjs", 2).apply("a'\"b", 1, 2.5, true, new JSONObject("{\"x\":1}"), null);
        // Text is quoted and escaped, and null stays null.
        assertEquals("javascript:piccjs.callback(2, [\"a'\\\"b\",1,2.5,true,{\"x\":1},null]);", last());
        JsCallback gone = new JsCallback(new WebView(act), "piccjs", 1);
        boolean thrown = false;
        // Up to 50 collections for the unreferenced WebView to go. After that, apply must throw.
        for (int i = 0; i < 50 && !thrown; i++) {
            System.gc();
            try {
                gone.apply();
            } catch (JsCallbackException e) {
                thrown = true;
            }
        }
        assertTrue(thrown);
    }

    @Test
    public void pajaxSendsOrQueuesAndCountsTheQueue() throws Exception {
        // An empty body makes this path count as a failure, answered "-1".
        standIn.server.answer("core/fail.do", r -> new Response(200, "text/plain", new byte[0]));
        int queued = new ClientDao(act).getUnreadTask();
        mark = page.scripts().size();
        ok("pajax", "O", obj("url", SipAnswers.TASK_PATH + "?a=1", "success", "fun_3"));
        await("javascript:piccjs.callback(3, [\"1\"]);");
        assertEquals(1, standIn.server.requests(SipAnswers.TASK_PATH).stream().filter(r -> "1".equals(r.param("a"))).count());
        // %40 is "@". This picture reference answers "-2" and queues the task.
        ok("pajax", "O", obj("url", SipAnswers.TASK_PATH + "?p=%40pic_99", "success", "fun_4"));
        await("javascript:piccjs.callback(4, [\"-2\"]);");
        await("javascript:picc.unreadTask(" + (queued + 1) + ");");
        ok("pajax", "O", obj("url", "core/fail.do?b=1", "success", "fun_5"));
        await("javascript:piccjs.callback(5, [\"-1\"]);");
        await("javascript:picc.unreadTask(" + (queued + 2) + ");");
        // the service sends the queue again once the server answers, and its P_SendTask refreshes the count
        standIn.server.answer("core/fail.do", r -> Response.json("{}"));
        act.sendBroadcast(new Intent(Config.P_ReSendTask).putExtra("uuid", ""));
        await("javascript:picc.unreadTask(" + (queued + 1) + ");");
    }

    @Test
    public void jsArgGivesNumbersTextAndNullAsJavaScript() throws Exception {
        mark = page.scripts().size();
        // Numeric text arrives as a number, other text as a quoted string, and a missing extra as
        // null.
        act.sendBroadcast(new Intent(Config.P_TIP).putExtra("sumpremium", "12.5"));
        await("javascript:picc.tip(12.5);");
        act.sendBroadcast(new Intent(Config.P_TIP).putExtra("sumpremium", "万元'"));
        await("javascript:picc.tip(\"万元'\");");
        act.sendBroadcast(new Intent(Config.P_TIP));
        await("javascript:picc.tip(null);");
        act.sendBroadcast(new Intent(Config.P_SRECIVE).putExtra("ct_id", "3").putExtra("taskid", "T-1"));
        // ct_id is passed as a number and taskid as a string.
        await("javascript:picc.msgShow(3,\"T-1\");");
    }
}
