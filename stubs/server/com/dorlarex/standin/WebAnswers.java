/*
 * Part of the stand-in server: the web app's index page (it loads the app's script from /app/),
 * the update check doGetAPK.do answering the version, directory and remark it is set to, and
 * doDownAPK.do serving that package's bytes from the data folder.
 */
package com.dorlarex.standin;

import com.dorlarex.standin.StandInServer.Response;

import java.nio.charset.StandardCharsets;

public class WebAnswers {
    public volatile String version = "2.3";
    public volatile String dir = "/upload/apk/update.apk";
    public volatile String remark = "修正了一些问题";

    void install(StandInServer server) {
        server.answer("/", request -> new Response(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><script src=\"/app/picc.js\"></script></head><body>"
                + "<p id=\"msg\"></p>首页 <span id=\"unread\"></span> <span id=\"unreadTask\"></span></body></html>")
                .getBytes(StandardCharsets.UTF_8)));
        server.answer("doGetAPK.do", request -> Response.json("{\"data\":{\"msSfwver\":\"" + version
                + "\",\"msSfwdir\":\"" + dir + "\",\"msRemark\":\"" + remark + "\"}}"));
        server.answer("doDownAPK.do", request -> server.file(request.param("keys")));
    }
}
