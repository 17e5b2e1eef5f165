/*
 * Callbacks for an upload task queue, mirroring the download listener with an extra uploadCommit
 * step. Each call passes the task plus the total and progress task counts, and failures reach
 * endConnecting as an UploadException.
 */
package com.nornevik.lib.uploadtask;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent.Task;

/**
 * 上传任务队列的事件监听者
 */
public interface UploadTasklistener {
	void startConnecting(Task task, int totalTask, int progressTask);

	void uploadStarted(Task task, int totalTask, int progressTask, long totalSize);

	void uploadProgress(Task task, int totalTask, int progressTask, long size);

	void uploadEnded(Task task, int totalTask, int progressTask);

	void uploadCommit(Task task, int totalTask, int progressTask);

	void endConnecting(Task task, int totalTask, int progressTask, UploadException result);

	void uploadTaskDone(int totalTask, int progressTask, boolean success);

	void refreshUI();
}
