/*
 * Stores one path given to its constructor and nothing else.
 */
package com.nornevik.lib;

/**
 * 某个路径所在的文件系统
 */
public class FileSystemInfo {
	private final String mPath;

	public FileSystemInfo(String path) {
		mPath = path;
	}
}
