package com.nornevik.lib.upload;

/**
 * Byte-level events of one HttpUpload request. Offsets are positions in the whole file.
 */
public interface UploadListener {
	void uploadStarted(int totalSize);

	void uploadProgress(int offset);

	void uploadEnded();
}
