/*
 * Reads the installed app's version name and decides whether a version string is newer than
 * another by comparing dot-separated numeric segments.
 */
package com.teltetra.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 版本号的读取和比较
 */
public class VersionUtil {

	private Context context;

	public VersionUtil(Context context) {
		this.context = context;
	}

	/**
	 * 当前应用的版本名，如"1.03"
	 */
	public String getVerCode() {
		try {
			// Asks the package manager about this app's own package; if the lookup fails, the
			// result is an empty string.
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 新版本是否高于当前版本；按点分开逐段比较数值，如1.03 < 1.04 < 1.10
	 */
	public boolean yesOrNoUpdataApk(String nowVersion, String newVersion) {
		try {
			// Segments are compared as integers, and missing ones count as 0. For example "1.03"
			// against "1.10" gives 3 < 10, so the result is true, while "1.2" against "1.2.0" are
			// equal and the result is false. Because of the integer parse, "1.03" equals "1.3". A
			// non-numeric segment falls to the catch and returns false.
			String[] now = nowVersion.trim().split("\\.");
			String[] neu = newVersion.trim().split("\\.");
			for (int i = 0; i < Math.max(now.length, neu.length); i++) {
				int n = i < now.length ? Integer.parseInt(now[i]) : 0;
				int m = i < neu.length ? Integer.parseInt(neu[i]) : 0;
				if (m != n) {
					return m > n;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}
}
