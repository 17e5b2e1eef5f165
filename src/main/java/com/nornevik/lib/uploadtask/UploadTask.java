/*
 * Uploads queued upload tasks from the content provider one at a time on one background worker
 * thread, sending each file to the server in 4 MB chunks. startUploadTask counts the pending tasks
 * and calls addTask, which puts a command on a blocking queue. run takes each command, and the
 * command loads one running task, marks it ongoing, checks it in uploadPre, queries and sends each
 * chunk in uploading, commits, records the result and queues the next command. Pausing, app exit
 * and loss of network set flags that iscancel checks between steps, and they can also cancel the
 * active HttpUpload. endConnecting clears all per-task state, including mcurrTask, so updateTaskDB
 * has to run before it.
 */
package com.nornevik.lib.uploadtask;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.upload.HttpUpload;
import com.nornevik.lib.upload.UploadListener;
import android.util.Base64;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ConstErrorCode;
import com.nornevik.lib.util.FileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Implements Runnable so it can serve as the body of its own worker thread, and ConnectionListener
 * so ConnectionMonitor can push network changes into connectionStateChanged.
 */
public class UploadTask implements Runnable, ConnectionListener {

    private static final String TAG = "UploadTask";

    /**
     * The TASK_* values are written to mUploadStart to record the last lifecycle callback that was
     * reached, which getUploadStart exposes to callers.
     */
    public static final int TASK_START_CONNECTION = 1;
    public static final int TASK_START_UPLOAD = 2;
    public static final int TASK_PROGRESS = 3;
    public static final int TASK_END_UPLOAD = 4;
    public static final int TASK_COMMIT = 5;
    public static final int TASK_END_CONNECTION = 6;

    private static final int KB = 1024;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. For example, a 10,485,760-byte file splits into two full
     * chunks plus a 2,097,152-byte remainder, which makes three chunks.
     */
    private static final int CHUNK_SIZE = 4 * KB * KB;

    private static final String URL_PARAMS_TYPE = "type=2";
    private static final String URL_PARAMS_PROTOCOL = "protocoltype=0";
    private static final String URL_PARAMS_PHONE_TYPE = "phonetype=0";

    /**
     * Created lazily by getInstance and set back to null in onDestroy, so a later getInstance call
     * builds a fresh instance with a new worker thread.
     */
    private static UploadTask mInstance;

    /**
     * A unit of work for the worker queue. run reads only runnable; addTask fills task from
     * mcurrTask, which it has just found to be null.
     */
    class Command {
        public NornevikContent.Task task;
        public Runnable runnable;
    }

    public static final String ACTION_BROADCAST_UPLOADTASK = "com.nornevik.broadcast.uploadtask";
    public static final String ACTION_BROADCAST_UNUPLOADTASK = "com.nornevik.broadcast.unuploadtask";

    /**
     * Created without a capacity bound, so add throws IllegalStateException only if
     * Integer.MAX_VALUE commands are already waiting.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();

    private Thread mThread;

    /**
     * Counters passed to every listener callback. updateTaskDB raises mprogressTask on
     * STATE_ONGOING and lowers it on wait, retry and pause; resetTask zeroes both counters.
     */
    private int mtotalTask;
    private int mprogressTask;
    private HttpPost mHttpRequest;
    private boolean mStartUpload;
    private boolean mSuccess;
    private boolean mApplicationExit;

    private boolean mdestroy;
    private boolean mBusy;
    /**
     * Starts as true, so no command uploads anything until startUploadTask clears the flag.
     */
    private boolean mstopTask = true;
    /**
     * True from startConnecting until endConnecting. The cancel paths call HttpUpload.cancel only
     * while this flag is set.
     */
    private boolean muploadGoing = false;
    private NornevikContent.Task mcurrTask;
    private Command mcurrCommand;
    /**
     * Largest progress value reported for the current task; endConnecting sets it back to 0.
     */
    private long mPrgoress;
    private int mUploadStart;

    private UserInfoPreference mUserInfoPreference;
    private UserInfo mUserInfo;
    private String muploadUrl;
    private File muploadFile;
    private String maid;
    private String mgcid;
    /**
     * mchunkOffset is the offset the server returns for a partly stored chunk. mchunkcode is -1
     * when queryChunk says the chunk needs no upload and -2 when the query must be repeated.
     * muploadChunkCode holds the last result of HttpUpload.upload, or code 4 from an
     * UploadException.
     */
    private int mchunkOffset;
    private int mchunkCount;
    private int mcurrChunkCount;
    private int mchunkcode;
    private int muploadChunkCode;
    /**
     * Set from the network status at construction and then by connectionStateChanged. It is false
     * only when the reported state is -1.
     */
    private boolean mconnectionState;

    /**
     * The map serves as a concurrent set: every value is this, and mListeners is the live key-set
     * view. Callbacks can therefore iterate it while listeners are added or removed on other
     * threads.
     */
    private ConcurrentHashMap<UploadTasklistener, Object> mListenersMap = new ConcurrentHashMap<UploadTasklistener, Object>();
    private Set<UploadTasklistener> mListeners = mListenersMap.keySet();

    private HttpUpload mHttpUpload;
    private TaskUploadListener mTaskUploadListener;

    private Context mContext;

    /**
     * Starts the worker thread at once. The thread blocks on the empty queue until addTask puts a
     * command on it.
     */
    private UploadTask() {
        mHttpRequest = null;
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mTaskUploadListener = new TaskUploadListener();

        mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        mconnectionState = AppInitializer.getInstance().getNetworkStatus().isConnected();

        ConnectionMonitor.registerConnectionMonitor(this);

        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Synchronized so that two first calls at the same time cannot create two instances, each with
     * its own worker thread and connection registration.
     */
    public static synchronized UploadTask getInstance() {

        if (mInstance == null) {
            mInstance = new UploadTask();
        }

        return mInstance;
    }

    public void addListener(UploadTasklistener listener) {
        mListenersMap.put(listener, this);
    }

    public void removeListener(UploadTasklistener listener) {
        mListenersMap.remove(listener);
    }

    public boolean isActiveListener(UploadTasklistener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * mdestroy is set first so the worker loop exits once the interrupt breaks its blocking take.
     * applicationExit cancels any upload in flight before the thread is interrupted. Clearing
     * mInstance makes the next getInstance create a new instance.
     */
    public void onDestroy() {
        mdestroy = true;
        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNUPLOADTASK));
        applicationExit();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        resetTask();
        mThread.interrupt();
        mThread = null;
        mInstance = null;
    }

    /**
     * Setting mApplicationExit makes iscancel return true and mutes all listener callbacks, so the
     * running command unwinds at its next check without notifying the UI.
     */
    public void applicationExit() {
        stopUploadTask();
        mApplicationExit = true;
        if (mcurrTask != null && mcurrTask.state == NornevikContent.Task.STATE_ONGOING
                && muploadGoing) {
            if (mHttpUpload != null) {
                mHttpUpload.cancel();
            }
        }
    }

    public void stopUploadTask() {
        mstopTask = true;
    }

    /**
     * A paused current task is ended here with code 1, which clears mcurrTask. Without that,
     * addTask would queue nothing, because it only enqueues when no task is current.
     */
    public void startUploadTask() {

        refreshUI();

        if (mcurrTask != null && mcurrTask.state == NornevikContent.Task.STATE_PAUSE) {
            endConnecting(new UploadException(1));
        }

        // Builds "tstate < ? and ttype = ?", which counts upload tasks whose state is numerically
        // below STATE_PAUSE.
        StringBuffer selection = new StringBuffer();
        selection.append("tstate");
        selection.append(" < ?");
        selection.append(" and ");
        selection.append("ttype");
        selection.append(" = ?");

        String[] selectionArgs = new String[] {
                String.valueOf(NornevikContent.Task.STATE_PAUSE),
                String.valueOf(NornevikContent.Task.TYPE_UPLOAD)
        };

        mtotalTask = NornevikContent.count(mContext, NornevikContent.Task.CONTENT_URI,
                selection.toString(), selectionArgs);

        // Example: with 5 matching rows, mprogressTask at 2 and a current task present, the total
        // is 5 + 2 - 1 = 6.
        mtotalTask += mprogressTask;

        if (mcurrTask != null) {
            mtotalTask--;
        }

        mstopTask = false;
        mApplicationExit = false;

        addTask();
    }

    /**
     * Returns true only when the given task has the same mId as the current task and that task is
     * ongoing. Setting STATE_PAUSE makes iscancel true, so the worker records the pause at its
     * next check. Because the state is already PAUSE by then, updateTaskDB skips its own
     * decrement, and mprogressTask drops only once, here.
     */
    public boolean pauseUploadTask(NornevikContent.Task task) {
        if (mcurrTask != null && mcurrTask.state == NornevikContent.Task.STATE_ONGOING) {
            if (task.mId == mcurrTask.mId) {
                mcurrTask.state = NornevikContent.Task.STATE_PAUSE;
                mprogressTask--;
                mtotalTask--;
                if (muploadGoing) {
                    if (mHttpUpload != null) {
                        mHttpUpload.cancel();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checked before nearly every network step. It is true when there is no current task, the app
     * is exiting, the network is down, or the task has been paused.
     */
    public boolean iscancel() {

        if (mcurrTask == null) {
            return true;
        }

        if (mApplicationExit) {
            return true;
        }

        if (!mconnectionState) {
            return true;
        }

        if (mcurrTask.state == NornevikContent.Task.STATE_PAUSE) {
            return true;
        }

        return false;
    }

    public boolean isStop() {
        return mstopTask;
    }

    private void resetTask() {
        mtotalTask = 0;
        mprogressTask = 0;
    }

    @Override
    public void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // take blocks until a command arrives. The interrupt sent by onDestroy lands in the catch,
        // and continue returns to the mdestroy check, which ends the loop.
        while (!mdestroy) {

            try {
                mcurrCommand = mCommands.take();

            } catch (InterruptedException e) {
                continue;
            }

            if (mcurrCommand == null) {
                continue;
            }

            if (mcurrCommand.runnable == null) {
                continue;
            }

            // mBusy is true only while a command runs; connectionStateChanged shows its
            // network-type toasts only in that window.
            mBusy = true;

            mcurrCommand.runnable.run();
            mcurrCommand.runnable = null;
            mcurrCommand = null;

            mBusy = false;
        }
    }

    /**
     * Queues nothing while a task is current. The queued runnable reads mcurrTask itself when the
     * worker runs it, not when it is queued.
     */
    private void addTask() {
        if (mcurrTask == null) {

            Runnable sRunnable = new Runnable() {

                @Override
                public void run() {

                    // Returns silently when stopped or offline. connectionStateChanged calls
                    // addTask again when a connected state is reported.
                    if (mstopTask || !mconnectionState) {
                        return;
                    }

                    // A null result means no upload task is runnable. The queue run then ends: the
                    // start flag and the counters are reset, listeners get uploadTaskDone,
                    // UNUPLOADTASK is broadcast and the WiFi lock is released.
                    mcurrTask = NornevikContent.Task.loadOneRunningTask(mContext, NornevikContent.Task.TYPE_UPLOAD);
                    if (mcurrTask == null) {
                        mStartUpload = false;
                        stopUploadTask();
                        uploadTaskDone();
                        resetTask();
                        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UNUPLOADTASK));
                        AppInitializer.getInstance().releaseWiFiLock();
                    } else {
                        // The WiFi lock and the UPLOADTASK broadcast happen once per run of
                        // consecutive tasks; the release happens in the null branch above, when no
                        // task is left.
                        if (!mStartUpload) {
                            mStartUpload = true;
                            AppInitializer.getInstance().acquireWiFiLock();
                            mContext.sendBroadcast(new Intent(ACTION_BROADCAST_UPLOADTASK));
                        }

                        mUserInfo = mUserInfoPreference.getUserInfo();

                        // Writes the ongoing state to the task row and raises mprogressTask before
                        // listeners get startConnecting.
                        updateTaskDB(NornevikContent.Task.STATE_ONGOING);

                        startConnecting();

                        // Each stage that returns false has already recorded the task state and
                        // called endConnecting itself. On success the order matters: commit is
                        // announced, the task is marked finished, and the file row gets mgcid
                        // before endConnecting(null) clears mgcid and reports success.
                        if (uploadPre()) {
                            if (uploading()) {
                                uploadCommit();
                                updateTaskDB(NornevikContent.Task.STATE_FINISH);
                                updateFileDB();
                                endConnecting(null);
                            }
                        }

                        // On the normal paths endConnecting has already cleared mcurrTask, so this
                        // queues a new command. That command runs after the current one returns,
                        // so tasks run one after another rather than through nested calls.
                        addTask();
                    }
                }
            };

            // add fails only on a full queue, and such a failure is ignored.
            try {
                Command sCommand = new Command();
                sCommand.runnable = sRunnable;
                sCommand.task = mcurrTask;
                mCommands.add(sCommand);
            } catch (IllegalStateException e) {
                // Do nothing
            }
        }
    }

    private boolean uploadPre() {
        if (mUserInfo == null || mUserInfo.getUsername() == null
                || mUserInfo.getUsername().length() == 0 || mUserInfo.getUpUrl() == null
                || mUserInfo.getUpUrl().length() == 0) {
            stopUploadTask();
            updateTaskDB(NornevikContent.Task.STATE_CANCEL);
            endConnecting(new UploadException(2));
            return false;
        } else {
            if (mUserInfo.getUpUrlIp() != null && mUserInfo.getUpUrlIp().length() != 0) {
                muploadUrl = MessageFormat.format("http://{0}/", mUserInfo.getUpUrlIp());
            } else {
                muploadUrl = mUserInfo.getUpUrl();
            }
        }

        // A missing path or file name cancels only this task with code 6. The queue is not
        // stopped, so the next task still runs.
        if (mcurrTask == null || mcurrTask.filePath == null
                || mcurrTask.filePath.length() == 0 || mcurrTask.fileName == null
                || mcurrTask.fileName.length() == 0) {
            updateTaskDB(NornevikContent.Task.STATE_CANCEL);
            endConnecting(new UploadException(6));
            return false;
        }

        // An unavailable SD card stops the whole queue, unlike a single missing file, which
        // cancels just that task.
        if (!Common.isSDCardAvailable()) {
            stopUploadTask();
            updateTaskDB(NornevikContent.Task.STATE_CANCEL);
            endConnecting(new UploadException(7));
            return false;
        } else {
            if (mcurrTask == null) {
                return false;
            }
            muploadFile = new File(Common.getFileFullPath(mcurrTask.filePath, mcurrTask.fileName));
            if (!muploadFile.exists()) {
                updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                endConnecting(new UploadException(6));
                return false;
            }
        }

        // A pause, exit or network loss detected here records the task as paused and ends it with
        // code 1.
        if (iscancel()) {
            updateTaskDB(NornevikContent.Task.STATE_PAUSE);
            endConnecting(new UploadException(1));
            return false;
        }

        if (mcurrTask == null) {
            return false;
        }

        // The recorded length is later handed to HttpUpload as the total size and written to the
        // file row by updateFileDB.
        mcurrTask.fileLength = muploadFile.length();
        // The same action id is sent with every chunk query and chunk upload of this file.
        maid = Common.getAid();

        if (iscancel()) {
            updateTaskDB(NornevikContent.Task.STATE_PAUSE);
            endConnecting(new UploadException(1));
            return false;
        }

        return true;
    }

    private boolean uploading() {

        if (iscancel()) {
            updateTaskDB(NornevikContent.Task.STATE_PAUSE);
            endConnecting(new UploadException(1));
            return false;
        }

        long fileSize = muploadFile.length();
        // Rounds up: fileSize / CHUNK_SIZE plus one for any remainder. A zero-byte file gives 0
        // chunks, so the loop is skipped and mgcid comes from Common.encryption over an empty
        // array.
        int chunkCount = (int) ((fileSize / CHUNK_SIZE) + ((fileSize % CHUNK_SIZE) > 0 ? 1 : 0));
        mchunkCount = chunkCount;

        // These file-level parameters are shared by every chunk URL. The one-argument
        // URLEncoder.encode uses the platform default charset.
        StringBuilder fileParams = new StringBuilder();

        fileParams.append("userid=").append(mUserInfo.getUid()).append("&");
        fileParams.append("sessionid=").append(mUserInfo.getSid()).append("&");
        fileParams.append("actionid=").append(maid).append("&");
        fileParams.append("filesize=").append(fileSize).append("&");
        fileParams.append(URL_PARAMS_TYPE).append("&");
        fileParams.append(URL_PARAMS_PHONE_TYPE).append("&");
        fileParams.append("chunkCount=").append(chunkCount).append("&");

        // 文件名进行URL编码
        fileParams.append("fileName=").append(
                URLEncoder.encode(mcurrTask.serverPath));

        // retry counts consecutive failures of the same chunk and resets to 0 after a successful
        // send.
        int retry = 0;
        long startPos = 0;
        int chunkLength;

        String chunkCid = "";

        // Holds 20 bytes per chunk, taken from each chunk CID decoded from hex. For example, 3
        // chunks need 60 bytes.
        byte[] gcidByteArray = new byte[chunkCount * 20];
        for (int i = 0; i < chunkCount; i++) {
            // Records the chunk index so that uploadEnded notifies listeners only after the last
            // chunk.
            mcurrChunkCount = i;
            if (iscancel()) {
                updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                endConnecting(new UploadException(1));
                return false;
            }

            // Example with a 10,485,760-byte file: at index 2, startPos is 8,388,608 and remain is
            // 2,097,152, so chunkLength is 2,097,152 and endPos is 10,485,760.
            long remain = fileSize - startPos;
            chunkLength = (int) (remain > CHUNK_SIZE ? CHUNK_SIZE : remain);
            long endPos = startPos + chunkLength;
            Log.info(TAG, "startPos:" + startPos + "  endPos:" + endPos);

            if (!muploadFile.exists()) {
                updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                endConnecting(new UploadException(6));
                return false;
            }

            // The CID covers bytes from startPos up to endPos. A null or empty result cancels the
            // task with code 6.
            chunkCid = Common.getFile4MCID(muploadFile, startPos, endPos);
            if (chunkCid == null || chunkCid.length() == 0) {
                updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                endConnecting(new UploadException(6));
                return false;
            }

            // With a single chunk the array stays unused, because that chunk's CID becomes mgcid
            // directly.
            if (chunkCount > 1) {
                System.arraycopy(Common.hexStringToByteArray(chunkCid), 0, gcidByteArray, i * 20,
                        20);
            }

            // queryChunk records the task state and ends the task itself before returning false.
            // On true it has set mchunkcode and mchunkOffset for this chunk.
            if (!queryChunk(mUserInfo.getSid(), mUserInfo.getUid(), maid, chunkCid, i, chunkCount,
                    fileSize)) {
                return false;
            }

            if (iscancel()) {
                updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                endConnecting(new UploadException(1));
                return false;
            }

            // -1 means nothing needs sending for this chunk: the position advances and progress is
            // reported as if the chunk had been uploaded.
            if (mchunkcode == -1) {
                startPos += chunkLength;
                uploadProgress(startPos);
                continue;
            }

            // Begins with & because it is appended directly after the fileName value at the end of
            // fileParams.
            StringBuilder chunkParams = new StringBuilder();
            chunkParams.append("&pos=").append(startPos).append("&");
            chunkParams.append("chunkIndex=").append(i).append("&");
            chunkParams.append("chunkCid=").append(chunkCid).append("&");
            chunkParams.append("chunkLength=").append(chunkLength).append("&");
            chunkParams.append("dataoffset=").append(mchunkOffset);

            // 拼合URL
            StringBuilder uurl = new StringBuilder();
            uurl.append(muploadUrl).append("?");
            uurl.append(fileParams.toString());
            uurl.append(chunkParams.toString());

            // Resumes at the server offset. For example, with chunkLength 4,194,304 and
            // mchunkOffset 1,048,576, it sends 3,145,728 bytes starting at startPos + 1,048,576.
            if (uploadOneChunk(uurl.toString(), startPos + mchunkOffset, endPos, chunkLength
                    - mchunkOffset)) {
                retry = 0;
                startPos = endPos;
            } else {
                // 可重传的错误，同一分块最多重传两次
                if (muploadChunkCode == ConstErrorCode.ERROR_NEED_REUPLOAD_BLOCK
                        || muploadChunkCode == ConstErrorCode.ERROR_NEED_REUPLOAD_FILE
                        || muploadChunkCode == 4) {
                    // i-- repeats the same index, so the chunk is hashed and queried again. The
                    // first failure sets retry to 1 and the second to 2, with a 30 s wait after
                    // each. The third sets it to 3 and cancels the task with code 8.
                    i--;
                    retry++;
                    if (retry > 2) {
                        updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                        endConnecting(new UploadException(8));
                        return false;
                    }

                    try {
                        // Waits 30 seconds before the retry; an interrupt only cuts the wait
                        // short.
                        Thread.sleep(1000 * 30);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Any other failure has already been recorded and ended by uploadOneChunk.
                    return false;
                }
            }
        }

        // mgcid is either the only chunk's CID or a SHA-1 over the concatenated 20-byte chunk ids.
        // updateTaskDB and updateFileDB store it.
        if (chunkCount == 1) {
            mgcid = chunkCid;
        } else {
            mgcid = Common.encryption("SHA-1", gcidByteArray);
        }
        return true;
    }

    /**
     * Asks the server about one chunk before sending it. The loop repeats only while the answer is
     * -2 and fewer than 2 requests have been made. An exception leaves mchunkcode at 0: after the
     * 30 s sleep the loop ends and true is returned, so the chunk is then sent from offset 0.
     */
    public boolean queryChunk(String sid, String uid, String aid, String chunkCid, int chunkIndex,
            int chunkCount, long fileSize) {
        String sUrl = muploadUrl + "?" + URL_PARAMS_PROTOCOL + "&" + URL_PARAMS_TYPE;
        // Reset on every call so that the offset or code from the previous chunk cannot carry
        // over.
        mchunkOffset = 0;
        mchunkcode = 0;

        int retry = 0;

        do {
            retry++;
            try {
                if (iscancel()) {
                    updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                    endConnecting(new UploadException(1));
                    return false;
                }

                JSONObject param = new JSONObject();

                param.put("sid", sid);
                param.put("uid", uid);
                param.put("aid", aid);

                param.put("chunkCid", chunkCid);
                param.put("chunkIndex", String.valueOf(chunkIndex));
                param.put("chunkCount", String.valueOf(chunkCount));
                param.put("fileSize", String.valueOf(fileSize));

                param.put("phoneType", "0");
                // The server path is Base64-encoded from its bytes in the default charset. trim
                // strips the trailing line break that Base64.DEFAULT appends.
                param.put("fileName", new String(Base64.encode(mcurrTask.serverPath.getBytes(), Base64.DEFAULT)).trim());

                mHttpRequest = new HttpPost(sUrl);
                if (iscancel()) {
                    updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                    endConnecting(new UploadException(1));
                    return false;
                }

                String responseData = NornevikClientHttpApi.getInstance().queryChunk(mHttpRequest, param);
                mHttpRequest = null;

                int errorNo = NornevikClientHttpApi.getJsonError(responseData);
                // A response without a DATA object or a secondKill field throws JSONException,
                // which takes the catch path.
                JSONObject sdata = new JSONObject(responseData).getJSONObject("DATA");
                int secondKill = sdata.getInt("secondKill");

                // Only errorNo 0 together with secondKill 0 gives -1, which tells uploading to
                // skip sending this chunk.
                if (errorNo == 0 && secondKill == 0) {
                    mchunkcode = -1;

                } else {
                    if (secondKill == ConstErrorCode.ERROR_GCID_SEC_KILL_AGAIN
                            || secondKill == ConstErrorCode.ERROR_CID_SEC_KILL_AGAIN) {
                        mchunkcode = -2;

                    } else if (secondKill >= ConstErrorCode.ERROR_SESSIONID_TIMEOUT
                            && secondKill <= ConstErrorCode.ERROR_SESSIONID_NOT_EXIST) {
                        Common.autoLogin();

                    } else if (secondKill == ConstErrorCode.ERROR_PATH_NOT_EXIST) {
                        updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                        endConnecting(new UploadException(8));
                        return false;

                    } else if (secondKill == ConstErrorCode.ERROR_CID_NOT_SEC_KILLED) {
                        // uploading starts the chunk send this many bytes into the chunk.
                        mchunkOffset = sdata.getInt("offset");

                    } else if (secondKill == ConstErrorCode.ERROR_CAPABITY_NOT_ENOUGH
                            || secondKill == ConstErrorCode.ERROR_UPLOAD_CAPA_NOT_ENOUGH
                            || secondKill == ConstErrorCode.ERROR_OVER_MAX_EXTRA_SIZE) {
                        // The three space-related codes show a toast and cancel the task with code
                        // 8.
                        NorneVikApp.getInstance().getNornevikHandler()
                                .sendToastMsg(R.message_server_no_more_space);
                        updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                        endConnecting(new UploadException(8));
                        return false;
                    }
                }

            } catch (Exception e) {
                Log.error(TAG, "queryChunk", e);

                if (iscancel()) {
                    updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                    endConnecting(new UploadException(1));
                    return false;
                }

                try {
                    Thread.sleep(1000 * 30);

                } catch (Exception ex) {

                }

            }
        } while (mchunkcode == -2 && retry < 2);

        // Two -2 answers in a row cancel the task with code 8.
        if (mchunkcode == -2) {
            updateTaskDB(NornevikContent.Task.STATE_CANCEL);
            endConnecting(new UploadException(8));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens a new stream for each chunk and lets HttpUpload send chunkLength bytes from pos, with
     * the file length as the total size. It returns true only when upload returns 0. For the two
     * reupload codes it returns false without changing the task state, so uploading can retry.
     */
    public boolean uploadOneChunk(String urlStr, long startPos, long endPos, int chunkLength) {

        FileInputStream fis = null;
        long pos = startPos;
        try {
            fis = new FileInputStream(muploadFile);

            // 不记录查询参数（含会话ID）
            int queryIndex = urlStr.indexOf('?');
            Log.debug(TAG, queryIndex >= 0 ? urlStr.substring(0, queryIndex) : urlStr);

            if (iscancel()) {
                updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                endConnecting(new UploadException(1));
                return false;
            }

            // Cleared first so that a code left from an earlier chunk cannot look retryable if
            // upload throws.
            muploadChunkCode = 0;

            // Kept in a field so that applicationExit, pauseUploadTask and connectionStateChanged
            // can cancel the transfer from other threads.
            mHttpUpload = NornevikClientHttpApi.getInstance().uploadFile(urlStr, mTaskUploadListener);

            muploadChunkCode = mHttpUpload.upload(fis, mcurrTask.fileLength, pos, chunkLength);

            if (muploadChunkCode == 0) {
                return true;
            }

            if (iscancel()) {
                updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                endConnecting(new UploadException(1));
                return false;
            }

            // 强制登录
            if (muploadChunkCode >= ConstErrorCode.ERROR_SESSIONID_TIMEOUT
                    && muploadChunkCode <= ConstErrorCode.ERROR_SESSIONID_NOT_EXIST) {
                Common.autoLogin();

                // A session error marks the task WAIT rather than cancelled; updateTaskDB lowers
                // mprogressTask for that state.
                updateTaskDB(NornevikContent.Task.STATE_WAIT);
                endConnecting(new UploadException(8));
                return false;
            }

            // 10901、10902 由上一级重传
            if (muploadChunkCode != ConstErrorCode.ERROR_NEED_REUPLOAD_BLOCK
                    && muploadChunkCode != ConstErrorCode.ERROR_NEED_REUPLOAD_FILE) {
                // 空间不足的错误
                if (muploadChunkCode == ConstErrorCode.ERROR_CAPABITY_NOT_ENOUGH
                        || muploadChunkCode == ConstErrorCode.ERROR_UPLOAD_CAPA_NOT_ENOUGH
                        || muploadChunkCode == ConstErrorCode.ERROR_OVER_MAX_EXTRA_SIZE) {
                    NorneVikApp.getInstance().getNornevikHandler()
                            .sendToastMsg(R.message_server_no_more_space);
                }
                // Every code other than the two reupload codes cancels the task with code 8.
                updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                endConnecting(new UploadException(8));
            }
            return false;

        } catch (FileNotFoundException e) {
            updateTaskDB(NornevikContent.Task.STATE_CANCEL);
            endConnecting(new UploadException(6));
            Log.error(TAG, "uploadOneChunk", e);
            return false;
        } catch (UploadException e) {

            // Code 4 is only stored, so uploading treats it as retryable. Code 1 records a pause,
            // and any other code cancels the task with the same exception.
            int code = e.getCode();
            if (code == 4) {
                muploadChunkCode = code;
            } else if (code == 1) {
                updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                endConnecting(e);
            } else {
                updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                endConnecting(e);
            }
            Log.error(TAG, "uploadOneChunk", e);
            return false;

        } catch (IOException e) {

            // The exact "Upload cancelled" message separates a cancelled transfer, recorded as a
            // pause, from other I/O failures, which cancel the task with code 8.
            if (e.getMessage() != null && e.getMessage().equals("Upload cancelled")) {
                updateTaskDB(NornevikContent.Task.STATE_PAUSE);
                endConnecting(new UploadException(1));
            } else {
                updateTaskDB(NornevikContent.Task.STATE_CANCEL);
                endConnecting(new UploadException(8));
            }

            Log.error(TAG, "uploadOneChunk", e);
            return false;
        } finally {
            // Closes the stream on every path, including the early returns inside try.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Applies only to tasks with modifyFile set. It writes the gcid and size to the file row whose
     * fnid equals the task's nodeID, so it has to run before endConnecting clears mgcid.
     */
    private void updateFileDB() {
        if (mcurrTask != null && mcurrTask.modifyFile) {
            String where = "fnid = ?";
            String[] selectionArgs = new String[] {
                    mcurrTask.nodeID
            };
            ContentValues values = new ContentValues();
            values.put("fgcid", mgcid);
            values.put("fsize", mcurrTask.fileLength);
            mContext.getContentResolver().update(NornevikContent.File.CONTENT_URI, values,
                    where, selectionArgs);
        }
    }

    /**
     * Sets the in-memory state and adjusts mprogressTask, then writes the whole task row.
     * STATE_PAUSE turns an ongoing task into WAIT and lowers the counter unless the task is
     * already PAUSE. For example, an ongoing task interrupted by network loss ends as WAIT with
     * the counter down by one.
     */
    private void updateTaskDB(int state) {
        if (mcurrTask == null) {
            return;
        }

        switch (state) {
            case NornevikContent.Task.STATE_ONGOING:
                mcurrTask.state = state;
                mprogressTask++;
                break;
            case NornevikContent.Task.STATE_WAIT:
                mcurrTask.state = state;
                mprogressTask--;
                break;
            case NornevikContent.Task.STATE_RETRY:
                mcurrTask.state = state;
                mprogressTask--;
                break;
            case NornevikContent.Task.STATE_PAUSE:
                if (mcurrTask.state == NornevikContent.Task.STATE_ONGOING) {
                    mcurrTask.state = NornevikContent.Task.STATE_WAIT;
                }

                if (mcurrTask.state != NornevikContent.Task.STATE_PAUSE) {
                    mprogressTask--;
                }

                break;
            case NornevikContent.Task.STATE_CANCEL:
                mcurrTask.state = state;
                break;
            case NornevikContent.Task.STATE_FINISH:
                mcurrTask.state = state;
                break;
        }

        if (mcurrTask != null) {
            // Only tasks with modifyFile set get mgcid copied into the row.
            if (mcurrTask.modifyFile) {
                mcurrTask.gcid = mgcid;
            }

            mContext.getContentResolver().update(mcurrTask.getUri(), mcurrTask.toContentValues(),
                    null, null);

            // A finished image whose path contains PICTURES, DCIM or CAMERA, in any letter case,
            // is looked up in MediaStore by its full path. The matching media row is then marked
            // as an uploaded photo by its MediaStore id.
            if (mcurrTask != null
                    && mcurrTask.state == NornevikContent.Task.STATE_FINISH
                    && (mcurrTask.filePath.toUpperCase().contains("PICTURES")
                            || mcurrTask.filePath.toUpperCase().contains("DCIM") || mcurrTask.filePath
                            .toUpperCase().contains("CAMERA"))
                    && FileType.getFileType(mcurrTask.fileName).equals("image")) {

                String selection = MediaStore.Images.Media.DATA + " = ?";
                String[] selectionArgs = new String[] {
                    Common.getFileFullPath(mcurrTask.filePath,
                            mcurrTask.fileName) };

                Cursor scursor = mContext.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection,
                        selectionArgs, null);
                if (scursor != null && scursor.moveToFirst()) {
                    int mid = scursor.getInt(scursor.getColumnIndex(MediaStore.Images.Media._ID));
                    ContentValues svalues = new ContentValues();
                    svalues.put("mstate", NornevikContent.Media.STATE_UPLOADED);
                    svalues.put("mtype", NornevikContent.Media.TYPE_PHOTO);

                    String swhere = "mmId=" + mid;

                    mContext.getContentResolver()
                            .update(NornevikContent.Media.CONTENT_URI, svalues, swhere, null);
                }
                if (scursor != null) {
                    scursor.close();
                }
            }
        }
    }

    public NornevikContent.Task getCurrentTask() {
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

    public int getUploadStart() {
        return mUploadStart;
    }

    /**
     * Skipped during app exit, so muploadGoing stays false and the cancel paths do not try to
     * cancel a transfer.
     */
    private void startConnecting() {
        if (mcurrTask != null && !mApplicationExit) {
            muploadGoing = true;
            Log.info(TAG, "startConnecting mprogressTask=" + mprogressTask + " mcurrTask="
                    + mcurrTask.fileName + " mtotalTask=" + mtotalTask);

            for (UploadTasklistener listener : mListeners) {
                listener.startConnecting(mcurrTask, mtotalTask, mprogressTask);
            }

            mUploadStart = TASK_START_CONNECTION;
        }

    }

    /**
     * Notifies listeners only for single-chunk files, so a multi-chunk upload does not announce a
     * new start for every chunk.
     */
    private void uploadStarted(long totalSize) {
        if (mcurrTask != null && !mApplicationExit) {
            Log.info(TAG, "uploadStarted totalSize=" + totalSize);

            if (mchunkCount == 1) {
                for (UploadTasklistener listener : mListeners) {
                    listener.uploadStarted(mcurrTask, mtotalTask, mprogressTask, totalSize);
                }
                mUploadStart = TASK_START_UPLOAD;
            }
        }
    }

    /**
     * Keeps the largest value seen, so a smaller report, such as one from a chunk restart, never
     * moves progress backwards; listeners always get mPrgoress.
     */
    private void uploadProgress(long size) {
        if (mcurrTask != null && !mApplicationExit) {
            Log.info(TAG, "uploadProgress size=" + size);

            if (mPrgoress < size) {
                mPrgoress = size;
            }

            for (UploadTasklistener listener : mListeners) {
                listener.uploadProgress(mcurrTask, mtotalTask, mprogressTask, mPrgoress);
            }
            mUploadStart = TASK_PROGRESS;
        }
    }

    private void uploadEnded() {
        if (mcurrTask != null && !mApplicationExit) {
            Log.info(TAG, "uploadEnded");

            // Fires only for the last chunk: with 3 chunks, only when mcurrChunkCount is 2.
            if (mchunkCount == mcurrChunkCount + 1) {
                for (UploadTasklistener listener : mListeners) {
                    listener.uploadEnded(mcurrTask, mtotalTask, mprogressTask);
                }
                mUploadStart = TASK_END_UPLOAD;
            }
        }
    }

    private void uploadCommit() {
        if (mcurrTask != null && !mApplicationExit) {
            Log.info(TAG, "uploadCommit");
            for (UploadTasklistener listener : mListeners) {
                listener.uploadCommit(mcurrTask, mtotalTask, mprogressTask);
            }
            mUploadStart = TASK_COMMIT;
        }
    }

    /**
     * A null result means success and is saved in mSuccess for uploadTaskDone. All per-task fields
     * are cleared, and clearing mcurrTask is what lets addTask queue the next command. A failure
     * logs a new Exception to capture the stack trace.
     */
    private void endConnecting(UploadException result) {

        if (mcurrTask != null) {
            muploadGoing = false;

            mSuccess = result == null;

            Log.info(TAG, "endConnecting  result=" + (result == null));
            if (!mApplicationExit) {
                for (UploadTasklistener listener : mListeners) {
                    listener.endConnecting(mcurrTask, mtotalTask, mprogressTask, result);
                }
            }

            mHttpUpload = null;
            muploadUrl = null;
            muploadFile = null;
            maid = null;
            mgcid = null;

            mcurrTask = null;
            mchunkcode = 0;
            muploadChunkCode = 0;
            mchunkCount = 0;
            mcurrChunkCount = 0;
            mPrgoress = 0;
            mUploadStart = TASK_END_CONNECTION;
            if (result != null) {
                Log.error(TAG, "endConnecting", new Exception());
            }
        }
    }

    private void refreshUI() {
        if (!mApplicationExit) {
            Log.info(TAG, "refreshUI");
            for (UploadTasklistener listener : mListeners) {
                listener.refreshUI();
            }
        }
    }

    /**
     * A counter of 0 is passed as 1. For example, with mtotalTask 0 and mprogressTask 3, listeners
     * receive 1 and 3.
     */
    private void uploadTaskDone() {
        if (!mApplicationExit) {
            Log.info(TAG, "uploadTaskDone  totalSize=" + mtotalTask + " mprogressTask="
                    + mprogressTask);
            for (UploadTasklistener listener : mListeners) {
                listener.uploadTaskDone(mtotalTask == 0 ? 1 : mtotalTask,
                        mprogressTask == 0 ? 1 : mprogressTask, mSuccess);
            }
        }
    }

    /**
     * Adapter that forwards HttpUpload callbacks to the private notifiers, widening the int sizes
     * to long.
     */
    class TaskUploadListener implements UploadListener {

        @Override
        public void uploadStarted(int totalSize) {
            UploadTask.this.uploadStarted(totalSize);
        }

        @Override
        public void uploadProgress(int size) {
            UploadTask.this.uploadProgress(size);
        }

        @Override
        public void uploadEnded() {
            UploadTask.this.uploadEnded();
        }
    }

    /**
     * -1 means disconnected: an active transfer is cancelled, and iscancel then records the task
     * as paused. Any other state calls addTask, which resumes the queue unless it was stopped.
     * States 3 and 2 show a toast only while a command is running.
     */
    @Override
    public void connectionStateChanged(int connectState) {
        mconnectionState = connectState != -1;
        if (mBusy) {
            if (connectState == 3) {
                // 3G
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.net_connect_3g);
            } else if (connectState == 2) {
                // GPRS
                NorneVikApp.getInstance().getNornevikHandler().sendToastMsg(R.net_connect_gprs);
            }
        }

        if (!mconnectionState) {
            if (mcurrTask != null && mcurrTask.state == NornevikContent.Task.STATE_ONGOING && muploadGoing) {
                if (mHttpUpload != null) {
                    mHttpUpload.cancel();
                }
            }
        } else {
            addTask();
        }
    }
}
