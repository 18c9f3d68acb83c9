/*
 * Keeps an application context in a static field so isApkDebugable can report whether the app's
 * debuggable flag is set.
 */
package net.selvonex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class CrashHelp {

	private static final CrashHelp crashHelp = new CrashHelp();
	private static Context appContext;

	public static boolean isApkDebugable() {
		boolean debuggable = false;
		try {
			// 获取该程序的AndroidMainfest.xml文件的application信息
			ApplicationInfo info = appContext.getApplicationInfo();
			if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debuggable = true;
			}
		} catch (Exception e) {

		}

		// If instance was never called, appContext is null; the resulting exception is caught and
		// the result stays false.
		return debuggable;
	}

	/**
	 * Keeps the given context for isApkDebugable(), and every call returns the same shared instance.
	 */
	public static CrashHelp instance(Context context, Class<Activity> bugclass, String buglyid) {
		appContext = context;
		return crashHelp;
	}
}
