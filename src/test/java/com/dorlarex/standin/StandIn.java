package com.dorlarex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlarex.util.Config;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server for one test and points the app's Config at it; Config's statics
 * live on between tests, so each test starts from the same state.
 */
public class StandIn extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        Config.ips = new String[] { StandInServer.HOST };
        Config.remoteip = "";
        Config.weburl = "";
        Config.callid = null;
        Config.active = 0;
        Config.inited = false;
        Config.localMode = false;
        Config.imei = "";
        Config.imsi = "";
        Config.waterStr = "";
        // sdate is private, so reflection is used to clear it.
        Field sdate = Config.class.getDeclaredField("sdate");
        sdate.setAccessible(true);
        sdate.set(null, null);
        // A new server for each test, so requests and uploads recorded by one test never show up
        // in the next.
        server = new StandInServer(StandInServer.defaultDataDir());
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (the app's requests run on threads of their
     * own and post back to it); fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Callbacks that worker threads post to the main looper run only when it is idled
            // here, so it is idled before every check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives the worker threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
