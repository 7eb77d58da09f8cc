package com.dorlarex.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlarex.standin.LoginAnswers;
import com.dorlarex.standin.StandIn;
import com.dorlarex.util.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Covers binding this device to an employee id, from LoginActivity through SetUserActivity,
 * against the StandIn server.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    @Rule
    public StandIn standIn = new StandIn();
    private Application app;
    private Activity set;

    /** The phone's SMS store: content://sms/, notifying its observers of each message received. */
    public static class Sms extends ContentProvider {
        private SQLiteDatabase db;

        public boolean onCreate() {
            // A null path makes an in-memory database, so every test's provider starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms(_id integer primary key, body text, date integer)");
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("sms", p, s, a, null, null, o);
        }

        public Uri insert(Uri u, ContentValues v) {
            Uri added = Uri.withAppendedPath(u, "" + db.insert("sms", null, v));
            getContext().getContentResolver().notifyChange(added, null);
            return added;
        }

        /**
         * The tests only insert and query. Delete and update report zero rows affected.
         */
        public int delete(Uri u, String s, String[] a) { return 0; }

        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        public String getType(Uri u) { return null; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Sms.class, "sms");
        // as WXEntryActivity leaves it before it opens LoginActivity
        Config.checkNet();
        // Both ids must be non-empty for binding to succeed. passwordErrorsAreShown clears imsi to
        // force a failure.
        Config.imei = Config.imsi = "dev-1";
    }

    private Activity login() {
        // setup() runs through resume, so LoginActivity has already chosen to finish or to open
        // SetUserActivity when this returns.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
    }

    private void openSetUser() {
        // Depends on no employee id being stored yet, so LoginActivity opens SetUserActivity.
        Intent next = shadowOf(login()).getNextStartedActivity();
        set = Robolectric.buildActivity(SetUserActivity.class, next).setup().get();
    }

    private EditText field(int id) {
        return set.findViewById(id);
    }

    private void fill(String loginid, String pwd) {
        field(R.id.loginid).setText(loginid);
        field(R.id.pwd).setText(pwd);
    }

    private String alertOn(int id) {
        // Dialogs from earlier clicks stay the latest one. Comparing by identity waits for the
        // dialog this click produces.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        set.findViewById(id).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String lastLogin(String name) {
        // Takes the first recorded login request. Returns null when that parameter was not sent.
        return standIn.server.requests("core/doLoginUser.do").get(0).param(name);
    }

    @Test
    public void boundDeviceIsActiveAndUnboundGoesOnToSetUser() {
        // A stored id counts as bound: LoginActivity finishes at once and Config.active becomes 1.
        Config.resetLoginid(app, "10001");
        assertTrue(login().isFinishing());
        assertEquals(1, Config.active);

        // An empty id counts as unbound.
        Config.resetLoginid(app, "");
        Activity unbound = login();
        assertEquals(SetUserActivity.class.getName(),
                shadowOf(unbound).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unbound.isFinishing());
    }

    @Test
    public void rightPasswordBindsTheDevice() {
        openSetUser();
        fill("10001", "field2026");
        set.findViewById(R.id.tvSave).performClick();
        StandIn.waitFor(() -> set.isFinishing());

        assertEquals(Config.P_CreateUser, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("10001", Config.getLoginid(app));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        // The server keeps the device id per employee id.
        assertEquals("dev-1", standIn.server.bindings.get("10001"));
    }

    @Test
    public void passwordErrorsAreShown() {
        openSetUser();
        assertEquals("请输入员工号!", alertOn(R.id.tvSave));
        fill("10001", "wrong");
        assertEquals("密码错误,请重新输入!", alertOn(R.id.tvSave));
        fill("99999", "field2026");
        assertEquals("员工号错误,请重新输入!", alertOn(R.id.tvSave));
        fill("10002", "123456");
        assertTrue(alertOn(R.id.tvSave).startsWith("不允许使用默认密码绑定手机"));
        // With an empty imsi, a correct password still fails to bind.
        Config.imsi = "";
        fill("10001", "field2026");
        assertEquals("绑定失败，请联系管理员!", alertOn(R.id.tvSave));
        assertFalse(set.isFinishing());
        // None of the failed attempts reached a binding.
        assertTrue(standIn.server.bindings.isEmpty());
    }

    @Test
    public void smsCodeArrivesFillsAndBinds() {
        openSetUser();
        TextView other = set.findViewById(R.id.tvOther);
        TextView code = set.findViewById(R.id.tvCode);
        // tvOther switches to login-code mode. Its label becomes the way back, and the code button
        // appears.
        other.performClick();
        assertEquals("用密码登录 >", other.getText().toString());
        assertEquals(View.VISIBLE, code.getVisibility());

        field(R.id.loginid).setText("10001");
        code.performClick();
        // The code button stays disabled while its countdown runs, starting from 60.
        StandIn.waitFor(() -> !code.isEnabled());
        assertEquals("60秒", code.getText().toString());

        ContentValues sms = new ContentValues();
        sms.put("body", LoginAnswers.sentSms);
        sms.put("date", System.currentTimeMillis());
        // The activity must notice the new message, read the code out of it and fill both pwd and
        // the hidden hid field.
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        StandIn.waitFor(() -> field(R.id.pwd).length() > 0);
        assertEquals(field(R.id.hid).getText().toString(), field(R.id.pwd).getText().toString());
        assertTrue(LoginAnswers.sentSms.contains(field(R.id.pwd).getText()));

        set.findViewById(R.id.tvSave).performClick();
        StandIn.waitFor(() -> set.isFinishing());
        // vsame is "1" when the typed code matches the one received. codeErrorsAndModeSwitch shows
        // "0" for a wrong code.
        assertEquals("1", lastLogin("vsame"));
        assertEquals("10001", Config.getLoginid(app));
    }

    @Test
    public void codeErrorsAndModeSwitch() {
        openSetUser();
        TextView other = set.findViewById(R.id.tvOther);
        other.performClick();
        fill("99999", "");
        assertEquals("无法使用登录码登录!", alertOn(R.id.tvCode));
        fill("10002", "");
        assertEquals("登录码发送失败，请联系管理员!", alertOn(R.id.tvCode));
        fill("10001", "000000");
        assertEquals("登录码错误,请重新输入!", alertOn(R.id.tvSave));
        assertEquals("0", lastLogin("vsame"));
        // In code mode no password parameter is sent.
        assertNull(lastLogin("pwd"));

        // Switching back clears the field, hides the code button and restores password input.
        other.performClick();
        assertEquals("", field(R.id.pwd).getText().toString());
        assertEquals(View.GONE, set.findViewById(R.id.tvCode).getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                field(R.id.pwd).getInputType());
        fill("10001", "000000");
        // The same text that was a wrong code is now checked as a password.
        assertEquals("密码错误,请重新输入!", alertOn(R.id.tvSave));
    }

    @Test
    public void resetClosesWithActiveMinusTwo() {
        openSetUser();
        set.findViewById(R.id.tvReset).performClick();
        assertTrue(set.isFinishing());
        // After a reset with active at -2, LoginActivity also finishes straight away.
        assertEquals(-2, Config.active);
        assertTrue(login().isFinishing());
    }
}
