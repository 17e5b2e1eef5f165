/*
 * Callbacks for a download task queue. Each call passes the task with the queue's total and
 * progress task counts, and a failure reaches endConnecting as a DownloadException.
 */
package com.nornevik.lib.downloadtask;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent.Task;

/**
 * 下载任务队列的事件监听者
 */
public interface DownloadTasklistener {
	void startConnecting(Task task, int totalTask, int progressTask);

	void downloadStarted(Task task, int totalTask, int progressTask, long totalSize);

	void downloadProgress(Task task, int totalTask, int progressTask, long size);

	void downloadEnded(Task task, int totalTask, int progressTask);

	void endConnecting(Task task, int totalTask, int progressTask, DownloadException result);

	void downloadTaskDone(int totalTask, int progressTask, boolean success);

	void refreshUI();
}
