package com.dorlarex.standin;

import com.dorlarex.util.Config;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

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
        Field sdate = Config.class.getDeclaredField("sdate");
        sdate.setAccessible(true);
        sdate.set(null, null);
        server = new StandInServer(StandInServer.defaultDataDir());
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
