package com.nornevik.lib.download;

/**
 * Byte-level events of one HttpDownloader transfer. Sizes count from the start of the file.
 */
public interface DownloadListener {
	void downloadStarted(long totalSize);

	void downloadProgress(long transportedBytes);

	void downloadEnded();
}
