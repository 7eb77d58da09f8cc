package com.dorlarex.control.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.dorlarex.control.LoginActivity;
import com.dorlarex.control.R;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.service.SipService;
import com.dorlarex.standin.Device;
import com.dorlarex.standin.PageWebView;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer;
import com.dorlarex.util.AntiEmulator;
import com.dorlarex.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** WXEntryActivity as the start launches it (Device, as Start does): start, update, emulator warnings, onResume. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryStartTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Device device = new Device();
    private final String index = "http://" + StandInServer.HOST + ":" + StandInServer.WEB_PORT + "/";

    @Before
    public void bind() {
        Config.resetLoginid(device.app, "10001");
        standIn.server.bindings.put("10001", Device.DEVICE_ID);
    }

    @After
    public void stop() {
        // Services are destroyed so their threads do not run into the next test.
        for (ServiceController<?> service : device.services.values())
            service.destroy();
    }

    private static PageWebView page(WXEntryActivity act) {
        return Shadow.extract(act.findViewById(R.id.webView));
    }

    private static String url(WXEntryActivity act) {
        return ((WebView) act.findViewById(R.id.webView)).getUrl();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void start() throws Exception {
        // no device id: READ_PHONE_STATE refused, then no android_id
        for (int i = 0; i < 2; i++) {
            device.prepare();
            if (i == 0)
                shadowOf(device.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
            else
                Settings.System.putString(device.app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
            // active is reset each round so the -3 set by the device id check can be observed.
            Config.active = 0;
            WXEntryActivity act = device.launch(device.launcher());
            assertEquals(act.getString(R.string.errcode_imsi), shadowOf(dialog()).getMessage());
            assertEquals(-3, Config.active);
            // Confirming the device id error closes the app without starting any service.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(device.runUntil(() -> device.top() == null, 5000));
            assertTrue(device.services.isEmpty());
        }
        // no server: login fails, the offline page lists the local tasks
        device.prepare();
        // GetCur joins fields with "#@#", and the first field is the uuid of the current local
        // task.
        String uuid = new ClientDao(device.app).GetCur("0", "").split("#@#")[0];
        Config.active = 0;
        // An unreachable address makes login fail, so the app switches to local mode.
        Config.ips = new String[] { "127.0.9.9" };
        WXEntryActivity offline = device.launch(device.launcher());
        assertTrue(device.runUntil(() -> Config.localMode, 10000));
        assertEquals("file:///android_asset/www/index.html", page(offline).loaded.get(0));
        String html = page(offline).getLastLoadDataWithBaseURL().data;
        // The offline page must list the local task, with its {$data} placeholder filled.
        assertTrue(html.contains("TakePic(\"" + uuid + "\")") && !html.contains("{$data}"));
        device.app.sendBroadcast(new Intent(Config.P_Exit));
        assertTrue(device.runUntil(() -> device.top() == null, 5000));
        // online: update check, service, login, the web index with the CallId header
        Config.ips = new String[] { StandInServer.HOST };
        // Both flags are cleared so the next launch takes the online path again.
        Config.inited = false;
        Config.localMode = false;
        WXEntryActivity web = device.launch(device.launcher());
        assertTrue(device.runUntil(() -> index.equals(url(web)), 10000));
        // The update check runs exactly once per launch.
        assertEquals(1, standIn.server.requests("doGetAPK.do").size());
        assertNotNull(Config.callid);
        assertEquals(Config.callid, page(web).getLastAdditionalHttpHeaders().get("CallId"));
    }

    @Test
    public void update() throws Exception {
        // Server version 2.4 makes the launch offer an update, whose message is the server's
        // remark.
        standIn.server.web.version = "2.4";
        device.prepare();
        WXEntryActivity act = device.launch(device.launcher());
        assertTrue(device.runUntil(() -> dialog() != null, 10000));
        assertEquals(standIn.server.web.remark, shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 下载
        // Intents to other apps land in outside; the first is the installer.
        assertTrue(device.runUntil(() -> !device.outside.isEmpty(), 10000));
        File apk = new File(Config.savePath + "/UpdatePicc.apk");
        assertArrayEquals(Files.readAllBytes(new File(standIn.server.dataDir, "upload/apk/update.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        assertEquals(100, act.updateProgress.getProgress());
        Intent install = device.outside.get(0);
        Uri uri = install.getData();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The FileProvider URI is its authority followed by the apk's absolute path.
        assertEquals("content://com.dorlarex.fileProvider" + apk.getAbsolutePath(), uri.toString());
        // While the update is offered, login waits and no service starts.
        assertTrue(device.services.isEmpty());
        // 以后再说 goes on to login
        act.showNoticeDialog(act.apkdir);
        assertEquals("以后再说", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(device.runUntil(() -> device.services.containsKey(SipService.class), 5000));
    }

    @Test
    public void emulatorWarnings() throws Exception {
        device.prepare();
        // Zero voltage and temperature together with a generic fingerprint count as an emulator.
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:14/test-keys");
        WXEntryActivity act = device.launch(device.launcher());
        assertEquals("使用模拟器", Config.waterStr);
        // Upload 1 is the warning text and upload 2 the collected device info.
        assertTrue(device.runUntil(() -> standIn.server.uploads.size() == 2, 10000));
        assertArrayEquals("警告：模拟器".getBytes(), standIn.server.uploads.get(1));
        assertTrue(AntiEmulator.info.startsWith("FINGERPRINT=generic/"));
        assertArrayEquals(AntiEmulator.info.getBytes(), standIn.server.uploads.get(2));
        // On an emulator the web index is never loaded.
        assertFalse(page(act).loaded.contains(index));
    }

    @Test
    public void resumeFollowsActive() throws Exception {
        device.prepare();
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
        WXEntryActivity act = controller.get();
        // Once a service start is queued, the update check is over and onResume can be driven
        // alone.
        StandIn.waitFor(() -> shadowOf(device.app).peekNextStartedService() != null); // update check over
        // On resume, 1 loads the index, 0 opens login, -1 moves the task back and -2 finishes.
        Config.active = 1;
        controller.pause().resume();
        assertEquals(index, url(act));
        Config.active = 0;
        controller.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shadowOf(act).isTaskMovedToBack());
        Config.active = -1;
        controller.pause().resume();
        assertTrue(shadowOf(act).isTaskMovedToBack());
        assertFalse(act.isFinishing());
        Config.active = -2;
        controller.pause().resume();
        assertTrue(act.isFinishing());
    }
}
