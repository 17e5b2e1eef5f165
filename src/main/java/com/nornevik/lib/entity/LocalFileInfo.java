/*
 * Mutable holder describing one local file or directory, with a getter and setter for each field
 * and no checks on what is stored. Numbers start at 0, isClose at false and strings at null until
 * set.
 */
package com.nornevik.lib.entity;

/**
 * 本地文件信息. fileType: 0 文件, 1 目录
 */
public class LocalFileInfo {
	/**
	 * 0 means a file and 1 a directory, per the class comment; the setter accepts any int.
	 */
	private int fileType;

	private String fileName;

	private String filePath;

	private long fileLength;

	private long lastModified;

	private boolean isClose;

	/**
	 * Parent name and path are kept apart from filePath and are never derived from it, so they
	 * change only through their own setters.
	 */
	private String parentFileName;

	private String parentFilePath;

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean getIsClose() {
		return isClose;
	}

	public void setIsClose(boolean isClose) {
		this.isClose = isClose;
	}

	public String getParentFileName() {
		return parentFileName;
	}

	public void setParentFileName(String parentFileName) {
		this.parentFileName = parentFileName;
	}

	public String getParentFilePath() {
		return parentFilePath;
	}

	public void setParentFilePath(String parentFilePath) {
		this.parentFilePath = parentFilePath;
	}
}
