package com.dorlarex.net.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlarex.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SIPClientTest {
    private final List<String> calls = new ArrayList<String>();
    private final SIPClient client = new SIPClient();

    @After
    public void close() {
        client.uninit();
    }

    /**
     * Builds a message of status line, nine headers, a blank line and the body. Content-Length
     * stays 9 whatever the body is.
     */
    private static String message(String status, String user, String cmd, String body) {
        return status + "\r\nVia: SIP/2.0/udp h:1\r\nMax-Forwards: 70\r\nContact: <sip:p@h:1>\r\n"
                + "To: \"" + user + "\" <sip:" + user + "@h:1>\r\nFrom: \"" + user + "\" <sip:" + user + "@h:1>\r\n"
                + "Call-ID: c1\r\ncSeq: 4 " + cmd + "\r\nContent-Type: application/txt\r\nContent-Length: 9\r\n\r\n" + body;
    }

    @Test
    public void parsesStatusCseqHeadersAndBodyOnLine11() {
        // lines splits at each CRLF up to the blank line and keeps the whole body, CRLFs included,
        // as element 11. With an empty body, element 11 is "".
        String[] p = SIP.lines(message("SIP/2.0 406 Not Acceptable", "10001", "REGISTER", "a\r\nb"));
        assertEquals(12, p.length);
        assertEquals("a\r\nb", p[11]);
        assertEquals("", SIP.lines(message("SIP/2.0 200 OK", "u", "MSG", ""))[11]);
        assertEquals(406, client.getResponseType(p));
        // A request line is not a status line, so it gives -1.
        assertEquals(-1, client.getResponseType(new String[] { "REGISTER sip:x@h SIP/2.0" }));
        assertEquals("REGISTER", client.getcseqcmd(p));
        // Header names match regardless of case ("call-id:" finds "Call-ID:"). A header that is
        // absent gives null.
        assertEquals("c1", client.getHeader("call-id:", p));
        assertNull(client.getHeader("Expires:", p));
        String[] parts = { "I", "10001", "127.0.0.1:5060", ":", "tag=dev" };
        // join and split must round-trip, including ":" and empty parts.
        assertArrayEquals(parts, client.split(client.join(parts)));
        assertArrayEquals(new String[] { "", "", "h:1" }, client.split(client.join(new String[] { "", "", "h:1" })));
    }

    private void packet(String status, String user, String cmd, String body) {
        client.packet(SIP.lines(message(status, user, cmd, body)), "127.0.0.1", 1);
    }

    @Test
    public void packetHandsEachAnswerToItsCallback() {
        // Records each callback's name and arguments, dropping the arguments after a leading
        // SIPClient. Methods returning int answer 0.
        SIPClientInterface iface = (SIPClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { SIPClientInterface.class }, (proxy, m, args) -> {
                    calls.add(m.getName() + Arrays.toString(args[0] instanceof SIPClient ? new Object[] { args[1] } : args));
                    return m.getReturnType() == int.class ? 0 : null;
                });
        client.init("127.0.0.1", 9, 0, iface);
        client.Register("10001", "dev");
        // A 200 to REGISTER reports the user as registered, stores the call id and takes the body
        // as Config.weburl.
        packet("SIP/2.0 200 OK", "10001", "REGISTER", "http://web:5004");
        assertEquals(client.getRegcallid(), Config.callid);
        assertEquals("http://web:5004", Config.weburl);
        // A second 200 while already registered goes to methd with the body instead.
        packet("SIP/2.0 200 OK", "10001", "REGISTER", "");
        client.setRegistered(false);
        // After setRegistered(false), a 200 gives registered with an empty user, and its body "12"
        // is passed on as a tip.
        packet("SIP/2.0 200 OK", "", "REGISTER", "12");
        packet("SIP/2.0 180 Ringing", "20001", "MSG", "{\"m\":\r\n1}");
        packet("SIP/2.0 180 Ringing", "s", "Ringing", "x");
        packet("SIP/2.0 180 Ringing", "s", "Reload", "");
        packet("SIP/2.0 302 Moved", "u", "REGISTER", "");
        packet("SIP/2.0 404 Not Found", "u", "REGISTER", "");
        packet("SIP/2.0 406 Not Acceptable", "u", "REGISTER", "");
        packet("SIP/2.0 408 Timeout", "u", "REGISTER", "");
        packet("SIP/2.0 486 Busy", "u", "REGISTER", "");
        // The MSG body arrives without its CRLF, and a Ringing command produces no callback. 302,
        // 404, 406 and 408 map to 0, -3, -1 and -2, while 486 goes to unauthorized.
        assertEquals(Arrays.asList("registered[10001]", "methd[REGISTER, ]", "registered[]", "methd[tip, 12]",
                "GetMSG[{\"m\":1}, 20001]", "methd[Reload, ]", "methd[REGISTER, 0]", "methd[REGISTER, -3]",
                "methd[REGISTER, -1]", "methd[REGISTER, -2]", "unauthorized[RELOGIN_ERROR]"), calls);
    }
}
