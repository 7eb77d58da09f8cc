package com.dorlarex.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * 模拟器检测：查找模拟器留下的痕迹，info 记录找到的内容
 */
public class AntiEmulator {
	/**
	 * Overwritten on every isVm call and holds only the last result, "" when nothing matched.
	 */
	public static String info = "";

	private static final String[] FILES = { "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
			"/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd" };

	public static boolean isVm(Context context) {
		StringBuilder found = new StringBuilder();
		// Each match appends "KEY=value;", giving a result such as
		// "HARDWARE=ranchu;FILE=/dev/qemu_pipe;".
		if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) {
			found.append("FINGERPRINT=").append(Build.FINGERPRINT).append(";");
		}
		if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")) {
			found.append("MODEL=").append(Build.MODEL).append(";");
		}
		if (Build.MANUFACTURER.contains("Genymotion")) {
			found.append("MANUFACTURER=").append(Build.MANUFACTURER).append(";");
		}
		if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu") || Build.HARDWARE.contains("vbox")) {
			found.append("HARDWARE=").append(Build.HARDWARE).append(";");
		}
		if (Build.PRODUCT.equals("sdk") || Build.PRODUCT.startsWith("sdk_") || Build.PRODUCT.contains("emulator")) {
			found.append("PRODUCT=").append(Build.PRODUCT).append(";");
		}
		for (String file : FILES) {
			if (new File(file).exists()) {
				found.append("FILE=").append(file).append(";");
			}
		}
		info = found.toString();
		// True as soon as any single check matched.
		return info.length() > 0;
	}
}
