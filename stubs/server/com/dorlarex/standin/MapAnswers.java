/*
 * The stand-in server's answers to the map screen (MapActivity), at the paths the page gives it:
 * a dispatch notifies every employee and answers their list, an arrive answers the page, a
 * path-save keeps the task's route and a path request answers it with the point it started from.
 */
package com.dorlarex.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class MapAnswers {

    static void install(StandInServer server) {
        final Map<String, String> paths = new ConcurrentHashMap<String, String>();
        server.answer("map/dispatch.do", request -> {
            StringBuilder list = new StringBuilder();
            for (String loginid : server.users.stringPropertyNames()) {
                list.append(list.length() == 0 ? "" : ",").append("{\"loginid\":").append(q(loginid)).append('}');
            }
            return StandInServer.Response.json("{\"list\":[" + list + "]}");
        });
        server.answer("map/arrive.do", request -> StandInServer.Response.json(
                "{\"success\":true,\"taskid\":" + q(request.param("taskid")) + "}"));
        server.answer("map/savePath.do", request -> {
            paths.put(String.valueOf(request.param("taskid")), String.valueOf(request.param("path")));
            return StandInServer.Response.json("{\"success\":true}");
        });
        server.answer("map/getPath.do", request -> {
            String path = paths.get(String.valueOf(request.param("taskid")));
            if (path == null) {
                return StandInServer.Response.json("{\"list\":[]}");
            }
            String[] start = path.split(";")[0].split(",");
            return StandInServer.Response.json("{\"list\":[{\"or_path\":" + q(path) + ",\"pp_lat\":" + q(start[0])
                    + ",\"pp_lng\":" + q(start[1]) + "}]}");
        });
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
