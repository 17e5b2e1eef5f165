/*
 * Static helpers around Android platform state.
 */
package com.nornevik.lib.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

/**
 * Android 平台相关的工具
 */
public class AndroidUtils {

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 是否运行在模拟器上 */
	public static boolean isSimulator(Context context) {
		// Checks only the build markers of emulator images; the context is not used.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("sdk")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	/** 中断一个还没结束的后台任务 */
	public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			// Null or finished tasks are ignored; otherwise cancel(true) lets a running task's
			// thread be interrupted.
			task.cancel(true);
		}
	}
}
