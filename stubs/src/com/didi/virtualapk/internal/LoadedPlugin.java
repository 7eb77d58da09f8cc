/*
 * Stand-in for VirtualAPK's LoadedPlugin: one plug-in the stand-in PluginManager has loaded,
 * its APK file and the package read from it.
 */
package com.didi.virtualapk.internal;

import android.content.pm.PackageInfo;

import java.io.File;

public class LoadedPlugin {
    private final File mLocation;
    private final PackageInfo mPackageInfo;

    public LoadedPlugin(File location, PackageInfo packageInfo) {
        mLocation = location;
        mPackageInfo = packageInfo;
    }
}
