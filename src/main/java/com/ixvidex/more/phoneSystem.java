/*
 * Static device helpers. One reads a system property by running the getprop command, one uses it
 * to check for a MIUI version name of V6, and one checks whether this app's package owns the top
 * activity of the most recent running task.
 */
package com.ixvidex.more;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.ixvidex.mechat.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class phoneSystem {
	/**
	 * 名称: getSystemProperty
	 * 描述: 获取系统配置信息 
	 */
	public static String getSystemProperty(final String propName) {
		String line;
		BufferedReader input = null;
		java.lang.Process p = null;
		try {
			// Only the first output line is read. On IOException the error is logged and null is
			// returned, while finally still closes the reader and destroys the process.
			p = Runtime.getRuntime().exec(
					"getprop " + propName);
			input = new BufferedReader(new InputStreamReader(
					p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			Common.LogEx("Unable to read sysprop " + propName);
			Common.LogEx("getSystemProperty " + ex.getMessage());
			line = null;
			return line;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Common.LogEx("Exception while closing InputStream :" + e);
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return line;
	}

	/**
	 * 名称: isMiuiV6
	 * 描述: 查询是否为miui6
	 */
	public static boolean isMiuiV6() {
		String sVersionName = getSystemProperty("ro.miui.ui.version.name");
		// The check ignores case, so "v6" also matches, and a failed read gives false.
		return sVersionName != null && sVersionName.equalsIgnoreCase("V6");
	}
	
	public static boolean isRunningForeground (Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // getRunningTasks(1) asks for only the most recent task, and its top activity's package is
	    // compared with this context's package.
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	    String currentPackageName = cn.getPackageName();
	    if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
	        return true;
	    }
	    return false;
	}
}
