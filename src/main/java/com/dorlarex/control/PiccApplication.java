package com.dorlarex.control;

import android.app.Application;
import android.content.Context;

import com.dorlarex.util.Config;

public class PiccApplication extends Application {
	public static Context base;

	@Override
	public void onCreate() {
		super.onCreate();
		// These static values stay unset until the application's onCreate has run.
		base = this;
		Config.cacheDir = getCacheDir().getPath();
		Config.libsDir = getDir("libs", Context.MODE_PRIVATE);
	}
}
