/*
 * Downloads queued file tasks one at a time on a single background worker thread. addTask queues a
 * runnable that loads one running download task from the content provider and marks it ongoing.
 * DownloadPre checks the user, path, storage and resume state. Downloading then streams the file
 * through HttpDownloader into a temporary file, from a LAN source if SearchFileManager knows the
 * task's gcid and from a server URL otherwise, and renames it when complete. Each finished attempt
 * calls endConnecting, which clears mcurrTask so the runnable's closing addTask can queue the next
 * task. Network and LAN search callbacks only flip flags that iscancel reads between steps, and
 * listeners get lifecycle callbacks throughout.
 */
package com.nornevik.lib.downloadtask;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.download.lansync.SearchFileInfo;
import com.nornevik.lib.download.lansync.SearchFileManager;
import com.nornevik.lib.download.lansync.SearchListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.ResumeException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.lib.util.ConstErrorCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Lazily created singleton that runs its own worker thread, listens for connectivity changes to
 * cancel or resume work, and listens for LAN file-search events.
 */
public class DownloadTask implements Runnable, ConnectionListener, SearchListener {

    private static final String TAG = "DownloadTask";

    /**
     * These stage values are stored in mDownloadStart as the latest lifecycle step reached and
     * read through getDownloadStart.
     */
    public static final int TASK_START_CONNECTION = 1;
    public static final int TASK_START_DOWNLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_DOWNLOAD = 4;
    public static final int TASK_END_CONNECTION = 5;

    /**
     * Sent once when the worker picks the first task of a run, guarded by mStartDownload.
     */
    public static final String ACTION_BROADCAST_DOWNLOADTASK = "com.nornevik.broadcast.downloadtask";

    /**
     * Sent when the worker finds no task left to download, and from onDestroy.
     */
    public static final String ACTION_BROADCAST_UNDOWNLOADTASK = "com.nornevik.broadcast.undownloadtask";

    private static DownloadTask mInstance;

    /**
     * Consumed only by run(), so queued commands execute strictly one after another.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();

    private boolean mdestroy;

    private boolean mBusy;

    /**
     * Starts true, so nothing downloads until startDownloadTask clears it.
     */
    private boolean mstopTask = true;

    private boolean mApplicationExit;

    /**
     * True from startConnecting until downloadEnded or endConnecting; pause, exit and disconnect
     * cancel the HttpDownloader only while it is set.
     */
    private boolean mdownloadGoing = false;

    /**
     * Set by DownloadPre when a partial temp file exists; Downloading then appends from the file's
     * current length.
     */
    private boolean mresume = false;

    private Command mcurrCommand;

    private ConcurrentHashMap<DownloadTasklistener, Object> mListenersMap = new ConcurrentHashMap<DownloadTasklistener, Object>();

    private Set<DownloadTasklistener> mListeners = mListenersMap.keySet();

    private Task mcurrTask;

    private long mPrgoress;

    private String mdownloadUrl;

    /**
     * Task count shown to listeners, computed in startDownloadTask and zeroed by resetTask.
     */
    private int mtotalTask;

    /**
     * Raised when a task becomes ongoing, lowered on wait, retry or pause, and zeroed by
     * resetTask.
     */
    private int mprogressTask;

    private UserInfo mUserInfo;

    private UserInfoPreference mUserInfoPreference;

    private boolean mconnectionState;

    private Context mContext;

    private boolean mStartDownload;

    private int mDownloadStart;

    /**
     * Outcome of the most recent endConnecting, passed to listeners in downloadTaskDone.
     */
    private boolean mSuccess;

    private boolean isLanDownload;

    /**
     * Limits the LAN toast to once per run, is reset in downloadTaskDone, and gates the start
     * notification in startConnecting.
     */
    private boolean mFirstLanDownload = true;

    /**
     * Reset when a LAN download begins; iscancel honours it only while isLanDownload is true.
     */
    private boolean mcancelLanDownload;

    private Thread mThread;

    private HttpDownloader mHttpDownload;

    /**
     * The first call builds the instance, whose constructor starts the worker thread and registers
     * listeners; onDestroy nulls mInstance, so a later call builds a fresh instance and thread.
     */
    public static synchronized DownloadTask getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadTask();
        }
        return mInstance;
    }

    /**
     * The connection state is captured once here; later changes arrive through
     * connectionStateChanged.
     */
    private DownloadTask() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();
        ConnectionMonitor.registerConnectionMonitor(this);
        SearchFileManager.getInstance().registerSearchListener(this);
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * The map works as a concurrent set whose values are unused, and mListeners is its live key
     * view, so listeners can be added or removed while callbacks iterate.
     */
    public void addListener(DownloadTasklistener listener) {
        mListenersMap.put(listener, this);
    }

    public void removeListener(DownloadTasklistener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(DownloadTasklistener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * mdestroy is set before the interrupt, so the worker's interrupted take() loops back, sees
     * the flag and leaves run(); the transfer is cancelled and counters reset before listeners are
     * unregistered.
     */
    public void onDestroy() {
        SearchFileManager.getInstance().notificationStopDowload(mContext);
        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNDOWNLOADTASK));
        applicationExit();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        resetTask();
        mdestroy = true;
        mThread.interrupt();
        mThread = null;
        SearchFileManager.getInstance().unregisterSearchListener(this);
        mInstance = null;
    }

    /**
     * Sets both flags, which silence listener callbacks and make iscancel true, and cancels the
     * transfer only if one is actively ongoing.
     */
    public void applicationExit() {
        stopDownloadTask();
        mApplicationExit = true;
        if (mcurrTask != null && mdownloadGoing && mcurrTask.state == Task.STATE_ONGOING
                && mHttpDownload != null)
            mHttpDownload.cancel();
    }

    public void stopDownloadTask() {
        mstopTask = true;
    }

    /**
     * If the current task is paused, endConnecting first clears mcurrTask, so the decrement below
     * is skipped. Example: 3 matching rows plus mprogressTask 1 with an ongoing current task gives
     * 3 + 1 - 1 = 3.
     */
    public void startDownloadTask() {
        refreshUI();
        if (mcurrTask != null && mcurrTask.state == Task.STATE_PAUSE) {
            endConnecting(new DownloadException(1));
        }
        StringBuffer selection = new StringBuffer();
        selection.append("tstate");
        selection.append(" < ?");
        selection.append(" and ");
        selection.append("ttype");
        selection.append(" = ?");
        String[] selectionArgs = {
                String.valueOf(Task.STATE_PAUSE), String.valueOf(Task.TYPE_DOWNLOAD)
        };
        mtotalTask = NornevikContent.count(mContext, NornevikContent.Task.CONTENT_URI, selection
                .toString(), selectionArgs)
                + mprogressTask;
        if (mcurrTask != null)
            mtotalTask--;
        mstopTask = false;
        mApplicationExit = false;
        selectionArgs = null;
        addTask();
    }

    /**
     * Matches only the running task by mId; a waiting task or an idle worker gives false. The
     * state is set to pause here so the worker's next iscancel check takes the pause path.
     */
    public boolean pauseDownloadTask(Task task) {
        if (mcurrTask != null && mdownloadGoing && mcurrTask.state == Task.STATE_ONGOING) {
            if (task.mId == mcurrTask.mId) {
                if (mHttpDownload != null) {
                    mHttpDownload.cancel();
                }
                // Both counters drop now, so updateTaskDB's pause case skips a second decrement
                // because the state is already pause.
                mprogressTask--;
                mtotalTask--;
                mcurrTask.state = Task.STATE_PAUSE;
                return true;
            }

        }
        return false;
    }

    /**
     * Any of these makes the current attempt stop; a null current task counts as cancelled.
     */
    public boolean iscancel() {
        if (mcurrTask == null)
            return true;
        if (mApplicationExit)
            return true;
        if (!mconnectionState)
            return true;
        if (isLanDownload && mcancelLanDownload)
            return true;
        return mcurrTask.state == Task.STATE_PAUSE;
    }

    public boolean isStop() {
        return mstopTask;
    }

    /**
     * An interrupted take() retries unless mdestroy is set. mBusy is true while a command runs,
     * and connectionStateChanged uses it to decide on toasts.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!mdestroy) {
            try {
                mcurrCommand = mCommands.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (mcurrCommand != null && mcurrCommand.runnable != null) {
                mBusy = true;
                mcurrCommand.runnable.run();
                // Clearing the references lets the finished runnable and its captured state be
                // collected while the worker waits.
                mcurrCommand.runnable = null;
                mcurrCommand = null;
                mBusy = false;
            }
        }

    }

    /**
     * Queues work only when no task is current. The runnable checks the stop and connection flags
     * again when it runs, since they can change while it waits in the queue.
     */
    private void addTask() {
        if (mcurrTask == null) {
            Runnable sRunnable = new Runnable() {

                public void run() {
                    if (!mstopTask && mconnectionState) {
                        mcurrTask = NornevikContent.Task
                                .loadOneRunningTask(mContext, Task.TYPE_DOWNLOAD);
                        // No task is left: the run is torn down, counters are reset, the end
                        // broadcast is sent and the WiFi lock taken at the start is released.
                        if (mcurrTask == null) {
                            mStartDownload = false;
                            stopDownloadTask();
                            downloadTaskDone();
                            resetTask();
                            mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNDOWNLOADTASK));
                            AppInitializer.getInstance().releaseWiFiLock();
                        } else {
                            // The start broadcast and the WiFi lock acquire happen once per run,
                            // paired with the release above.
                            if (!mStartDownload) {
                                mStartDownload = true;
                                mContext.sendBroadcast(new Intent(ACTION_BROADCAST_DOWNLOADTASK));
                                AppInitializer.getInstance().acquireWiFiLock();
                            }
                            // Ongoing is written to the database before connecting, which also
                            // raises mprogressTask.
                            updateTaskDB(Task.STATE_ONGOING);
                            mUserInfo = mUserInfoPreference.getUserInfo();
                            startConnecting();
                            if (DownloadPre()) {
                                boolean result = Downloading();
                                if (result) {
                                    updateTaskDB(Task.STATE_FINISH);
                                    endConnecting(null);
                                }
                            }
                            // Called from the worker itself, this queues a new command instead of
                            // recursing, so tasks chain one per command; the failure paths have
                            // already cleared mcurrTask through endConnecting.
                            addTask();
                        }
                    }
                }
            };
            Command sCommand;
            try {
                sCommand = new Command();
                sCommand.runnable = sRunnable;
                sCommand.task = mcurrTask;
                mCommands.add(sCommand);
            } catch (IllegalStateException e) {
                return;
            }
        }
    }

    /**
     * Changes the in-memory state and counters, then writes the whole task row through the content
     * resolver. Cancel and finish leave the counters unchanged, and a null current task makes this
     * a no-op.
     */
    private void updateTaskDB(int state) {
        if (mcurrTask != null) {
            switch (state) {
                case Task.STATE_ONGOING:
                    mcurrTask.state = Task.STATE_ONGOING;
                    mprogressTask++;
                    break;
                case Task.STATE_WAIT:
                    mcurrTask.state = Task.STATE_WAIT;
                    mprogressTask--;
                    break;
                case Task.STATE_RETRY:
                    mcurrTask.state = Task.STATE_RETRY;
                    mprogressTask--;
                    break;
                case Task.STATE_PAUSE:
                    // a running task is put back to state 1; its stored state stays otherwise
                    if (mcurrTask.state == Task.STATE_ONGOING)
                        mcurrTask.state = Task.STATE_WAIT;
                    // pauseDownloadTask has already marked the task paused and lowered the
                    // counters, so this check stops a double decrement.
                    if (mcurrTask.state != Task.STATE_PAUSE)
                        mprogressTask--;
                    break;
                case Task.STATE_CANCEL:
                    mcurrTask.state = Task.STATE_CANCEL;
                    break;
                case Task.STATE_FINISH:
                    mcurrTask.state = Task.STATE_FINISH;
                    break;
            }

            mContext.getContentResolver().update(mcurrTask.getUri(), mcurrTask.toContentValues(),
                    null, null);
        }

    }

    /**
     * A missing user or SD card also sets the stop flag, so the next queued command does nothing.
     * An empty path or too little space cancels only this task, and the chain moves on.
     */
    private boolean DownloadPre() {
        if (mUserInfo == null || mUserInfo.getUsername() == null
                || mUserInfo.getUsername().length() == 0) {
            stopDownloadTask();
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(2));
            return false;
        }
        if (mcurrTask == null)
            return false;
        if (mcurrTask.filePath == null || mcurrTask.filePath.length() == 0) {
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(5));
            return false;
        }
        if (!Common.isSDCardAvailable()) {

            stopDownloadTask();
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(3));
            return false;
        }
        if (mcurrTask == null)
            return false;
        // Free space is compared with the full file length, even when part of the file is already
        // on disk.
        if (Common.getSDCardAvailableSpace() < mcurrTask.fileLength) {
            NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(
                    R.downloadfile_sdcard_no_more_space);
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(4));
            return false;
        }
        mresume = false;
        if (mcurrTask == null)
            return false;
        File file = new File(
                Common.getFileFullPath(mcurrTask.filePath, mcurrTask.fileName
                        + Const.DOWNLOADING_FILE_EXT));
        // Example: fileLength 1000 with a 400-byte temp file resumes; a 0-byte or 1000-byte file
        // starts over, and Downloading then truncates it.
        if (file.exists()) {
            if (file.length() < mcurrTask.fileLength && file.length() > 0) {
                mresume = true;
            }
        }
        if (iscancel()) {
            updateTaskDB(Task.STATE_PAUSE);
            endConnecting(new DownloadException(1));
            return false;
        }
        return true;
    }

    private boolean Downloading() {
        if (mcurrTask == null)
            return false;
        FileOutputStream fos = null;
        String dirPath = mcurrTask.filePath;
        Log.trace(TAG, dirPath);
        // The target directory is created if absent so that the temp file below can be opened.
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            long offset = 0;
            if (mcurrTask == null)
                return false;
            File tempFile = new File(Common.getFileFullPath(mcurrTask.filePath, mcurrTask.fileName
                    + Const.DOWNLOADING_FILE_EXT));
            // Append mode with the offset at the current length continues a partial file;
            // otherwise the stream truncates it.
            if (tempFile.exists() && mresume) {
                offset = tempFile.length();
                fos = new FileOutputStream(tempFile, true);
            } else {
                fos = new FileOutputStream(tempFile);
            }
            if (mcurrTask == null)
                return false;
            // A LAN match for the gcid switches the source to the peer URL. Otherwise the server
            // URL carries the gcid, user id, session id and the encoded server path.
            SearchFileInfo sFileInfo = SearchFileManager.getInstance().findgcid(mcurrTask.gcid);
            if (sFileInfo == null) {
                mdownloadUrl = mUserInfo.getDownLoadUrl(mcurrTask.hostId) + "gcid="
                        + mcurrTask.gcid + "&userid=" + mUserInfo.getUid() + "&sessionid="
                        + mUserInfo.getSid() + "&path=" + URLEncoder.encode(mcurrTask.serverPath);
                isLanDownload = false;
            } else {
                isLanDownload = true;
                mcancelLanDownload = false;
                if (mFirstLanDownload) {
                    mFirstLanDownload = false;
                    NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(
                            R.message_lan_download);
                }
                mdownloadUrl = sFileInfo.getUrl(mcurrTask);
            }
            Log.debug(TAG, "download url ready, lan=" + isLanDownload);

            // Checked after opening the stream and before any network work, so a pause or
            // disconnect at this point costs no transfer.
            if (iscancel()) {
                updateTaskDB(Task.STATE_PAUSE);
                endConnecting(new DownloadException(1));
                return false;
            }
            mHttpDownload = NornevikClientHttpApi.getInstance().downloadFile(mdownloadUrl,
                    mTaskDownloadListener);
            // Progress arrives through mTaskDownloadListener; the length checks right after treat
            // the return of this call as the end of the transfer.
            if (mresume) {
                mHttpDownload.resume(fos, offset);
            } else {
                mHttpDownload.download(fos, -1);
            }
            if (iscancel()) {
                updateTaskDB(Task.STATE_PAUSE);
                endConnecting(new DownloadException(1));
                return false;
            }
            // Complete means at least fileLength bytes and not empty. lastModifyDate is multiplied
            // by 1000 to turn seconds into the milliseconds setLastModified expects, then the temp
            // file is renamed to the final name.
            if (tempFile.length() >= mcurrTask.fileLength && tempFile.length() != 0) {
                tempFile.setLastModified(mcurrTask.lastModifyDate*1000);
                File dest = new File(mcurrTask.filePath + "/" + mcurrTask.fileName);
                tempFile.renameTo(dest);
                return true;
            } else {
                // A short but non-empty temp file is kept, so a later attempt can resume from it.
                if (tempFile.length() == 0) {
                    tempFile.delete();
                }
                Log.trace(TAG, "downloading: file size is underflow!!!");
                updateTaskDB(Task.STATE_CANCEL);
                endConnecting(new DownloadException(6));
            }
        } catch (FileNotFoundException e) {
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(5));
            Log.error(TAG, "Downloading", e);
        } catch (DownloadException e) {
            Log.debug(TAG, "DownloadException");
            // Code 8 carries a server error in getHttpCode: node-id errors are retried, the
            // session-id range triggers autoLogin and then a retry, and anything else cancels the
            // task.
            if (e.getCode() == 8) {
                int errorCode = e.getHttpCode();
                if (errorCode == ConstErrorCode.ERROR_NODEID_NOT_EXIST
                        || errorCode == ConstErrorCode.ERROR_NODEID_EMPTY) {
                    updateTaskDB(Task.STATE_RETRY);
                    endConnecting(e);
                } else if (errorCode >= ConstErrorCode.ERROR_SESSIONID_TIMEOUT
                        && errorCode <= ConstErrorCode.ERROR_SESSIONID_NOT_EXIST) {
                    Common.autoLogin();
                    updateTaskDB(Task.STATE_RETRY);
                    endConnecting(e);
                } else {
                    updateTaskDB(Task.STATE_CANCEL);
                    endConnecting(e);
                }

            } else if (e.getCode() == 9) {
                if (iscancel()) {
                    updateTaskDB(Task.STATE_PAUSE);
                    endConnecting(new DownloadException(1));
                    return false;
                }
                updateTaskDB(Task.STATE_WAIT);
                endConnecting(e);
                if (mtotalTask == 1) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e1) {

                    }
                }
            } else if (e.getCode() == 1) {
                updateTaskDB(Task.STATE_PAUSE);
                endConnecting(e);
            } else {
                updateTaskDB(Task.STATE_CANCEL);
                endConnecting(e);
            }

            Log.error(TAG, "Downloading", e);
        } catch (IOException e) {
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(7));
            Log.error(TAG, "Downloading", e);
        } catch (ResumeException e) {
            updateTaskDB(Task.STATE_CANCEL);
            endConnecting(new DownloadException(6));
            Log.error(TAG, "Downloading", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    private void resetTask() {
        mtotalTask = 0;
        mprogressTask = 0;
    }

    public Task getCurrentTask() {
        return mcurrTask;
    }

    public int getTotalSize() {
        return mtotalTask;
    }

    public long getProgress() {
        return mPrgoress;
    }

    public int getProgressTask() {
        return mprogressTask;
    }

    /**
     * Returns the last stage reached, one of the TASK_ constants.
     */
    public int getDownloadStart() {
        return mDownloadStart;
    }

    /**
     * mFirstLanDownload is still true only until a LAN download happens in this run, so the search
     * manager is notified only until then.
     */
    private void startConnecting() {
        if (mcurrTask != null && !mApplicationExit) {
            mdownloadGoing = true;
            Log.info(TAG, "startConnecting mprogressTask=" + mprogressTask + " mcurrTask="
                    + mcurrTask.fileName + " mtotalTask=" + mtotalTask);
            for (DownloadTasklistener listener : mListeners) {
                listener.startConnecting(mcurrTask, mtotalTask, mprogressTask);
            }
            if (mFirstLanDownload) {
                SearchFileManager.getInstance().notificationStartDownload(mContext);
            }
            mDownloadStart = TASK_START_CONNECTION;
        }
    }

    private void downloadStarted(long totalSize) {
        if (mcurrTask != null && !mApplicationExit) {
            Log.info(TAG, "downloadStarted totalSize=" + totalSize);
            for (DownloadTasklistener listener : mListeners) {
                listener.downloadStarted(mcurrTask, mtotalTask, mprogressTask, totalSize);
            }
            mDownloadStart = TASK_START_DOWNLOAD;
        }
    }

    private void downloadProgress(long size) {
        if (mcurrTask != null && !mApplicationExit) {
            mPrgoress = size;
            for (DownloadTasklistener listener : mListeners) {
                listener.downloadProgress(mcurrTask, mtotalTask, mprogressTask, mPrgoress);
            }
            mDownloadStart = TASK_PROGRESS;
        }
    }

    private void downloadEnded() {
        if (mcurrTask != null && !mApplicationExit) {
            mdownloadGoing = false;
            Log.info(TAG, "downloadEnded");
            for (DownloadTasklistener listener : mListeners) {
                listener.downloadEnded(mcurrTask, mtotalTask, mprogressTask);
            }
            mDownloadStart = TASK_END_DOWNLOAD;
        }
    }

    /**
     * Listeners are skipped during application exit, but per-task state is always cleared. The
     * null mcurrTask is what lets addTask queue the next task, and the new Exception is logged
     * only for its stack trace.
     */
    private void endConnecting(DownloadException result) {
        if (mcurrTask != null) {
            Log.info(TAG, "endConnecting" + " mApplicationExit=" + mApplicationExit + " result="
                    + (result == null));
            if (!mApplicationExit) {
                mdownloadGoing = false;
                mSuccess = result == null ? true : false;

                for (DownloadTasklistener listener : mListeners) {
                    listener.endConnecting(mcurrTask, mtotalTask, mprogressTask, result);
                }
            }
            // Search results are cleared after a LAN attempt ends, whatever its outcome.
            if (isLanDownload) {
                isLanDownload = false;
                SearchFileManager.getInstance().clearSearchFile();
            }
            isLanDownload = false;
            mHttpDownload = null;
            mcurrTask = null;
            mdownloadUrl = null;
            mDownloadStart = TASK_END_CONNECTION;
            if (result != null) {
                Log.error(TAG, "endConnecting", new Exception());
            }
        }
    }

    private void refreshUI() {
        if (!mApplicationExit) {
            Log.info(TAG, "refreshUI");
            for (DownloadTasklistener listener : mListeners) {
                listener.refreshUI();
            }
        }
    }

    /**
     * Zero counts are reported as 1; for example, mtotalTask 0 with mprogressTask 2 reaches
     * listeners as 1 and 2.
     */
    private void downloadTaskDone() {
        SearchFileManager.getInstance().notificationStopDowload(mContext);
        if (!mApplicationExit) {
            Log.info(TAG, "downloadTaskDone  totalSize=" + mtotalTask + " mprogressTask="
                    + mprogressTask);
            for (DownloadTasklistener listener : mListeners) {

                listener.downloadTaskDone(mtotalTask == 0 ? 1 : mtotalTask, mprogressTask == 0 ? 1
                        : mprogressTask, mSuccess);
            }
            mFirstLanDownload = true;
        }
    }

    /**
     * Passes HttpDownloader callbacks to the private notifier methods, which skip listeners once
     * the application exits.
     */
    private TaskDownloadListener mTaskDownloadListener = new TaskDownloadListener();

    class TaskDownloadListener implements DownloadListener {

        public void downloadStarted(long totalSize) {
            DownloadTask.this.downloadStarted(totalSize);
        }

        public void downloadProgress(long size) {
            DownloadTask.this.downloadProgress(size);
        }

        public void downloadEnded() {
            DownloadTask.this.downloadEnded();
        }

    }

    /**
     * Any state other than -1 counts as connected. Toasts for states 3 and 2 appear only while a
     * command is running. A disconnect cancels the active transfer, and iscancel then sends it
     * down the pause path; a reconnect calls addTask, which does nothing if a task is current.
     */
    @Override
    public void connectionStateChanged(int state) {
        mconnectionState = state != -1;
        if (mBusy) {
            if (state == 3) {
                NorneVikApp.getInstance().getNornevikHandler()
                        .sendToastMsg(R.net_connect_3g);
            } else if (state == 2) {
                NorneVikApp.getInstance().getNornevikHandler()
                        .sendToastMsg(R.net_connect_gprs);
            }
        }
        if (!mconnectionState) {
            if (mcurrTask != null && mcurrTask.state == Task.STATE_ONGOING && mdownloadGoing
                    && mHttpDownload != null) {
                mHttpDownload.cancel();
            }
        } else {
            addTask();
        }
    }

    /**
     * Queue entry holding the runnable that run() executes.
     */
    class Command {
        public Runnable runnable;

        public Task task;
    }

    /**
     * When a LAN transfer is running, this sets the cancel flag that iscancel turns into a pause.
     */
    @Override
    public void stopSearchFile() {
        if (isLanDownload && mcurrTask != null) {
            mcancelLanDownload = true;
        }
    }

    /**
     * Sets the cancel flag when the current task is not downloading over LAN and a LAN source for
     * its gcid is known.
     */
    @Override
    public void startSearchFile() {
        if (!isLanDownload && mcurrTask != null) {
            SearchFileInfo sFileInfo = SearchFileManager.getInstance().findgcid(mcurrTask.gcid);
            if (sFileInfo != null) {
                mcancelLanDownload = true;
            }
        }
    }

    /**
     * Does the same check as startSearchFile when a new search result is added.
     */
    @Override
    public void addSearchFile() {
        if (!isLanDownload && mcurrTask != null) {
            SearchFileInfo sFileInfo = SearchFileManager.getInstance().findgcid(mcurrTask.gcid);
            if (sFileInfo != null) {
                mcancelLanDownload = true;
            }
        }
    }

    /**
     * When a LAN transfer is running and its gcid no longer has a source, this sets the cancel
     * flag, so iscancel pauses the task.
     */
    @Override
    public void removeSearchFile() {
        if (isLanDownload && mcurrTask != null) {
            SearchFileInfo sFileInfo = SearchFileManager.getInstance().findgcid(mcurrTask.gcid);
            if (sFileInfo == null) {
                mcancelLanDownload = true;
            }
        }
    }
}
