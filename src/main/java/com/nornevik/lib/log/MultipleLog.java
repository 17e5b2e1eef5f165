/*
 * Appender that passes every write and close to its appenders in the order they were added; an
 * appender added twice receives each call twice.
 */
package com.nornevik.lib.log;

import java.util.ArrayList;

/**
 * 把日志同时写到多个输出目标
 */
public class MultipleLog implements Appender {
	private final ArrayList<Appender> mAppenders = new ArrayList<Appender>();

	public void addAppender(Appender appender) {
		mAppenders.add(appender);
	}

	@Override
	public void writeLogMessage(int level, String message) {
		for (Appender appender : mAppenders) {
			appender.writeLogMessage(level, message);
		}
	}

	@Override
	public void closeLogFile() {
		for (Appender appender : mAppenders) {
			appender.closeLogFile();
		}
	}
}
