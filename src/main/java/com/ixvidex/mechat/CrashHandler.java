/*
 * Installs itself as the process-wide default uncaught exception handler and, on a crash, writes a
 * report to a file in the app's files directory. init must run first, since it sets the context
 * and log path that saveCrash uses. A pending-upload flag is kept for callers to set and read.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to the crash log, which MechatService uploads on a later start,
 * then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String CRASH_FILE = "crash.log";

	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one handler.
	 */
	private static CrashHandler instance;

	private Context context;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private String sCrashPath;

	/**
	 * True while an upload of the log is pending.
	 */
	private boolean bCrashSending = false;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		sCrashPath = new File(context.getFilesDir(), CRASH_FILE).toString();
		// The earlier handler is captured before this one replaces it, so crashes still reach it
		// afterwards.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrash(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// With no earlier handler to end the process, it is ended here.
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		PrintWriter writer = null;
		try {
			// Without append mode the file is truncated, so only the latest crash is kept.
			writer = new PrintWriter(new FileOutputStream(sCrashPath));
			writer.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			// A failed version lookup is caught on its own, so the device, thread and stack lines
			// are still written.
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				writer.println("version=" + pi.versionName + " (" + pi.versionCode + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
			writer.println("device=" + Build.MANUFACTURER + " " + Build.MODEL);
			writer.println("android=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
			writer.println("thread=" + thread.getName());
			writer.println();
			ex.printStackTrace(writer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Path of the crash log; the file exists only after a crash.
	 */
	public String getlastCarsh() {
		return sCrashPath;
	}

	/**
	 * Only stored here; callers set and clear it around the upload.
	 */
	public void setCrashState(boolean bSend) {
		bCrashSending = bSend;
	}

	public boolean getCrashState() {
		return bCrashSending;
	}
}
