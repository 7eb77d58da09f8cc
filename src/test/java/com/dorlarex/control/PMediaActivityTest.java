package com.dorlarex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dorlarex.networking.RTSPServer;
import com.dorlarex.networking.SessionBuilder;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer;
import com.dorlarex.streaming.video.VideoQuality;
import com.dorlarex.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Covers PMediaActivity: pushing the camera over RTSP to the media server, playing streams named
 * by broadcasts, and snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class PMediaActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** As HostJsScope.showvideo opens it. */
    private ActivityController<PMediaActivity> open(String name, boolean loggedIn) {
        // A call id and a checked network count as logged in. Without them the activity only shows
        // a toast.
        if (loggedIn) {
            Config.callid = "10001";
            Config.checkNet();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PMediaActivity.class)
                .putExtra("name", name).putExtra("success", "7");
        return Robolectric.buildActivity(PMediaActivity.class, intent).setup();
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.ipView)).getText().toString();
    }

    /** Method and SDP/body of each RTSP request the media port got for the stream. */
    private List<String> rtsp(String name) {
        List<String> found = new ArrayList<String>();
        // The server thread appends to this list, so iterating it needs the list's lock.
        synchronized (standIn.server.requests) {
            for (StandInServer.Request r : standIn.server.requests) {
                if (r.path.startsWith("/" + name)) {
                    // Methods without a body end in a space, e.g. "OPTIONS ".
                    found.add(r.method + " " + new String(r.body, StandardCharsets.UTF_8));
                }
            }
        }
        return found;
    }

    @Test
    public void pushesWhileResumedStopsWhenPausedAndNeedsLogin() {
        PMediaActivity a = open("cam1", true).get();
        StandIn.waitFor(() -> label(a).equals("正在推送视频"));
        List<String> r = rtsp("cam1");
        assertEquals("OPTIONS ", r.get(0));
        // The SDP's b=AS line is the video bitrate in kbit/s. 400 is the default quality.
        assertTrue(r.get(1), r.get(1).startsWith("ANNOUNCE v=0") && r.get(1).contains("b=AS:400"));
        assertEquals(List.of("SETUP ", "RECORD "), r.subList(2, 4));
        // Pausing ends the session with TEARDOWN.
        a.onPause();
        StandIn.waitFor(() -> label(a).equals("停止推送"));
        assertEquals("TEARDOWN ", rtsp("cam1").get(4));

        Config.callid = null;
        open("cam2", false);
        assertEquals("未连接服务器", ShadowToast.getTextOfLatestToast());
        assertTrue(rtsp("cam2").isEmpty());
    }

    @Test
    public void slipButtonRestartsWithTheOtherBitrate() {
        PMediaActivity a = open("cam3", true).get();
        StandIn.waitFor(() -> label(a).equals("正在推送视频"));
        // The button toggles only on a down followed by an up.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            a.findViewById(R.id.slipButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        assertEquals("正在切换视频设置", label(a));
        // Nine requests: four for the first session, its TEARDOWN, then the second session's
        // OPTIONS, ANNOUNCE, SETUP and RECORD. Index 6 is the new ANNOUNCE at 900.
        StandIn.waitFor(() -> rtsp("cam3").size() == 9 && label(a).equals("正在推送视频"));
        assertEquals("TEARDOWN ", rtsp("cam3").get(4));
        assertTrue(rtsp("cam3").get(6).contains("b=AS:900"));
    }

    @Test
    public void playsWhatTheServerSendsAndPausesOnStop() throws Exception {
        open("cam4", false);
        LibVLC vlc = Util.getLibVlcInstance();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        // A broadcast from another package must be ignored.
        RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(Config.P_SendMedia).putExtra("url", "rtsp://127.0.0.1/other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vlc.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Config.P_SendMedia).putExtra("url", "rtsp://127.0.0.1/v"));
        StandIn.waitFor(vlc::isPlaying);
        assertEquals("rtsp://127.0.0.1/v", vlc.getMrl());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Config.P_StopMedia));
        StandIn.waitFor(() -> !vlc.isPlaying());
    }

    @Test
    public void captureButtonAndTakePictureUploadASnapshotUnderTheStreamName() {
        PMediaActivity a = open("cam5", true).get();
        StandIn.waitFor(() -> label(a).equals("正在推送视频"));
        a.findViewById(R.id.btn_capture).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Config.P_TakePicture));
        // Two uploads, one for the button and one for the broadcast.
        StandIn.waitFor(() -> standIn.server.uploads.size() == 2);
        for (StandInServer.Request r : standIn.server.requests("core/doUploadFile.do")) {
            assertEquals("1", r.param("uploadtype"));
            assertTrue(new String(r.body, StandardCharsets.UTF_8).contains("filename=\"cam5\""));
        }
    }

    @Test
    public void backReturnsTheNameAndCallback() {
        PMediaActivity a = open("cam6", false).get();
        a.onBackPressed();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("PMediaActivity", result.getStringExtra("TAG"));
        assertEquals("cam6", result.getStringExtra("name"));
        assertEquals("7", result.getStringExtra("success"));
    }

    @Test
    public void aNameBeingPushedIsRefusedUntilTornDown() {
        Config.checkNet();
        SessionBuilder.getInstance().setVideoQuality(new VideoQuality(352, 288, 30, 400000, 0))
                .setSurfaceView(new SurfaceView(RuntimeEnvironment.getApplication())).setUseTcp(true).setMoveName("cam7");
        List<String> events = new ArrayList<String>();
        RTSPServer.CallbackListener listener = new RTSPServer.CallbackListener() {
            public void onError(RTSPServer server, Exception e, int error) {
                events.add("error " + error);
            }

            public void onMessage(RTSPServer server, int message) {
                events.add("message " + message);
            }
        };
        RTSPServer first = new RTSPServer(), second = new RTSPServer();
        first.addCallbackListener(listener);
        second.addCallbackListener(listener);
        first.start();
        second.start();
        // Expected events: first start gives 1. Second start is refused with 403 while first
        // pushes the same name. Both stops give 0. After first is down, second starts with 1.
        second.stop();
        first.stop();
        second.start();
        assertEquals(List.of("message 1", "error 403", "message 0", "message 0", "message 1"), events);
        second.stop();
    }

    @Test
    public void unreachableMediaServerStopsWithoutCrash() {
        Config.checkNet();
        // With the server gone, pushing must end in the stopped state rather than crash or close
        // the screen.
        standIn.server.stop();
        PMediaActivity a = open("cam8", true).get();
        StandIn.waitFor(() -> label(a).equals("停止推送"));
        assertFalse(a.isFinishing());
    }
}
