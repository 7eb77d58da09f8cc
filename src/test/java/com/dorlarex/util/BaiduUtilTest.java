package com.dorlarex.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dorlarex.control.MapActivityTest;
import com.dorlarex.standin.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaiduUtilTest {

    static String json() throws Exception {
        JSONObject j = new JSONObject(BaiduUtil.getJson());
        return j.getString("latitude") + "|" + j.getString("longitude") + "|" + j.getString("address");
    }

    @Test
    public void locationJsonFollowsTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Before initLocation there is no location, so all three fields are empty.
        assertEquals("||", json());
        MapActivityTest.setPosition(39.908, 116.4);
        BaiduUtil.initLocation(app);
        // The first position set before initLocation is the one reported.
        StandIn.waitFor(() -> BaiduUtil.mBDLocation != null);
        assertEquals("39.908|116.4|北京市东城区东长安街1号", json());

        MapActivityTest.setPosition(31.2353, 121.5055);
        // Advancing the main looper five seconds lets the next update arrive, so the JSON follows
        // the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("31.2353|121.5055|上海市浦东新区世纪大道100号", json());
    }
}
