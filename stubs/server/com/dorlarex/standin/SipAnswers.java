/*
 * Stand-in for the server's SIP registrar (UDP, SIP_PORT) and for the web answers of the queued
 * tasks. REGISTER: the empty pair (no loginid, no device id) 200; an unknown loginid 404; a known
 * one from a device other than the one it was bound with (server.bindings) 406; the bound device
 * 200 with the web address as the body; a heartbeat (a REGISTER with a body) 200. Every datagram
 * it gets is recorded. push() sends a MSG or a command (status 180, Cseq naming it) to a
 * registered client; standin/push.do does the same for runs.
 */
package com.dorlarex.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipAnswers {
    private static final Charset GBK = Charset.forName("GBK");
    /** The path the stand-in answers for queued tasks. */
    public static final String TASK_PATH = "core/doSaveTask.do";
    /** The registrar of the server started last. */
    public static SipAnswers current;

    private final StandInServer server;
    private final DatagramSocket socket;
    /** Every datagram got, as text, oldest first. */
    public final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    /** Where each registered loginid ("" for the empty pair) is reached. */
    public final Map<String, SocketAddress> clients = new ConcurrentHashMap<String, SocketAddress>();
    /** Cleared, the registrar gets and records but answers nothing (a server gone silent). */
    public volatile boolean answering = true;
    private int cseq = 0;

    private SipAnswers(StandInServer server) throws IOException {
        this.server = server;
        socket = StandInServer.bind(() -> new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), StandInServer.SIP_PORT)));
    }

    public static void install(StandInServer server) throws IOException {
        final SipAnswers sip = new SipAnswers(server);
        server.closeOnStop(sip.socket);
        server.answer(TASK_PATH, request -> StandInServer.Response.data("ok"));
        server.answer("standin/push.do", request -> StandInServer.Response.data(
                sip.push(request.param("loginid"), request.param("cmd"), request.param("from"), request.param("body"))
                        ? "ok" : "no client"));
        Thread thread = new Thread(sip::receive, "standin-sip");
        thread.setDaemon(true);
        thread.start();
        current = sip;
    }

    private void receive() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                socket.receive(dp);
                String text = new String(dp.getData(), 0, dp.getLength(), GBK);
                got.add(text);
                if (answering && text.startsWith("REGISTER ")) {
                    register(text, dp.getSocketAddress());
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void register(String text, SocketAddress from) throws IOException {
        String fromHeader = header(text, "From:");
        String loginid = fromHeader.substring(fromHeader.indexOf("<sip:") + 5, fromHeader.indexOf('@'));
        String tag = fromHeader.contains(";tag=") ? fromHeader.substring(fromHeader.indexOf(";tag=") + 5) : "";
        String web = "http://" + StandInServer.HOST + ":" + StandInServer.WEB_PORT;
        int status;
        String body = "";
        if (!text.endsWith("\r\n\r\n")) {
            status = 200; // heartbeat: its body is the location
        } else if (loginid.equals("") && tag.equals("")) {
            status = 200;
            body = web;
        } else if (server.users.getProperty(loginid) == null) {
            status = 404;
        } else if (!tag.equals(server.bindings.get(loginid))) {
            status = 406;
        } else {
            status = 200;
            body = web;
        }
        if (status == 200) {
            clients.put(loginid, from);
        }
        String cseq = header(text, "Cseq:");
        send(from, status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Not Acceptable"),
                loginid, header(text, "Call-ID:"), cseq.substring(0, cseq.indexOf(' ')), "REGISTER", body);
    }

    /** Sends a MSG (body: the message) or a command to a registered client; false if it has none. */
    public boolean push(String loginid, String cmd, String from, String body) throws IOException {
        SocketAddress to = clients.get(loginid);
        if (to == null) {
            return false;
        }
        String seq;
        synchronized (this) {
            seq = "" + (++cseq);
        }
        send(to, "180 Ringing", from == null ? "" : from, "standin-" + seq, seq, cmd, body == null ? "" : body);
        return true;
    }

    /** A response in the layout SIPClient reads: status line, nine headers, blank line, body. */
    private void send(SocketAddress to, String status, String user, String callid, String seq, String cmd,
            String body) throws IOException {
        String host = StandInServer.HOST + ":" + StandInServer.SIP_PORT;
        String text = "SIP/2.0 " + status + "\r\n"
                + "Via: SIP/2.0/udp " + host + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "Contact: <sip:pandroid@" + host + ">\r\n"
                + "To: \"" + user + "\" <sip:" + user + "@" + host + ">\r\n"
                + "From: \"" + user + "\" <sip:" + user + "@" + host + ">\r\n"
                + "Call-ID: " + callid + "\r\n"
                + "Cseq: " + seq + " " + cmd + "\r\n"
                + "Content-Type: application/txt\r\n"
                + "Content-Length: " + body.getBytes(GBK).length + "\r\n\r\n"
                + body;
        byte[] data = text.getBytes(GBK);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static String header(String text, String name) {
        for (String line : text.split("\r\n")) {
            if (line.regionMatches(true, 0, name, 0, name.length())) {
                return line.substring(name.length()).trim();
            }
        }
        return "";
    }
}
