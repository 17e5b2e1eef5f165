/*
 * Upgrade details filled in by UpgradeInfoParser: package file name, package length and version
 * number, plus the errno that NornevikType requires. The parser sets no errno, so it stays 0
 * unless a caller sets it.
 */
package com.nornevik.lib.entity;

/**
 * 升级信息 (update.jso)
 */
public class UpgradeInfo implements NornevikType {
	private int errno;

	private String packageName;

	private long packageLen;

	private int version;

	@Override
	public int getErrno() {
		return errno;
	}

	@Override
	public void setErrno(int errno) {
		this.errno = errno;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getPackageLen() {
		return packageLen;
	}

	public void setPackageLen(long packageLen) {
		this.packageLen = packageLen;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
