/*
 * Appender that prints each message to logcat under one fixed tag.
 */
package com.nornevik.lib.log;

/**
 * 输出到 android logcat
 */
public class AndroidLog implements Appender {
	private static final int[] PRIORITY = { android.util.Log.ERROR, android.util.Log.INFO, android.util.Log.DEBUG,
			android.util.Log.VERBOSE };

	private final String mTag;

	public AndroidLog(String tag) {
		mTag = tag;
	}

	@Override
	public void writeLogMessage(int level, String message) {
		// The level indexes PRIORITY directly, so 0 to 3 map to ERROR, INFO, DEBUG and VERBOSE.
		android.util.Log.println(PRIORITY[level], mTag, message);
	}

	@Override
	public void closeLogFile() {
	}
}
