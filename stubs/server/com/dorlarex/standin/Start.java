/*
 * The start (README): starts the stand-in server, points Config.ips at it, does the device's and
 * Android's part (Device), launches the manifest's launcher activity under Robolectric and lets
 * the app run until its web page is loaded. A device that is not bound yet stops at the binding
 * screen, where -Dstart.loginid and -Dstart.password are typed in as a user would. Prints what
 * the app showed and saves a picture of the screen as target/start.png.
 */
package com.dorlarex.standin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.dorlarex.control.R;
import com.dorlarex.control.SetUserActivity;
import com.dorlarex.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(StandInServer.defaultDataDir());
        server.start();
        try {
            Config.ips = new String[] { StandInServer.HOST };
            Device device = new Device().prepare();
            device.launch(device.launcher());
            String index = "http://" + StandInServer.HOST + ":" + StandInServer.WEB_PORT + "/";
            String loginid = System.getProperty("start.loginid", "");
            boolean typed = false;
            boolean loaded = false;
            long end = System.currentTimeMillis() + 60000;
            while (!loaded && System.currentTimeMillis() < end) {
                loaded = device.runUntil(() -> pageLoaded(device, index)
                        || device.top() instanceof SetUserActivity, 1000) && pageLoaded(device, index);
                if (device.top() instanceof SetUserActivity && !typed && loginid.length() > 0) {
                    Activity binding = device.top();
                    ((EditText) binding.findViewById(R.id.loginid)).setText(loginid);
                    ((EditText) binding.findViewById(R.id.pwd)).setText(System.getProperty("start.password", ""));
                    binding.findViewById(R.id.tvSave).performClick();
                    typed = true;
                } else if (device.top() instanceof SetUserActivity && loginid.length() == 0) {
                    break;
                }
            }
            device.runUntil(() -> false, 1000);
            System.out.println("== What the app showed:");
            for (String line : device.shown) {
                System.out.println("  " + line);
            }
            Activity top = device.top();
            for (android.webkit.WebView view : Device.webViews(top.getWindow().getDecorView())) {
                PageWebView page = Shadow.extract(view);
                System.out.println("== WebView: last URL " + view.getUrl() + ", headers " + page.getLastAdditionalHttpHeaders());
                for (String script : page.scripts()) {
                    System.out.println("  " + (script.length() > 160 ? script.substring(0, 160) + "…" : script));
                }
            }
            View screen = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screen (" + top.getClass().getSimpleName() + ") saved as " + png.getPath());
            assertTrue("the web page did not load; the app stopped at " + top.getClass().getSimpleName(),
                    loaded || loginid.length() == 0);
        } finally {
            server.stop();
        }
    }

    private static boolean pageLoaded(Device device, String index) {
        Activity top = device.top();
        if (top == null) {
            return false;
        }
        for (android.webkit.WebView view : Device.webViews(top.getWindow().getDecorView())) {
            if (index.equals(view.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
