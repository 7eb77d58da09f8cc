/*
 * Stand-in for VirtualAPK's PluginManager (a plug-in host, not served here): it loads a plug-in
 * by reading its package from the APK file and keeps it, one manager per application.
 */
package com.didi.virtualapk;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.didi.virtualapk.internal.LoadedPlugin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
    private static PluginManager sInstance;

    private final Context mContext;
    private final Map<String, LoadedPlugin> mPlugins = new ConcurrentHashMap<String, LoadedPlugin>();

    private PluginManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PluginManager getInstance(Context base) {
        if (sInstance == null || sInstance.mContext != base.getApplicationContext()) {
            sInstance = new PluginManager(base);
        }
        return sInstance;
    }

    /** The real host hooks the framework here; the stand-in has nothing to hook. */
    public void init() {
    }

    /**
     * This stub only reads the package; VirtualAPK also loads the plug-in's classes and resources.
     */
    public void loadPlugin(File apk) throws Exception {
        if (apk == null || !apk.isFile()) {
            throw new IllegalArgumentException("plugin apk not found: " + apk);
        }
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new RuntimeException("can't parse plugin apk: " + apk);
        }
        mPlugins.put(info.packageName, new LoadedPlugin(apk, info));
    }

    public LoadedPlugin getLoadedPlugin(String packageName) {
        return packageName == null ? null : mPlugins.get(packageName);
    }
}
