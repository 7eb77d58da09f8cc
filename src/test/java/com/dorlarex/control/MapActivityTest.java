package com.dorlarex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer;
import com.dorlarex.util.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Covers MapActivity: geocoding, panning, route planning, path polling and the results it returns
 * to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    static final String A100 = "上海市浦东新区世纪大道100号", A88 = "上海市浦东新区世纪大道88号";
    static final LatLng P100 = new LatLng(31.2353, 121.5055), P88 = new LatLng(31.2362, 121.5048);
    /**
     * The activity fills the {$...} placeholders. dispatchGeocodesPansAndNotifies checks the
     * values it sent.
     */
    static final String DISPATCH = "map/dispatch.do?lat={$lat}&lng={$lng}&address={$address}";

    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        Config.checkNet();
        // Location access lets the activity follow the simulated device position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts MapActivity from the intent HostJsScope.initMap builds from the page's keys and values. */
    static ActivityController<MapActivity> start(String... page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        for (int i = 0; i < page.length; i += 2) {
            intent.putExtra(page[i], page[i].equals("success") ? page[i + 1].split("fun_")[1] : page[i + 1]);
        }
        return Robolectric.buildActivity(MapActivity.class, intent).setup();
    }

    static BaiduMap map(Activity act) {
        return ((MapView) act.findViewById(R.id.mmap)).getMap();
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    public static void setPosition(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // A fix with the current time, so it is not treated as stale.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /**
     * Throws ClassCastException if the overlay is not a marker.
     */
    static void assertMarker(OverlayOptions o, LatLng at, int icon) {
        assertEquals(at, ((MarkerOptions) o).getPosition());
        assertEquals(BitmapDescriptorFactory.fromResource(icon), ((MarkerOptions) o).getIcon());
    }

    @Test
    public void dispatchGeocodesPansAndNotifies() {
        MapActivity act = start("address", A100, "dispatchUrl", DISPATCH).get();
        BaiduMap map = map(act);
        // Geocoding answers asynchronously. The test waits for the pan instead of asserting at
        // once.
        StandIn.waitFor(() -> P100.equals(map.getMapStatus().target));
        assertEquals(View.VISIBLE, act.findViewById(R.id.map_center_marker).getVisibility());

        ((TextView) act.findViewById(R.id.text_address)).setText(A88);
        act.findViewById(R.id.btn_location).performClick();
        StandIn.waitFor(() -> P88.equals(map.getMapStatus().target));
        ((TextView) act.findViewById(R.id.text_address)).setText("上"); // shorter than the city
        act.findViewById(R.id.btn_location).performClick();
        StandIn.waitFor(() -> "抱歉，定位失败".equals(ShadowToast.getTextOfLatestToast()));
        act.findViewById(R.id.btn_reset).performClick();
        StandIn.waitFor(() -> P100.equals(map.getMapStatus().target));
        assertEquals(A100, text(act, R.id.text_address));

        View mmap = act.findViewById(R.id.mmap);
        // A drag from (100,100) to (230,296) moves the map centre. The address field follows the
        // new centre.
        mmap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mmap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 230, 296, 0));
        StandIn.waitFor(() -> A88.equals(text(act, R.id.text_address)));
        act.findViewById(R.id.map_dispatch).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        StandInServer.Request sent = standIn.server.requests("map/dispatch.do").get(0);
        LatLng at = map.getMapStatus().target;
        // The request carries the centre's doubles as Java's default string form.
        assertEquals(Arrays.asList("" + at.latitude, "" + at.longitude, A88),
                Arrays.asList(sent.param("lat"), sent.param("lng"), sent.param("address")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The count in the message is every user the server knows.
        assertEquals("成功通知" + standIn.server.users.size() + "人", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(act::isFinishing);
    }

    @Test
    public void unknownAddressFailsToLocateAndDispatchWaitsForAPlace() {
        MapActivity act = start("address", "浦东新区无此路1号", "dispatchUrl", DISPATCH).get(); // no city
        StandIn.waitFor(() -> "抱歉，定位失败".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the earlier toast, so the next assertion proves the dispatch click itself showed
        // one.
        ShadowToast.reset();
        act.findViewById(R.id.map_dispatch).performClick();
        assertEquals("抱歉，定位失败", ShadowToast.getTextOfLatestToast());
        // Without a located place nothing is sent.
        assertTrue(standIn.server.requests("map/dispatch.do").isEmpty());
    }

    @Test
    public void arriveAtAnAddressWithoutCityFailsToPlan() {
        setPosition(31.24, 121.49);
        start("address", "世纪大道9号", "arriveUrl", "map/arrive.do?taskid=7");
        StandIn.waitFor(() -> "抱歉，路线规划失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dispatchAnswerWithoutListOnlyLogs() throws Exception {
        // An answer without a user list must neither show a dialog nor close the screen.
        standIn.server.answer("map/dispatch.do", r -> StandInServer.Response.json("{\"result\":\"ok\"}"));
        MapActivity act = start("address", A100, "dispatchUrl", DISPATCH).get();
        StandIn.waitFor(() -> P100.equals(map(act).getMapStatus().target));
        act.findViewById(R.id.map_dispatch).performClick();
        StandIn.waitFor(() -> standIn.server.requests("map/dispatch.do").size() == 1);
        // Gives the answer time to arrive and be handled before checking that nothing happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(act.isFinishing());
    }

    @Test
    public void arriveFollowsDevicePlansSavesRouteAndAnswersPage() {
        setPosition(31.24, 121.49);
        MapActivity act = start("taskid", "7", "address", A100, "customer", "王工", "phone", "13800000000",
                "arriveUrl", "map/arrive.do?taskid=7", "pathSaveUrl", "map/savePath.do?taskid=7&path={$path}",
                "success", "fun_5").get();
        assertEquals(Arrays.asList(A100, "王工"), Arrays.asList(text(act, R.id.txt_address), text(act, R.id.txt_cutomer)));
        StandIn.waitFor(() -> standIn.server.requests("map/savePath.do").size() == 1);
        // two steps of two way points each, ";" between every point
        assertEquals("31.24,121.49;31.2353,121.49;31.2353,121.49;31.2353,121.5055",
                standIn.server.requests("map/savePath.do").get(0).param("path"));
        List<OverlayOptions> drawn = map(act).getOverlays();
        assertMarker(drawn.get(0), new LatLng(31.24, 121.49), R.drawable.icon_st);
        assertMarker(drawn.get(1), P100, R.drawable.icon_en);
        // One polyline through all four way points.
        assertEquals(4, ((PolylineOptions) drawn.get(2)).getPoints().size());

        setPosition(31.238, 121.495);
        // Lets the location update reach the map, which recentres on the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new LatLng(31.238, 121.495), map(act).getMapStatus().target);

        act.findViewById(R.id.map_phone).performClick();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_CALL, "tel:13800000000"), Arrays.asList(call.getAction(), call.getDataString()));

        act.findViewById(R.id.btn_arrive).performClick();
        StandIn.waitFor(act::isFinishing);
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The page gets the task id back in the json and its callback number in "success".
        assertEquals(Arrays.asList("MapActivity", "{\"success\":true,\"taskid\":\"7\"}", "5"),
                Arrays.asList(result.getStringExtra("TAG"), result.getStringExtra("json"), result.getStringExtra("success")));
    }

    @Test
    public void pathIsPolledAndDrawnUntilTheScreenCloses() throws Exception {
        // Stores a path first, so getPath has one to return.
        Config.GetJson(null, "map/savePath.do?taskid=9&path=31.24,121.49;31.2353,121.49;31.2353,121.5055");
        ActivityController<MapActivity> screen = start("taskid", "9", "getPathUrl", "map/getPath.do?taskid=9");
        BaiduMap map = map(screen.get());
        // Expected overlays: start marker, end marker, the line, and a device marker at the path's
        // first point.
        StandIn.waitFor(() -> map.getOverlays().size() == 4);
        List<OverlayOptions> drawn = map.getOverlays();
        LatLng first = new LatLng(31.24, 121.49);
        assertMarker(drawn.get(0), first, R.drawable.icon_st);
        assertMarker(drawn.get(1), P100, R.drawable.icon_en);
        assertEquals(3, ((PolylineOptions) drawn.get(2)).getPoints().size());
        assertMarker(drawn.get(3), first, R.drawable.icon_geo);
        assertEquals(first, map.getMapStatus().target);

        screen.pause().stop().destroy();
        // Waits past ten seconds. No poll may run after destroy, so the count stays at the first
        // request.
        Thread.sleep(10500);
        assertEquals(1, standIn.server.requests("map/getPath.do").size());
    }

    @Test
    public void taskWithoutPathWaitsItsRoundBeforePollingAgain() throws Exception {
        ActivityController<MapActivity> screen = start("taskid", "8", "getPathUrl", "map/getPath.do?taskid=8");
        // A task with no path must not be polled again within its round.
        Thread.sleep(2000);
        screen.pause().stop().destroy();
        assertEquals(1, standIn.server.requests("map/getPath.do").size());
    }

    @Test
    public void drawLineOfOnePointHasNoEndMarker() {
        MapActivity act = start().get();
        // The second argument places the device marker.
        act.drawLine("31.24,121.49", "31.2353,121.5055");
        List<OverlayOptions> drawn = map(act).getOverlays();
        assertEquals(3, drawn.size());
        assertMarker(drawn.get(0), new LatLng(31.24, 121.49), R.drawable.icon_st);
        assertMarker(drawn.get(2), P100, R.drawable.icon_geo);
    }

    @Test
    public void backButtonAndKeyReturnToThePage() {
        MapActivity byButton = start("success", "fun_4").get();
        byButton.findViewById(R.id.btn_back).performClick();
        MapActivity byKey = start("success", "fun_4").get();
        // The back key counts only as a down followed by an up.
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        for (MapActivity act : Arrays.asList(byButton, byKey)) {
            assertTrue(act.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
            Intent result = shadowOf(act).getResultIntent();
            assertEquals(Arrays.asList("MapActivity", "4"), Arrays.asList(result.getStringExtra("TAG"), result.getStringExtra("success")));
        }
    }
}
