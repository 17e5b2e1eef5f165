/*
 * Turns local files or remote FileInfo entries into NornevikContent.Task records on a background
 * thread, skipping ones already queued, and then queues them or asks the caller through a Handler.
 * The public upload and download methods wrap single items into arrays and funnel into the
 * package-private uploadFile(String[], ...) and downloadFile(FileInfo[], ...). A non-empty upload
 * batch is always sent back to the handler as a HANDLER_GPRS_PROMPT message whose "gprs" flag says
 * whether to prompt, while downloads are queued directly unless they exceed GPRS_SIZE on a network
 * state above 1. A shared instance comes from getInstance and is released by onDestroy.
 */
package com.nornevik.wp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikService;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.util.ArrayList;

public class TaskController {
    /**
     * The "what" code of messages sent to the caller's Handler; TaskCategories handles it in
     * taskHandler.
     */
    public static final int   HANDLER_GPRS_PROMPT = 0x99;
    /**
     * 1 MiB; a batch whose total size is above this, on a network state above 1, is held for a
     * prompt.
     */
    public static final int   GPRS_SIZE           = 1024 * 1024;

    private static final String      TAG           = "NornevikController";
    private static TaskController    mInstance;
    private Context                 mContext;
    private UserSettingInfo         mUserSettingInfo;
    private boolean                 mBusy;
    private boolean                 mdestroy;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls build only one.
     */
    public static synchronized TaskController getInstance() {
        if (mInstance == null) {
            mInstance = new TaskController();
        }
        return mInstance;
    }

    /**
     * Needs NorneVikApp and AppInitializer to be ready. The setting info is read once, so a new
     * instance is needed to see a replaced one.
     */
    public TaskController() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mUserSettingInfo = AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo();
    }

    /**
     * Clears the shared instance so the next getInstance builds a fresh one and rereads the
     * setting info; threads already started run to the end.
     */
    public void onDestroy() {
        mdestroy = true;
        mInstance = null;
    }

    /**
     * Each upload overload wraps its arguments and ends in uploadFile(String[], ...); uploadFiles
     * passes no dirPath.
     */
    public void uploadFile(String path, String serverPath, boolean isNewPhoto, boolean modifyFile, Handler handler) {
        uploadFiles(new String[] { path }, serverPath, isNewPhoto, modifyFile, handler);
    }

    public void uploadFiles(String[] paths, String serverPath, boolean isNewPhoto, boolean modifyFile, Handler handler) {
        uploadDir(paths, null, serverPath, isNewPhoto, modifyFile, handler);
    }

    public void uploadDir(String[] paths, String dirPath, String serverPath, boolean isNewPhoto, boolean modifyFile, Handler handler) {
        uploadFile(paths, dirPath, serverPath, isNewPhoto, modifyFile, handler);
    }

    /**
     * Same chain for downloads, ending in downloadFile(FileInfo[], ...) with the given dirPath.
     */
    public void downloadFile(FileInfo fileInfo, String localPath, String dirPath, boolean modifyFile, Handler handler) {
        downloadFiles(new FileInfo[] { fileInfo }, localPath, dirPath, modifyFile, handler);
    }

    public void downloadFiles(FileInfo[] fileInfos, String localPath, String dirPath, boolean modifyFile, Handler handler) {
        downloadFile(fileInfos, localPath, dirPath, modifyFile, handler);
    }

    /**
     * Returns at once and does the work on a new thread; a null filePaths does nothing. Missing
     * files are skipped silently, while empty files and ones already queued are skipped with one
     * toast per kind.
     */
    void uploadFile(final String[] filePaths, final String dirPath, final String serverPath, final boolean isNewPhoto, final boolean modifyFile,
            final Handler handler) {
        if (filePaths != null) {
            new Thread() {
                @Override
                public void run() {
                    ArrayList<NornevikContent.Task> uploadTasks = new ArrayList<NornevikContent.Task>();
                    boolean existNullFile = false;
                    boolean existAddedTask = false;
                    long totalSize = 0;
                    // Target folder is serverPath with one trailing slash, then dirPath if given:
                    // "/phone" with "pics" gives "/phone/pics", and "/phone/" with no dirPath
                    // gives "/phone/".
                    String currServerPath = serverPath + (serverPath.endsWith("/") ? "" : "/") + (dirPath == null ? "" : dirPath);
                    for (String path : filePaths) {
                        File sFile = new File(path);
                        if (sFile.exists()) {
                            if (sFile.length() == 0) {
                                existNullFile = true;
                            } else {
                                String fileName = sFile.getName();
                                String sPath = Common.getFileFullPath(currServerPath, fileName);
                                // The fingerprint of the full server path is the task's node id,
                                // so the same file name sent to the same folder counts as already
                                // queued.
                                String sNodeId = Common.computeFingerprint(sPath);
                                if (NornevikContent.Task.taskExist(mContext, sNodeId, false)) {
                                    existAddedTask = true;
                                    continue;
                                }
                                NornevikContent.Task sTask = new NornevikContent.Task();
                                sTask.nodeID = sNodeId;
                                // Parent node id is the fingerprint of the folder path, so all
                                // files in one call share it.
                                sTask.parentNodeID = Common.computeFingerprint(currServerPath);
                                sTask.taskType = NornevikContent.Task.TYPE_UPLOAD;
                                sTask.fileName = fileName;
                                sTask.filePath = sFile.getParent();
                                sTask.fileLength = sFile.length();
                                sTask.lastModifyDate = sFile.lastModified();
                                sTask.dateTime = System.currentTimeMillis();
                                sTask.serverPath = sPath;
                                sTask.state = NornevikContent.Task.STATE_WAIT;
                                sTask.modifyFile = modifyFile;
                                uploadTasks.add(sTask);

                                // Only files that became tasks count toward the size compared with
                                // GPRS_SIZE.
                                totalSize += sFile.length();
                            }
                        }
                    }
                    if (existNullFile) {
                        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.message_file_size_error);
                    }
                    if (existAddedTask) {
                        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.uploadfile_have_in_queue);
                    }
                    if (uploadTasks.size() > 0) {
                        Message sMessage = handler.obtainMessage();
                        sMessage.getData().putParcelableArrayList("data", uploadTasks);
                        sMessage.getData().putInt("type", NornevikContent.Task.TYPE_UPLOAD);
                        sMessage.what = HANDLER_GPRS_PROMPT;
                        // Over GPRS_SIZE on a network state above 1, an ordinary upload asks for
                        // the prompt, while a new photo gets a toast naming the first file and
                        // goes on without one; two 600 KiB files total 1,228,800 bytes, above
                        // 1,048,576.
                        if (totalSize > GPRS_SIZE && AppInitializer.getInstance().getNetworkStatus().getNetWorkState() > 1) {
                            if (isNewPhoto) {
                                Nornevik.getInstance().getNornevikHandler()
                                        .sendToastMsg(String.format(mContext.getString(R.string.message_photo_oversize), uploadTasks.get(0).fileName));
                                sMessage.getData().putBoolean("gprs", false);
                            } else {
                                sMessage.getData().putBoolean("gprs", true);
                            }
                        } else {
                            sMessage.getData().putBoolean("gprs", false);
                        }
                        if (handler != null) {
                            handler.sendMessage(sMessage);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on a new thread and does nothing for null infos. Null entries, directories and entries
     * without a node id are skipped; an already-queued entry is skipped too, with a toast only
     * when it is the last element.
     */
    void downloadFile(final FileInfo[] infos, final String localPath, final String dirPath, final boolean modifyFile, final Handler handler) {
        if (infos != null) {
            new Thread() {
                @Override
                public void run() {
                    ArrayList<NornevikContent.Task> downloadTasks = new ArrayList<NornevikContent.Task>();
                    boolean existNullFile = false;
                    long totalSize = 0;
                    String pnid = "";
                    // pnid, the parent node id for all tasks when dirPath is given, is the
                    // fingerprint of dirPath; without dirPath it stays empty.
                    if (dirPath == null) {
                        pnid = "";
                    } else {
                        pnid = Common.computeFingerprint(dirPath);
                    }
                    int i = 0;
                    for (FileInfo fileInfo : infos) {
                        i++;
                        if (fileInfo != null && fileInfo.getFileType() != FileInfo.DIR
                                && fileInfo.getNodeID() != null) {
                            if (NornevikContent.Task.taskExist(mContext, fileInfo.getNodeID(), false)) {
                                if (i == infos.length) {
                                    Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.downloadfile_have_in_queue);
                                }
                                continue;
                            }
                            NornevikContent.Task sTask = new NornevikContent.Task();
                            sTask.taskType = NornevikContent.Task.TYPE_DOWNLOAD;
                            sTask.fileName = fileInfo.getFileName();
                            sTask.gcid = fileInfo.getGcid();
                            sTask.fileLength = fileInfo.getFileLength();
                            sTask.lastModifyDate = fileInfo.getLastModifyDate();
                            sTask.shareId = fileInfo.getShareId();
                            sTask.lanShareId = fileInfo.getLanShareId();
                            sTask.hostId = fileInfo.getHostId();
                            sTask.dateTime = System.currentTimeMillis();
                            sTask.state = NornevikContent.Task.STATE_WAIT;
                            sTask.modifyFile = modifyFile;
                            // Without dirPath a task keeps the server's ids and paths, prefixed
                            // with localPath; with dirPath every file is placed under localPath +
                            // dirPath and given an id from that path, e.g. "/sdcard/x/", "docs"
                            // and "a.txt" give serverPath "/sdcard/x/docs/a.txt".
                            if (dirPath == null) {
                                sTask.nodeID = fileInfo.getNodeID();
                                sTask.parentNodeID = fileInfo.getParentNodeID();
                                sTask.filePath = localPath + fileInfo.getFilePath();
                                sTask.serverPath = fileInfo.getFullPath();
                            } else {
                                sTask.filePath = localPath + dirPath;
                                sTask.serverPath = localPath + dirPath + "/" + fileInfo.getFileName();
                                sTask.nodeID = Common.computeFingerprint(sTask.serverPath);
                                sTask.parentNodeID = pnid;
                            }

                            downloadTasks.add(sTask);

                            totalSize += fileInfo.getFileLength();
                        }
                    }
                    if (existNullFile) {
                        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.message_file_size_error);
                    }
                    if (downloadTasks.size() > 0) {

                        // A large batch on a network state above 1 goes to the handler with "gprs"
                        // true and is queued only if the caller confirms; any other batch is
                        // queued with NornevikService at once.
                        if (totalSize > GPRS_SIZE && AppInitializer.getInstance().getNetworkStatus().getNetWorkState() > 1) {
                            if (handler != null) {
                                Message sMessage = handler.obtainMessage();
                                sMessage.getData().putParcelableArrayList("data", downloadTasks);
                                sMessage.getData().putInt("type", NornevikContent.Task.TYPE_DOWNLOAD);
                                sMessage.getData().putBoolean("gprs", true);
                                sMessage.what = HANDLER_GPRS_PROMPT;
                                handler.sendMessage(sMessage);
                            }
                        } else {
                            NornevikService.addDownloadTask(mContext, downloadTasks);
                            downloadTasks.clear();
                        }
                    }
                }
            }.start();
        }
    }
}
