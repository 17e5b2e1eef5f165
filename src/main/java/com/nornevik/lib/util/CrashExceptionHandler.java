/*
 * Once init is called, replaces the process-wide default uncaught exception handler with a single,
 * eagerly created instance, keeping the handler it replaced. On a crash the instance logs the
 * throwable together with device details, then ends the process. Since handleException returns
 * true for any input, uncaughtException always takes the path that ends the process and never
 * calls the stored handler.
 */
package com.nornevik.lib.util;

import android.content.Context;
import android.os.Build;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.DeviceInfo;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashExceptionHandler";
	
	private static CrashExceptionHandler singletonInstance = new CrashExceptionHandler();

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashExceptionHandler() {
	}

	public static CrashExceptionHandler getInstance() {
		return singletonInstance;
	}

	public void init(Context ctx) {
		mContext = ctx;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// With handleException returning true, this goes straight to the else branch: a
		// three-second pause, killProcess on this process, then System.exit(10) only if
		// killProcess returns.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.error(TAG, e.toString());
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex != null) {
			// Context logging is on only for this single entry, and the log file is closed before
			// the process is killed.
			Log.enableContextLogging(true);
			Log.error(TAG, collectCrashDeviceInfo(), ex);
			Log.enableContextLogging(false);
			Log.closeLogFile();
		}
		return true;
	}

	public String collectCrashDeviceInfo() {
		StringBuilder sb = new StringBuilder();

		// This lookup and the version lookup sit outside the try below, so a failure in either
		// propagates. The output is one KEY=value line per item, and the IMEI line is left out
		// when the id is null.
		DeviceInfo sDeviceInfo = AppInitializer.getInstance().getConfiguration().getDeviceInfo();
		sb.append("VERSION=").append(Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()))
				.append('\n');
		String imei = sDeviceInfo.getDeviceId();
		if (imei != null) {
			sb.append("IMEI=").append(imei).append('\n');
		}
		try {
			sb.append("SDK=").append(sDeviceInfo.getOSVersion()).append('\n');
			sb.append("MODEL=").append(sDeviceInfo.getDeviceModel()).append('\n');
			sb.append("RELEASE=").append(Build.VERSION.RELEASE).append('\n');
			sb.append("DISPLAY=").append(Build.DISPLAY).append('\n');
			sb.append("FINGERPRINT=").append(Build.FINGERPRINT).append('\n');
			sb.append("MANUFACTURER=").append(Build.MANUFACTURER).append('\n');
			sb.append("TYPE=").append(Build.TYPE).append('\n');
		} catch (Exception e) {
			Log.debug(TAG, e.toString());
		}
		return sb.toString();
	}

}
