/*
 * Turns download-task callbacks into updates of one download notification, plus an optional
 * completion toast. A single shared instance is built from the application context on first
 * request. startConnecting shows a preparing message, and downloadProgress reports a paced
 * percentage. downloadEnded shows 100, and endConnecting and downloadTaskDone report the outcome
 * along with whether other download tasks are still running. startConnecting and downloadProgress
 * share the lastTime stamp to pace refreshes.
 */
package com.nornevik.wp;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.DownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

public class DownloadListener implements DownloadTasklistener {
    private static final String TAG = "DownloadListener";
    private NornevikNotificationManager mNornevikNotificationManager;
    private static DownloadListener mInstance = null;
    private final Context mContext;
    private UserInfoPreference mUserPre;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * created this listener; toasts posted through it run on that thread, not on the thread
     * calling showToast.
     */
    private Handler mHandler = new Handler();
    /**
     * Time of the last notification refresh in milliseconds, reset on construction and on each
     * connect.
     */
    private long lastTime;
    private long currentSize;

    private DownloadListener(Context ctx) {
        mContext = ctx;
        mUserPre = AppInitializer.getInstance().getUserInfoPreference();
        mNornevikNotificationManager = NornevikNotificationManager.gerInstance();
        // The manager is initialized with the context here, so it is ready before any callback
        // arrives.
        mNornevikNotificationManager.init(mContext);
        lastTime = System.currentTimeMillis();
    }

    public static DownloadListener getInstance() {
        // The instance is created lazily on the first call; after onDestroy clears it, the next
        // call builds a new listener and initializes the notification manager again.
        if (mInstance == null) {
            mInstance = new DownloadListener(Nornevik
                    .getInstance().getApplicationContext());
        }
        return mInstance;
    }

    private void showToast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void startConnecting(Task task, int totalTask, int progressTask) {
        // Resetting the clock here means the first progress refresh of a task comes more than a
        // second after connecting.
        lastTime = System.currentTimeMillis();
        long current = 0;
        String textMessage = mContext
                .getString(R.string.progress_download_prepare);
        mNornevikNotificationManager.updateDownloadNotification(totalTask, progressTask, current, textMessage);        
    }

    @Override
    public void downloadStarted(Task task, int totalTask, int progressTask,
            long filelength) {
    }

    @Override
    public void downloadProgress(Task task, int totalTask, int progressTask,
            long totalSize) {
        if (task != null) {
            // Recorded on every call, even when the notification refresh below is skipped.
            currentSize = totalSize;
            // refresh the notification at most once per second
            if ((System.currentTimeMillis() - lastTime) > 1000) {
                lastTime = System.currentTimeMillis();
                long current = 0;
                // A zero length would divide by zero, so the percentage stays 0 until the length
                // is known.
                if (task.fileLength == 0) {
                    current = 0;
                } else {
                    // Integer arithmetic truncates: 512000 of 2048000 bytes gives 51200000 /
                    // 2048000 = 25.
                    current = totalSize * 100 / task.fileLength;
                }
                String textMessage = current + "%";
    
                textMessage = textMessage + "  " + Common.parseFileSizeWithDecimal(totalSize);
                textMessage = textMessage + "/" + Common.parseFileSizeWithDecimal(task.fileLength);
                mNornevikNotificationManager.updateDownloadNotification(totalTask, progressTask, current, textMessage);    
            }
        }
    }

    @Override
    public void downloadEnded(Task task, int totalTask, int progressTask) {
        long current = 100;
        String textMessage = mContext.getString(R.string.progress_download_end);
        mNornevikNotificationManager.updateDownloadNotification(totalTask, progressTask, current, textMessage);
    }

    @Override
    public void endConnecting(Task task, int totalTask, int progressTask,
            DownloadException e) {
        // Success means no exception was passed; the last argument tells the manager whether
        // another download task is still running.
        if (Task.existRunningTask(mContext, Task.TYPE_DOWNLOAD))
            mNornevikNotificationManager.downloadDown(totalTask, (null == e), true);
        else
            mNornevikNotificationManager.downloadDown(totalTask, (null == e), false);
    }

    @Override
    public void downloadTaskDone(int totalTask, int progressTask, boolean isSuccess) {
        // Both counts zero means there is nothing to report, so no notification or toast is shown.
        if (totalTask == 0 && progressTask == 0)
            return;
        if (Task.existRunningTask(mContext, Task.TYPE_DOWNLOAD))
            mNornevikNotificationManager.downloadDown(totalTask, isSuccess, true);
        else {
            mNornevikNotificationManager.downloadDown(totalTask, isSuccess, false);
            // The toast appears only when no download task is still running and the user has not
            // turned prompts off; the string is formatted with the task count.
            if (!mUserPre.getUserSettingInfo().isClosePrompt()) 
                showToast(String.format(mContext.getString(R.string.notification_download_done), totalTask));
        }
    }

    @Override
    public void refreshUI() {
    }

    public void onDestroy() {
        // Dropping the shared instance makes getInstance build a fresh one next time.
        mInstance = null;
        mNornevikNotificationManager = null;
    }
}
