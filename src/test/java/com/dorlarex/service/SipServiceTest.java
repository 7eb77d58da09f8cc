package com.dorlarex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dorlarex.db.model.ClientDao;
import com.dorlarex.standin.SipAnswers;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer;
import com.dorlarex.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The server accepts login 10001 only from device "dev-1". Tests change that binding to make the
 * login be refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SipService> controller;

    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Config reads it through Settings.System, which Android redirects to Secure; Robolectric does not
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        // Login 10001 is bound to this test's device id, so a plain start registers.
        standIn.server.bindings.put("10001", "dev-1");
    }

    @After
    public void stop() {
        if (controller != null)
            controller.destroy();
    }

    private void start(String loginid, long heartTime) {
        Config.resetLoginid(app, loginid);
        controller = Robolectric.buildService(SipService.class);
        // Short retries keep reconnects inside waitFor's ten seconds. A heartTime of 60000 means
        // no heartbeat during a test, while 200 gives several.
        controller.get().retryTime = 300;
        controller.get().heartTime = heartTime;
        controller.create().startCommand(0, 1);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Copied first, because broadcasts can be added while this loop runs.
        for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
            if (action.equals(i.getAction()))
                found.add(i);
        return found;
    }

    private Intent await(String action) {
        StandIn.waitFor(() -> !sent(action).isEmpty());
        // Returns the first matching broadcast since the service started, not the newest.
        return sent(action).get(0);
    }

    @Test
    public void boundUserLogsIn() {
        start("10001", 60000);
        await(Config.P_SREGIST);
        // A login that succeeds on the first try reports failtime 0.
        assertEquals(0, sent(Config.P_Logining).get(0).getIntExtra("failtime", -1));
        assertNotNull(Config.callid);
        assertEquals("http://" + StandInServer.HOST + ":5004", Config.weburl);
    }

    @Test
    public void refusedLoginsAskToRebindOrReportAndABindingRegisters() {
        // An unbound login ends in a rebind request. A login bound to another device ends in
        // P_LoginError without registering, and restoring the binding lets P_CreateUser register.
        start("99999", 60000);
        await(Config.P_ReBind);
        standIn.server.bindings.put("10001", "other-device");
        Config.resetLoginid(app, "10001");
        app.sendBroadcast(new Intent(Config.P_CreateUser));
        await(Config.P_LoginError);
        assertTrue(sent(Config.P_SREGIST).isEmpty());
        standIn.server.bindings.put("10001", "dev-1");
        app.sendBroadcast(new Intent(Config.P_CreateUser));
        await(Config.P_SREGIST);
    }

    @Test
    public void noServerFailsLogin() {
        // With no server, login fails before any P_Logining broadcast.
        standIn.server.stop();
        start("10001", 60000);
        await(Config.P_LoginFail);
        assertTrue(sent(Config.P_Logining).isEmpty());
    }

    @Test
    public void pushedMessageTipAndCommandsReachTheirBroadcasts() throws Exception {
        start("10001", 60000);
        await(Config.P_SREGIST);
        SipAnswers sip = SipAnswers.current;
        // A MSG push is stored as one unread message and broadcast with its ct_id and taskid. It
        // is also posted as notification 0, whose intent carries the stored message's cmId.
        sip.push("10001", "MSG", "20001", "{\"group\":\"0\",\"ct_id\":\"5\",\"taskid\":\"7\",\"msg\":\"到达现场\"}");
        Intent msg = await(Config.P_SRECIVE);
        assertEquals("5", msg.getStringExtra("ct_id"));
        assertEquals("7", msg.getStringExtra("taskid"));
        assertEquals(1, new ClientDao(app).getUnread());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("到达现场", new ClientDao(app).getMsg(open.getIntExtra("cmId", -1), 0).getCm_msg());

        // The tip body arrives as "sumpremium" and the SendMedia body as "url". Each remaining
        // command maps by name to its own broadcast.
        sip.push("10001", "tip", "", "1200");
        assertEquals("1200", await(Config.P_TIP).getStringExtra("sumpremium"));
        sip.push("10001", "SendMedia", "", "rtsp://media/1");
        assertEquals("rtsp://media/1", await(Config.P_SendMedia).getStringExtra("url"));
        String[][] commands = { { "Reload", Config.P_Reload }, { "Exit", Config.P_Exit }, { "Bre", Config.P_Bre },
                { "StopMedia", Config.P_StopMedia }, { "TakePicture", Config.P_TakePicture },
                { "SendTask", Config.P_SendTask } };
        for (String[] c : commands) {
            sip.push("10001", c[0], "", "");
            await(c[1]);
        }
    }

    @Test
    public void offlineQueueUploadsPicturesThenSendsReadyTasks() {
        start("10001", 60000);
        await(Config.P_SREGIST);
        ClientDao dao = new ClientDao(app);
        long pic = dao.addPicture(new byte[] { 7, 8, 9 }, "u1", "1");
        dao.addTask(SipAnswers.TASK_PATH + "?img=%40pic_" + pic);
        // Sent after the picture task. The server does not know this path, so it stays queued,
        // unread and ready for listTask.
        dao.addTask("core/missing.do?x=1");
        app.sendBroadcast(new Intent(Config.P_ReSendTask).putExtra("uuid", "u1"));
        await(Config.P_SendTask);
        StandInServer server = standIn.server;
        assertEquals(1, server.uploads.size());
        Integer id = server.uploads.keySet().iterator().next();
        assertEquals(3, server.uploads.get(id).length);
        // The id the server gave the upload replaced the token before the task was sent.
        assertEquals("" + id, server.requests(SipAnswers.TASK_PATH).get(0).param("img"));
        assertEquals(1, dao.getUnreadTask());
        assertEquals(1, dao.listTask().size());
    }

    @Test
    public void pictureWhoseUploadFailedIsSentOnTheNextResend() throws Exception {
        start("10001", 60000);
        await(Config.P_SREGIST);
        ClientDao dao = new ClientDao(app);
        long pic = dao.addPicture(new byte[] { 7 }, "u2", "1");
        dao.addTask(SipAnswers.TASK_PATH + "?img=%40pic_" + pic);
        // The first resend reaches no server but still ends with P_SendTask. The picture and the
        // task stay queued and each goes out exactly once on the second resend.
        standIn.server.stop();
        app.sendBroadcast(new Intent(Config.P_ReSendTask).putExtra("uuid", ""));
        await(Config.P_SendTask);
        standIn.server.start();
        app.sendBroadcast(new Intent(Config.P_ReSendTask).putExtra("uuid", ""));
        // sent() counts every broadcast since start, so two P_SendTask broadcasts mark the end of
        // the second resend.
        StandIn.waitFor(() -> sent(Config.P_SendTask).size() == 2);
        assertEquals(1, standIn.server.uploads.size());
        assertEquals(1, standIn.server.requests(SipAnswers.TASK_PATH).size());
        assertEquals(0, dao.getUnreadTask());
    }

    @Test
    public void heartbeatKeepsRegistrationAndSilenceLogsInAgain() {
        start("10001", 200);
        await(Config.P_SREGIST);
        SipAnswers sip = SipAnswers.current;
        StandIn.waitFor(() -> heartbeats(sip) >= 3);
        assertTrue(sent(Config.P_SUNREGIST).isEmpty());
        // With no answers to heartbeats the service unregisters. Once answers resume, it logs in
        // again and broadcasts a second P_SREGIST.
        sip.answering = false;
        await(Config.P_SUNREGIST);
        sip.answering = true;
        StandIn.waitFor(() -> sent(Config.P_SREGIST).size() == 2);
    }

    /**
     * A heartbeat is a REGISTER whose text does not end with the blank line, so it has a body; the
     * login REGISTER ends there. Copied because another thread adds to got.
     */
    private static int heartbeats(SipAnswers sip) {
        int n = 0;
        for (String text : new ArrayList<String>(sip.got))
            if (text.startsWith("REGISTER ") && !text.endsWith("\r\n\r\n"))
                n++;
        return n;
    }
}
