/*
 * Static front end that formats each message and hands it to the one Appender set by initLog;
 * until an appender is set, nothing is written. A message passes when its level is at most the
 * current level or context logging is on, so level 0 keeps only errors and level 3 keeps all four
 * kinds. After lockLogLevel, later initLog calls still swap the appender but leave the level
 * alone.
 */
package com.nornevik.lib.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志. 级别: 0 error, 1 info, 2 debug, 3 trace; 开启上下文日志时所有级别都输出.
 */
public class Log {
	private static final String[] NAMES = { "ERROR", "INFO", "DEBUG", "TRACE" };

	private static Appender sAppender;

	private static int sLevel = 0;

	private static boolean sLocked;

	private static boolean sContext;

	public static void initLog(Appender appender, int level) {
		sAppender = appender;
		if (!sLocked) {
			sLevel = level;
		}
	}

	public static void lockLogLevel(int level) {
		sLevel = level;
		sLocked = true;
	}

	public static boolean isLoggable(int level) {
		return sContext || level <= sLevel;
	}

	public static void enableContextLogging(boolean enable) {
		sContext = enable;
	}

	public static void closeLogFile() {
		if (sAppender != null) {
			sAppender.closeLogFile();
		}
	}

	public static void error(String msg) {
		write(0, null, msg, null);
	}

	public static void error(String tag, String msg) {
		write(0, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable e) {
		write(0, tag, msg, e);
	}

	public static void info(String tag, String msg) {
		write(1, tag, msg, null);
	}

	/** tag 可以是字符串或者调用者对象 */
	public static void debug(Object tag, String msg) {
		// A non-String tag becomes its class's simple name, so passing an HttpDownloader instance
		// gives "HttpDownloader".
		write(2, tag instanceof String || tag == null ? (String) tag : tag.getClass().getSimpleName(), msg, null);
	}

	public static void trace(String tag, String msg) {
		write(3, tag, msg, null);
	}

	private static void write(int level, String tag, String msg, Throwable e) {
		Appender appender = sAppender;
		if (appender == null || !isLoggable(level)) {
			return;
		}
		// Lines look like "[DEBUG] HttpDownloader: Response is: 200", with the stack trace
		// appended on a new line when a Throwable is given.
		StringBuilder sb = new StringBuilder("[").append(NAMES[level]).append("] ");
		if (tag != null) {
			sb.append(tag).append(": ");
		}
		sb.append(msg);
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			sb.append('\n').append(sw);
		}
		appender.writeLogMessage(level, sb.toString());
	}
}
