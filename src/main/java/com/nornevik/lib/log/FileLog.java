/*
 * Writes timestamped lines to one log file, opening it on the first write and flushing after each
 * line. Size is checked only when the file is opened: a file under the limit is appended to, and
 * otherwise it is truncated. Both methods are synchronized, so writes and closes do not
 * interleave.
 */
package com.nornevik.lib.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 输出到日志文件. 文件超过上限时重新开始; 写在内部存储时 (setLogContentType(true)) 上限较小.
 */
public class FileLog implements Appender {
	private static final long MAX_SIZE = 1024 * 1024;

	private final File mFile;

	private Writer mWriter;

	private boolean mInternal;

	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public FileLog(String dirPath, String fileName) {
		mFile = new File(dirPath, fileName);
	}

	public void setLogContentType(boolean internal) {
		mInternal = internal;
	}

	@Override
	public synchronized void writeLogMessage(int level, String message) {
		try {
			if (mWriter == null) {
				mFile.getParentFile().mkdirs();
				// The limit is 1 MiB, or 128 KiB when marked internal, so a 200 KiB internal log
				// starts over empty.
				mWriter = new FileWriter(mFile, mFile.length() < (mInternal ? MAX_SIZE / 8 : MAX_SIZE));
			}
			mWriter.write(mFormat.format(new Date()) + " " + message + "\n");
			mWriter.flush();
		} catch (IOException e) {
			// A failed write drops the writer, and the next message reopens the file.
			mWriter = null;
		}
	}

	@Override
	public synchronized void closeLogFile() {
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
			}
			mWriter = null;
		}
	}
}
