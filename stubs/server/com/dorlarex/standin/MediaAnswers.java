/*
 * The stand-in server's media port (Config.dssport, 5006): an RTSP peer on 127.0.0.1 that takes a
 * pushed stream as a media server would. It answers OPTIONS, ANNOUNCE (an SDP with a video),
 * SETUP, RECORD and TEARDOWN, echoing CSeq and keeping one session per connection, and records
 * every request in server.requests under its URL's path, whose first part is the stream name. A
 * name that another connection has announced and not torn down is refused (403), a request out of
 * turn too (455), and a wrong Session (454). Interleaved RTP frames are read and dropped.
 */
package com.dorlarex.standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class MediaAnswers {
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 400, "Bad Request", 403, "Forbidden",
            454, "Session Not Found", 455, "Method Not Valid in This State", 501, "Not Implemented");

    static void install(StandInServer server) throws IOException {
        ServerSocket listener = StandInServer.listen(StandInServer.MEDIA_PORT);
        server.closeOnStop(listener);
        Set<String> live = ConcurrentHashMap.newKeySet();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    server.closeOnStop(socket);
                    new Thread(() -> session(server, live, socket), "media-session").start();
                }
            } catch (IOException e) {
                // closed on stop
            }
        }, "media");
        accept.setDaemon(true);
        accept.start();
    }

    private static void session(StandInServer server, Set<String> live, Socket socket) {
        String announced = null;
        String session = null;
        boolean setup = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            int first;
            while ((first = in.read()) >= 0) {
                if (first == '$') {
                    in.readUnsignedByte();
                    in.skipNBytes(in.readUnsignedShort());
                    continue;
                }
                String[] line = ((char) first + readLine(in)).split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String method = line[0];
                String path = URI.create(line[1]).getPath();
                server.requests.add(new StandInServer.Request(method, path, null, headers, body));
                String name = path.replaceFirst("^/", "").split("/")[0];
                int status = 200;
                String extra = "";
                if (setup && !method.equals("OPTIONS") && !session.equals(headers.get("session"))) {
                    status = 454;
                } else if (method.equals("OPTIONS")) {
                    extra = "Public: OPTIONS, ANNOUNCE, SETUP, RECORD, TEARDOWN\r\n";
                } else if (method.equals("ANNOUNCE")) {
                    if (name.isEmpty() || !new String(body, StandardCharsets.UTF_8).contains("m=video")) {
                        status = 400;
                    } else if (announced != null || !live.add(name)) {
                        status = announced != null ? 455 : 403;
                    } else {
                        announced = name;
                    }
                } else if (method.equals("SETUP")) {
                    if (announced == null || setup) {
                        status = 455;
                    } else {
                        setup = true;
                        session = Long.toHexString(System.nanoTime());
                        String transport = headers.getOrDefault("transport", "");
                        extra = "Transport: " + transport
                                + (transport.contains("UDP") ? ";server_port=" + StandInServer.MEDIA_PORT + "-" + (StandInServer.MEDIA_PORT + 1) : "")
                                + "\r\n";
                    }
                } else if (method.equals("RECORD")) {
                    status = setup ? 200 : 455;
                } else if (method.equals("TEARDOWN")) {
                    live.remove(announced);
                    announced = null;
                    setup = false;
                } else {
                    status = 501;
                }
                String reply = "RTSP/1.0 " + status + " " + REASONS.get(status) + "\r\nCSeq: " + headers.get("cseq") + "\r\n"
                        + (setup && status == 200 ? "Session: " + session + "\r\n" : "") + extra + "\r\n";
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the peer went away, or sent what is no RTSP
        } finally {
            if (announced != null) {
                live.remove(announced);
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
