/*
 * Static wrappers that pass each call straight to AppInfo: the installed check, launching by
 * package name, and installing an APK from a path.
 */
package com.dt.idobox.utils;

import android.content.Context;

import com.zenvivel.utils.AppInfo;

public class PackageUtils {
	public static boolean isAppInstalled(Context context, String packageName) {
		return AppInfo.isAppInstalled(context, packageName);
	}

	public static void startupApp(Context context, String packageName) {
		AppInfo.launchApp(context, packageName);
	}

	public static void installApp(Context context, String path) {
		AppInfo.installApk(context, path);
	}
}
