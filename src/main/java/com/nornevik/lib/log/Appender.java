package com.nornevik.lib.log;

/**
 * 日志输出目标. level: 0 error, 1 info, 2 debug, 3 trace
 */
public interface Appender {
	void writeLogMessage(int level, String message);

	void closeLogFile();
}
