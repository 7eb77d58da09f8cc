package com.dorlarex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.didi.virtualapk.PluginManager;
import com.dorlarex.control.MainActivityTest;
import com.dorlarex.control.PiccApplication;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LibUtilTest {
    @Rule public StandIn standIn = new StandIn();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File libs;
    private final List<Bundle> msgs = new ArrayList<>();

    /** The server's library folder, with a random lib.so for each CPU folder and a plug-in APK. */
    @Before
    public void setUp() throws Exception {
        // tmp becomes the server's data folder, so the files placed under this path are the ones
        // it serves.
        File dir = tmp.newFolder("upload", "cufiles", "11", "1781");
        // The fixed seed gives the same contents on every run. 100000 bytes lets a download report
        // several progress messages.
        Random random = new Random(8);
        for (String abi : new String[] { "armeabi-v7a", "arm64-v8a" }) {
            byte[] data = new byte[100000];
            random.nextBytes(data);
            new File(dir, abi).mkdir();
            Files.write(new File(dir, abi + "/lib.so").toPath(), data);
        }
        MainActivityTest.plugin(new File(dir, "gyplugin.apk"));
        // Replaces the rule's server. StandIn.after stops whichever server the field holds at that
        // point.
        standIn.server.stop();
        standIn.server = new StandInServer(tmp.getRoot());
        standIn.server.start();
        // DownLibs writes here and loadLibs reads from here.
        libs = Config.libsDir;
    }

    private void down(String... names) {
        List<HashMap<String, String>> list = new ArrayList<>();
        for (String name : names) {
            HashMap<String, String> lib = new HashMap<>();
            lib.put("name", name);
            lib.put("title", "T" + name);
            list.add(lib);
        }
        LibUtil.DownLibs(list, new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                msgs.add(msg.getData());
            }
        });
        // Handler messages reach msgs only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File(tmp.getRoot(), "upload/cufiles/11/1781/" + path).toPath());
    }

    private byte[] got(String name) throws Exception {
        return Files.readAllBytes(new File(libs, name).toPath());
    }

    @Test
    public void downLibsFetchesTheMissingOnes() throws Exception {
        Files.write(new File(libs, "have.so").toPath(), new byte[] { 1 });
        // Only lib.so and gyplugin.apk are fetched, giving two doFileAPK.do requests. have.so
        // already exists but is still reported at 100, and "../out.so" writes nothing outside
        // libs.
        down("lib.so", "gyplugin.apk", "have.so", "../out.so");
        assertArrayEquals(served("armeabi-v7a/lib.so"), got("lib.so"));
        assertArrayEquals(served("gyplugin.apk"), got("gyplugin.apk"));
        assertEquals(2, standIn.server.requests("doFileAPK.do").size());
        assertFalse(new File(libs.getParentFile(), "out.so").exists());
        Bundle last = msgs.get(msgs.size() - 1);
        // The last message, titled 结束, closes the run and is not a progress step.
        assertEquals("结束", last.getString("title"));
        assertTrue(msgs.stream().anyMatch(b -> "have.so".equals(b.getString("name")) && b.getInt("progress") == 100));
        assertTrue(msgs.stream().anyMatch(b -> "gyplugin.apk".equals(b.getString("name")) && b.getInt("progress") == 100));
    }

    @Test
    public void soComesFromTheCpuFolderInTwoPercentSteps() throws Exception {
        // Build.CPU_ABI picks which server folder the .so comes from.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        down("lib.so");
        assertArrayEquals(served("arm64-v8a/lib.so"), got("lib.so"));
        // Starting at -2 lets a first progress of 0 pass. Each later step must rise by at least 2,
        // and the last one must reach 100.
        int less = -2;
        for (Bundle b : msgs.subList(0, msgs.size() - 1)) {
            int now = b.getInt("progress");
            assertTrue(less + " then " + now, now - less >= 2);
            less = now;
        }
        assertEquals(100, less);
        // an ABI with no folder of its own takes armeabi-v7a's
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // Removed so lib.so counts as missing again; an existing file would be skipped.
        new File(libs, "lib.so").delete();
        down("lib.so");
        assertArrayEquals(served("armeabi-v7a/lib.so"), got("lib.so"));
    }

    @Test
    public void loadLibsLoadsPluginsAndSoInsideLibsDirOnly() throws Exception {
        // The APK is loaded as a plug-in, and its name is resolved inside libs.
        MainActivityTest.plugin(new File(libs, "gyplugin.apk"));
        LibUtil.loadLibs(libs, getClass().getClassLoader(), "gyplugin.apk");
        assertNotNull(PluginManager.getInstance(PiccApplication.base).getLoadedPlugin("com.grandtech.giproducts.myapplication"));
        File so = new File(libs, "fake.so");
        Files.write(so.toPath(), new byte[] { 1 });
        try {
            // The fake .so reaches the native loader and fails to link. The error names its
            // absolute path inside libs.
            LibUtil.loadLibs(libs, getClass().getClassLoader(), "fake.so");
            fail();
        } catch (UnsatisfiedLinkError e) {
            assertTrue(e.getMessage().contains(so.getAbsolutePath()));
        }
        try {
            // A name that leaves libs is refused before loading, with an IllegalArgumentException
            // wrapped in a RuntimeException.
            LibUtil.loadLibs(libs, getClass().getClassLoader(), "../fake.so");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
