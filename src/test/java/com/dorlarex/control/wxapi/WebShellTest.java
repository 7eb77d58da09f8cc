package com.dorlarex.control.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlarex.bean.MsgInfo;
import com.dorlarex.control.LoginActivity;
import com.dorlarex.control.R;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.standin.Device;
import com.dorlarex.standin.PageWebView;
import com.dorlarex.standin.SipAnswers;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer;
import com.dorlarex.util.Config;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

/** The web shell as the start launches it: intercepted requests, links, results and broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebShellTest {
    private static final String WEB = "http://" + StandInServer.HOST + ":" + StandInServer.WEB_PORT + "/";
    @Rule
    public final StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private WXEntryActivity wx;
    private WebView view;
    private PageWebView page;

    private void launch(Intent extras) throws Exception {
        Config.resetLoginid(app, "10001");
        standIn.server.bindings.put("10001", Device.DEVICE_ID);
        device = new Device().prepare();
        wx = device.launch(device.launcher().putExtras(extras));
        view = wx.findViewById(R.id.webView);
        page = Shadow.extract(view);
    }

    private void launchToWeb(Intent extras) throws Exception {
        launch(extras);
        // Reaching the index can take a whole login, hence 30 s. On failure the message lists
        // shown activities and loaded URLs.
        boolean up = device.runUntil(() -> WEB.equals(view.getUrl()), 30000);
        assertTrue(device.shown + "" + page.loaded, up);
    }

    private static byte[] read(WebResourceResponse resp) throws Exception {
        try (InputStream in = resp.getData()) {
            return in.readAllBytes();
        }
    }

    /** Runs the main looper after a result or broadcast; gives the URLs the app loaded meanwhile. */
    private String loadedBy(Runnable action) {
        // Cleared first so only URLs loaded by this action are returned.
        page.loaded.clear();
        action.run();
        // Results and broadcasts post their page scripts to the main looper, so it is drained
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", page.loaded);
    }

    private String broadcast(Intent intent) {
        return loadedBy(() -> app.sendBroadcast(intent));
    }

    private String result(Intent data) {
        // Request code 1 is used for every result; the TAG extra alone decides how it is handled.
        return loadedBy(() -> shadowOf(wx).callOnActivityResult(1, WXEntryActivity.RESULT_OK, data));
    }

    @Test
    public void interceptedRequestsAnswerImagesScriptsMessagesAndTasks() throws Exception {
        launchToWeb(new Intent());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(view).getWebViewClient();
        ClientDao dao = new ClientDao(app);

        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2080C0);
        File png = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // "img:" plus a file path serves that file; the decoded width of 8 proves it is the same
        // picture.
        byte[] image = read(client.shouldInterceptRequest(view, "img:" + png.getPath()));
        Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertNotNull(decoded);
        assertEquals(8, decoded.getWidth());

        byte[] stored = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
        long id = dao.addPicture(stored, "U1", "photo");
        // "img:db:" plus a picture id serves the stored bytes unchanged.
        assertArrayEquals(stored, read(client.shouldInterceptRequest(view, "img:db:" + id)));

        try (InputStream asset = app.getAssets().open("www/picc.js")) {
            // Requests under app/ are answered from the assets under www/.
            assertArrayEquals(asset.readAllBytes(), read(client.shouldInterceptRequest(view, WEB + "app/picc.js")));
        }

        dao.addMsg(new MsgInfo("-1", "0", "10001", "请查勘", 0, "3", "9"));
        String msgs = new String(read(client.shouldInterceptRequest(view, WEB + "local.msg")), "UTF-8");
        // The message list is a single-quoted object led by totalSize.
        assertTrue(msgs, msgs.startsWith("{'totalSize':1,") && msgs.contains("cm_msg:'请查勘'"));

        dao.addTask("core/doSaveTask.do?pic=%40pic_7");
        String tasks = new String(read(client.shouldInterceptRequest(view, WEB + "local.task")), "UTF-8");
        assertTrue(tasks, tasks.contains("url:'core/doSaveTask.do?pic=%40pic_7'"));
    }

    @Test
    public void localTaskListKeepsEveryRowAndDropsEmptyPlaceholders() throws Exception {
        launchToWeb(new Intent());
        WebViewClient client = shadowOf(view).getWebViewClient();
        ClientDao dao = new ClientDao(app);
        // E1 has no pictures while L1 has one, so only L1 stays a real task.
        dao.addTask("本地-E1");
        dao.addTask("core/doSaveTask.do?pic=%40pic_7");
        dao.addTask("本地-L1");
        dao.addPicture(new byte[] { 1 }, "L1", "location:31.2,121.5");
        String tasks = new String(read(client.shouldInterceptRequest(view, WEB + "local.task")), "UTF-8");
        // The first listing still counts the empty E1 placeholder, shown with an empty display.
        assertTrue(tasks, tasks.startsWith("{'totalSize':3,") && tasks.contains("{display:'',date:'")
                && tasks.endsWith("url:'L1'}]}"));
        tasks = new String(read(client.shouldInterceptRequest(view, WEB + "local.task")), "UTF-8");
        // Listing again drops the placeholder, leaving two rows.
        assertTrue(tasks, tasks.startsWith("{'totalSize':2,") && !tasks.contains("E1"));
    }

    @Test
    public void linksGoToTheirAppsAndWeChatSharesAndAnswers() throws Exception {
        // Shares are recorded in a static list, so it is cleared before the indices below are
        // read.
        WXAPIFactory.sent.clear();
        launchToWeb(new Intent().putExtra(WXAPIFactory.EXTRA_ERRCODE, 0));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.errcode_success)));
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "sms:10086"));
        // step() lets the started activity reach the outside list.
        device.step();
        Intent sms = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("10086", sms.getStringExtra("address"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:95518"));
        device.step();
        Intent tel = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:95518", tel.getDataString());
        // Other web links return false and are left to the WebView, so the page stays on the
        // index.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/a"));
        assertEquals(WEB, view.getUrl());

        for (int type = 0; type < 2; type++) {
            // Type 0 shares to a chat and 1 to the timeline. The JSON is URL-encoded after
            // "weixin:", and the & must survive decoding.
            String json = "{\"type\":" + type + ",\"title\":\"查勘 & 定损\",\"content\":\"案件 A1\",\"url\":\"http://h/c?id=1\"}";
            assertTrue(client.shouldOverrideUrlLoading(view, "weixin:" + URLEncoder.encode(json, "UTF-8")));
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(type);
            assertEquals(type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("http://h/c?id=1", req.message.mediaObject.webpageUrl);
            assertEquals("查勘 & 定损", req.message.title);
            assertEquals("案件 A1", req.message.description);
        }

        // Each code relaunches the shell, and any code other than -2 and -4 gets the unknown-error
        // toast.
        int[] codes = { -2, -4, 7 };
        int[] toasts = { R.string.errcode_cancel, R.string.errcode_deny, R.string.errcode_unknown };
        for (int i = 0; i < codes.length; i++) {
            device.launch(device.launcher().putExtra(WXAPIFactory.EXTRA_ERRCODE, codes[i]));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappedNotificationAndWeChatAnswerComeBackToTheLoadedScreen() throws Exception {
        launchToWeb(new Intent());
        // the resend that the login started ends first: the service's threads share ClientDao's connection
        assertTrue(device.runUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Config.P_SendTask.equals(i.getAction())), 5000));
        // The pushed message must raise notification 0. Tapping it brings back the same activity
        // and shows message 5 of task 7.
        assertTrue(SipAnswers.current.push("10001", "MSG", "20001", "{\"ct_id\":\"5\",\"taskid\":\"7\",\"msg\":\"到达现场\"}"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(device.runUntil(() -> shadowOf(nm).getNotification(0) != null, 5000));
        device.home();
        shadowOf(nm).getNotification(0).contentIntent.send();
        assertTrue(device.runUntil(() -> page.scripts().contains("javascript:picc.msgShow(5,7);"), 5000));
        assertSame(wx, device.top());

        device.home();
        // A relaunch with a share answer reuses the loaded activity, which neither restarts nor
        // reloads the page.
        app.startActivity(new Intent().setComponent(wx.getComponentName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(WXAPIFactory.EXTRA_ERRCODE, 0));
        assertTrue(device.runUntil(() -> ShadowToast.showedToast(app.getString(R.string.errcode_success)), 5000));
        assertSame(wx, device.top());
        assertEquals(WEB, view.getUrl());
    }

    @Test
    public void resultsNotificationsAndServiceBroadcastsReachThePage() throws Exception {
        int cmId = new ClientDao(app).addMsg(new MsgInfo("1", "10002", "10001", "请查勘", 0, "5", "42"));
        launch(new Intent().putExtra("cmId", cmId));
        // The cmId extra opens that stored message, built with ct_id 5 and task 42.
        assertTrue(device.runUntil(() -> page.scripts().contains("javascript:picc.msgShow(5,42);"), 30000));

        Intent photo = new Intent().putExtra("TAG", "PhotoActivity").putExtra("ids", "a@pic_1").putExtra("urls", "u1")
                .putExtra("success", "3").putExtra("ocr", "京A'12").putExtra("uuid", "U1");
        // An ocr text holding a single quote is double-quoted and escaped within the callback
        // string.
        assertTrue(result(photo).contains("javascript:piccjs.callback(3, [\"{ids:'a@pic_1',urls:'u1',ocr:\\\"京A'12\\\"}\"]);"));
        // A photo result also broadcasts a resend for its uuid.
        Intent resend = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Config.P_ReSendTask, resend.getAction());
        assertEquals("U1", resend.getStringExtra("uuid"));
        // A photo result with a uuid and no ids reopens the offline picture menu for that uuid.
        assertTrue(result(new Intent().putExtra("TAG", "PhotoActivity").putExtra("uuid", "U2")).contains(
                "javascript:picc.showfun(-1, '', '离线照片使用', 'picc.picmenu', true, null, null, 'U2');"));
        assertTrue(result(new Intent().putExtra("TAG", "ScanActivity").putExtra("content", "Q'R1").putExtra("success", "4"))
                .contains("javascript:piccjs.callback(4, [\"{content:\\\"Q'R1\\\"}\"]);"));
        assertTrue(result(new Intent().putExtra("TAG", "MapActivity").putExtra("json", "{lat:30}").putExtra("success", "5"))
                .contains("javascript:piccjs.callback(5, [\"{lat:30}\"]);"));
        assertTrue(result(new Intent().putExtra("TAG", "PMediaActivity").putExtra("name", "live1").putExtra("success", "6"))
                .contains("javascript:piccjs.callback(6, [\"{name:'live1'}\"]);"));

        // A ct_id of 0 only bumps the unread count, while other ids show the message with the task
        // id as a string.
        assertTrue(broadcast(new Intent(Config.P_SRECIVE).putExtra("ct_id", "0")).contains("javascript:picc.unread(1);"));
        assertTrue(broadcast(new Intent(Config.P_SRECIVE).putExtra("ct_id", "5").putExtra("taskid", "T42"))
                .contains("javascript:picc.msgShow(5,\"T42\");"));
        assertTrue(broadcast(new Intent(Config.P_TIP).putExtra("sumpremium", "12.5")).contains("javascript:picc.tip(12.5);"));
        assertTrue(broadcast(new Intent(Config.P_Reload)).contains("javascript:picc.reload();"));
        assertTrue(broadcast(new Intent(Config.P_Logining).putExtra("failtime", 3)).contains("javascript:showmsg('登录失败3次');"));
        assertFalse(shadowOf(wx).isTaskMovedToBack());
        broadcast(new Intent(Config.P_Bre));
        assertTrue(shadowOf(wx).isTaskMovedToBack());

        // Earlier started activities are drained so the next one read is the login opened by the
        // rebind.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        broadcast(new Intent(Config.P_ReBind));
        assertEquals("", Config.getLoginid(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Config.resetLoginid(app, "10001");
        // A login error also clears the login id, and it shows a dialog instead of opening login.
        broadcast(new Intent(Config.P_LoginError));
        assertEquals("", Config.getLoginid(app));
        assertEquals(app.getString(R.string.errcode_loginerror),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        broadcast(new Intent(Config.P_Exit));
        assertTrue(wx.isFinishing());
    }
}
