/*
 * Turns upload-task callbacks into updates of a shared upload notification, plus a few toasts. A
 * lazily created singleton holds the application context, the user preference store and the
 * notification manager. Progress updates are throttled to one per second through lastTime. When a
 * task or batch ends, the notification is marked done with a flag telling whether other upload
 * tasks are still running. After the first finished task, a one-time invite notification is
 * raised.
 */
package com.nornevik.wp;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.Common;

public class UploadListener implements UploadTasklistener {
    /**
     * Single instance, created on first getInstance. onDestroy clears it, so the next call builds
     * a new one.
     */
    private static UploadListener mInstance = null;
    private Context mContext;
    private UserInfoPreference mUserPre;
    private NornevikNotificationManager mNornevikNotificationManager;
    /**
     * Bound to the Looper of the thread that first calls getInstance; showToast posts through it,
     * so callbacks from worker threads can still show toasts.
     */
    private Handler mHandler = new Handler();
    private long currentSize;
    /**
     * Time of the last progress notification. It is reset in startConnecting, so the first
     * progress update of a task waits a full second.
     */
    private long lastTime;

    private UploadListener(Context context) {
        mContext = context;
        mUserPre = AppInitializer.getInstance().getUserInfoPreference();
        mNornevikNotificationManager = NornevikNotificationManager.gerInstance();
        mNornevikNotificationManager.init(mContext);
        lastTime = System.currentTimeMillis();
    }

    public static UploadListener getInstance() {
        if (mInstance == null) {
            mInstance = new UploadListener(Nornevik.getInstance().getApplicationContext());
        }
        return mInstance;
    }

    private void showToast(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void startConnecting(Task task, int totalTask, int progressTask) {
        lastTime = System.currentTimeMillis();
        String msg = mContext.getString(R.string.progress_upload_prepare);
        long progress = 0;
        mNornevikNotificationManager.updateUploadNotification(totalTask, progressTask, progress, msg);
    }

    @Override
    public void uploadStarted(Task task, int totalTask, int progressTask, long totalBytes) {
    }

    @Override
    public void uploadProgress(Task task, int totalTask, int progressTask,
                               long transportedBytes) {
        if (task == null) {
            return;
        }
        currentSize = transportedBytes;
        // Throttle to at most one notification update per second. Example: 300000 of 1200000 bytes
        // gives 25; a file length of 0 reports 0 instead of dividing.
        if (System.currentTimeMillis() - lastTime > 1000) {
            lastTime = System.currentTimeMillis();
            long progress = task.fileLength == 0 ? 0 : transportedBytes * 100L / task.fileLength;

            String msg = new StringBuilder().append(progress)
                    .append("%").append("  ").append(Common.parseFileSizeWithDecimal(transportedBytes)).append("/")
                    .append(Common.parseFileSizeWithDecimal(task.fileLength)).toString();
            mNornevikNotificationManager.updateUploadNotification( totalTask, progressTask, progress,
                    msg);
        }
    }

    @Override
    public void uploadEnded(Task task, int totalTask, int progressTask) {
        String msg = mContext.getString(R.string.progress_upload_end);
        long progress = 100;
        mNornevikNotificationManager.updateUploadNotification(totalTask, progressTask, progress, msg);
    }

    @Override
    public void uploadCommit(Task task, int totalTask, int progressTask) {
        String msg = mContext.getString(R.string.progress_commit);
        long progress = 100;
        mNornevikNotificationManager.updateUploadNotification( totalTask, progressTask, progress, msg);
    }

    @Override
    public void endConnecting(Task task, int totalTask, int progressTask, UploadException ex) {
        // The third argument tells the notification manager whether upload tasks are still
        // running; success means ex is null.
        if (NornevikContent.Task.existRunningTask(mContext, Task.TYPE_UPLOAD)) {
            mNornevikNotificationManager.uploadDone(totalTask, ex == null, true);
        } else {
            mNornevikNotificationManager.uploadDone(totalTask, ex == null, false);
        }

        // The invite notification shows only once per user setting, because the flag is set and
        // saved right after.
        if (!mUserPre.getUserSettingInfo().isInvited()) {
            mNornevikNotificationManager.notifyInvite();
            mUserPre.getUserSettingInfo().setInvited(true);
            mUserPre.save();
        }
    }

    @Override
    public void uploadTaskDone(int totalTask, int progressTask, boolean success) {

        // A total of zero and a progress of zero mean there was no batch, so nothing is shown.
        if (totalTask == 0 && progressTask == 0) {
            return;
        }
        if (NornevikContent.Task.existRunningTask(mContext, Task.TYPE_UPLOAD)) {
            mNornevikNotificationManager.uploadDone(totalTask, success, true);
        } else {
            mNornevikNotificationManager.uploadDone(totalTask, success, false);
            // The completion toast appears only when no upload task is still running and the user
            // has not turned prompts off.
            if (!mUserPre.getUserSettingInfo().isClosePrompt()) {
                showToast(String.format(mContext.getString(R.string.notification_upload_done),
                        totalTask));
            }
        }
    }

    @Override
    public void refreshUI() {
    }

    /**
     * Clears the singleton, so a later getInstance builds a fresh listener and looks up the
     * notification manager again.
     */
    public void onDestroy() {
        mInstance = null;
        mNornevikNotificationManager = null;
    }
}
