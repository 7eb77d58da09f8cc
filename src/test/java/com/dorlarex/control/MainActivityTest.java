package com.dorlarex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.dorlarex.standin.StandInServer;
import com.dorlarex.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Covers MainActivity's buttons, which start activities inside the plug-in APK.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package of the activities the plug-in provides.
     */
    static final String PKG = "com.grandtech.giproducts.myapplication";

    /** The stand-in plug-in APK that the build packages (stubs/plugin), copied to apk. */
    public static File plugin(File apk) throws Exception {
        // mkdirs lets the copy succeed on a fresh directory. REPLACE_EXISTING lets a test copy
        // over an earlier run's file.
        apk.getParentFile().mkdirs();
        Files.copy(new File(StandInServer.builtDataDir(), "upload/cufiles/11/1781/gyplugin.apk").toPath(), apk.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    private MainActivity start() {
        // Granting storage up front means no permission request is expected, which the last
        // assertion of buttonsOpenThePluginModules checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void buttonsOpenThePluginModules() throws Exception {
        // Only an APK in Config.libsDir gets loaded.
        plugin(new File(Config.libsDir, "gyplugin.apk"));
        MainActivity act = start();
        act.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(PKG, intent.getComponent().getPackageName());
        assertEquals("com.grandtech.standard.MainActivity", intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("ParamIn").contains("\"module\":\"验标\""));
        // These four buttons all open AccessActivity and differ only in the "module" extra.
        int[] ids = { R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
        String[] modules = { "续保", "查勘", "出单", "设置" };
        for (int i = 0; i < ids.length; i++) {
            act.findViewById(ids[i]).performClick();
            intent = shadowOf(act).getNextStartedActivity();
            assertEquals("com.grandtech.insurmobile.assess.ui.activity.AccessActivity", intent.getComponent().getClassName());
            assertEquals(modules[i], intent.getStringExtra("module"));
        }
        assertNull(shadowOf(act).getLastRequestedPermission());
    }

    @Test
    public void withoutPluginAButtonSaysNotLoadedAndAsksForStorage() throws Exception {
        // Storage permissions are not granted here, and the APK is not in libsDir.
        plugin(new File(Environment.getExternalStorageDirectory(), "gyplugin.apk")); // another app's file
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(R.id.button3).performClick();
        assertEquals("plugin  not loaded", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The only started activity is the permission request. Nothing from the plug-in follows
        // it.
        shadowOf(act).getNextStartedActivity(); // the permission request
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
