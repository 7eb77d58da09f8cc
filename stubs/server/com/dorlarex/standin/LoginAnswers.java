/*
 * Stand-in for the server's device binding: core/doSmsCodeUser.do makes a login code and
 * "sends" it by SMS, recording the message for the run; core/doLoginUser.do checks the employee id
 * with the MD5 of its password or the last code sent, and binds it to the device it is sent.
 */
package com.dorlarex.standin;

import com.dorlarex.standin.StandInServer.Response;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class LoginAnswers {
    /** The MD5 of the default password (123456) that new employee ids get: binding with it is refused. */
    static final String DEFAULT_PASSWORD_MD5 = "e10adc3949ba59abbe56e057f20f883e";

    /** The mobile number and text of the last SMS "sent" in this run. */
    public static volatile String sentTo;
    public static volatile String sentSms;
    /** The last code sent to each employee id, until it binds. */
    private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private static final Random random = new Random();

    static void install(final StandInServer server) throws IOException {
        sentTo = null;
        sentSms = null;
        codes.clear();
        final Properties mobiles = server.properties("mobiles.properties");
        // err-2: no such employee id, so no code login; err-3: no mobile to send the code to
        server.answer("core/doSmsCodeUser.do", request -> {
            String loginid = request.param("loginid");
            if (loginid == null || !server.users.containsKey(loginid)) {
                return Response.data("err-2");
            }
            String mobile = mobiles.getProperty(loginid);
            if (mobile == null) {
                return Response.data("err-3");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(loginid, code);
            sentSms = "您的登录码为" + code + "，请勿告诉他人。";
            sentTo = mobile;
            return Response.data("ok");
        });
        // err-4: unknown employee id; err-3: wrong password or code; err-5: the default password;
        // err-2: no device id to bind to
        server.answer("core/doLoginUser.do", request -> {
            String loginid = request.param("loginid");
            String md5 = loginid == null ? null : server.users.getProperty(loginid);
            if (md5 == null) {
                return Response.data("err-4");
            }
            String vcode = request.param("vcode");
            boolean right = vcode != null ? vcode.equals(codes.get(loginid)) : md5.equalsIgnoreCase(request.param("pwd"));
            if (!right) {
                return Response.data("err-3");
            }
            if (vcode == null && md5.equals(DEFAULT_PASSWORD_MD5)) {
                return Response.data("err-5");
            }
            String device = request.param("imsi");
            if (device == null || device.length() == 0) {
                return Response.data("err-2");
            }
            codes.remove(loginid);
            server.bindings.put(loginid, device);
            return Response.data("ok");
        });
    }
}
