/*
 * Runs the library's network and local-cache operations one at a time on a single background
 * thread and reports each outcome to registered listeners. Each public operation wraps its work in
 * a Runnable and enqueues it through put. The worker loop in run takes commands in FIFO order,
 * runs them, and then tells listeners whether more are waiting. Most operations report progress 0
 * at the start, then either progress 100 with their data or a MessagingException carrying a fixed
 * code per exception type. loadFileList and loadThumbnail are tagged, so removeCommand can drop
 * them from the queue or stop them through the shared mcancel flag, which their runnables poll.
 */
package com.nornevik.lib.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Process;
import android.os.RemoteException;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.parsers.GroupParserItem;
import com.nornevik.lib.parsers.GroupParserMonitor;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

/**
 * Singleton whose run method is the body of its own worker thread, so every queued operation and
 * nearly every listener callback happens on that thread rather than on the caller's.
 */
public class NornevikController implements Runnable {

    private static final String TAG = "NornevikController";
    
    /**
     * Broadcast once from the constructor, each time a new controller instance is built.
     */
    public static final String ACTION_BROADCAST_STARTKANBOXCONTROLLER = "com.nornevik.broadcast.startkanboxcontroller";
    
    /**
     * Tag stored in Command.what so removeCommand can find a file-list command; untagged commands
     * carry -1 instead.
     */
    public static final int COMMAND_LOADFILELIST = 10001;
    
    /**
     * Tag for thumbnail commands; loadThumbnail passes it to removeCommand before enqueuing, so at
     * most one such command is pending or running afterwards.
     */
    public static final int COMMAND_LOADTHUMBNAIL = 10002;
    
    /**
     * Worker created and started in the constructor; onDestroy interrupts it and drops this
     * reference.
     */
    private Thread mThread;
    
    /**
     * Unbounded FIFO of pending commands; the worker blocks on it while it is empty, and callers
     * add from any thread.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
    /**
     * Command the worker is running now, or null between commands; removeCommand reads it from
     * other threads.
     */
    private Command  mcurrCommand;
    
    /**
     * Maps are used only as concurrent sets: the value is always this controller. Their iterators
     * never throw ConcurrentModificationException, so a listener may add or remove listeners while
     * a callback loop is running.
     */
    private ConcurrentHashMap<NornevikControllerListener, Object> mkanboxControllerListenersMap = new ConcurrentHashMap<NornevikControllerListener, Object>();
    /**
     * Registry that every per-operation callback helper iterates, and that run checks for commands
     * with a listener.
     */
    private ConcurrentHashMap<NornevikListener, Object> mListenersMap = new ConcurrentHashMap<NornevikListener, Object>();
    
    /**
     * Live key view of the map above, so additions and removals show up in it without being
     * copied.
     */
    private Set<NornevikControllerListener> mkanboxControllerListeners = mkanboxControllerListenersMap.keySet(); 
    
    /**
     * Live key view iterated by all the callback helpers and by run after each command.
     */
    private Set<NornevikListener> mListeners = mListenersMap.keySet();
    
    /**
     * Set only by onDestroy; the loop tests it before each take, so a command that has started
     * still runs to its end.
     */
    private boolean mdestroy;
    
    /**
     * True only while a command's runnable is executing, so it can read false while commands still
     * wait in the queue.
     */
    private boolean mBusy;
    
    /**
     * Cancellation flag for the running command. run resets it to false before every command, so a
     * cancel aimed at one command never carries over to the next.
     */
    private boolean mcancel;
    
    /**
     * Application context taken from the app singleton; used for broadcasts, the content resolver
     * and the device values that Common reads.
     */
    private final Context mContext;
    
    /**
     * Shared HTTP API instance through which every network operation here goes.
     */
    private final NornevikClientHttpApi mNornevikClientHttpApi;
    
    /**
     * The worker starts before the API field is set, but it blocks in take on the empty queue. It
     * reads no other field until a command is added.
     */
    public NornevikController() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
        mContext.sendBroadcast(new Intent(ACTION_BROADCAST_STARTKANBOXCONTROLLER));
        
        mThread = new Thread(this);
        mThread.start();
        
        mNornevikClientHttpApi = NornevikClientHttpApi.getInstance();
    }
    
    /**
     * Cleared by onDestroy, so the next getInstance builds a fresh controller with a new thread
     * and an empty queue.
     */
    private static NornevikController mInstance = null;

    /**
     * Lazy creation under the class lock, so concurrent first callers share a single instance and
     * a single worker thread.
     */
    public static synchronized NornevikController getInstance() {
        if (mInstance == null) {
            mInstance = new NornevikController();
        }
        return mInstance;
    }
    
    /**
     * Reads the worker's flag without locking. A command that has just been queued but not yet
     * taken still reports false.
     */
    public boolean isBusy() {
        return mBusy;
    }
    
    /**
     * The interrupt wakes a worker blocked in take; the loop then continues, sees mdestroy and
     * exits. Commands still queued in this instance are never run, and a running command finishes
     * first.
     */
    public void onDestroy() {
        mdestroy = true;
        mThread.interrupt();
        mThread = null;
        mInstance = null;
    }
    
    /**
     * Returns true once it drops the first queued command with this tag. It leaves the running
     * command alone in that case. Otherwise, if the running command matches, it sets mcancel and
     * returns true. For a file-list command it also calls cancel(true) on every controller
     * listener, on the caller's thread. Example: calling loadFileList twice drops the first call
     * if it is still queued, or else flags it to stop. The second call is unaffected, because run
     * clears mcancel before starting it.
     */
    public boolean removeCommand(int what) {
        // The queue's iterator is weakly consistent, so the worker taking a command at the same
        // moment does not break this loop. remove matches by identity, because Command does not
        // override equals.
        for (Command command : mCommands) {
            if (command.what == what) {
                mCommands.remove(command);
                return true;
            }
        }
        // Copied to a local because the worker may set the field to null between the null check
        // and the tag check.
        Command sCurrCommand = mcurrCommand;
        if (sCurrCommand != null && sCurrCommand.what == what) {
            mcancel = true;
            if (sCurrCommand.what == COMMAND_LOADFILELIST) {
                for (NornevikControllerListener listener : mkanboxControllerListeners) {
                    listener.cancel(true);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // Lowers this thread's scheduling priority so queued network and database work yields to
        // the UI.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Label that lets the interrupt handler restart the loop, which then re-checks mdestroy.
        runWhile:
        while (!mdestroy) {
            try {
                // Blocks until a command arrives; the interrupt from onDestroy surfaces here as
                // InterruptedException.
                mcurrCommand = mCommands.take();
            } catch (InterruptedException e) {
                continue runWhile;
            }

            // A command without a listener always runs, and one with a listener runs only while
            // that listener is still registered. Every put call in this class passes a null
            // listener, so none are skipped today.
            if (mcurrCommand.listener == null || isActiveListener(mcurrCommand.listener)) {
                mBusy = true;
                // Cleared before the runnable starts, so a cancel that targeted an earlier command
                // cannot stop this one.
                mcancel = false;
                mcurrCommand.runnable.run();
                // The queue size is read after the runnable returns, so commands queued while it
                // ran count as pending.
                for (NornevikListener listener : mListeners) {
                    listener.controllerCommandCompleted(mCommands.size() > 0);
                }
            }
            // Drops references so the finished runnable and the objects it captured, such as a
            // caller's map or list, can be collected.
            mcurrCommand.runnable = null;
            mcurrCommand = null;
            mBusy = false;
        }
    }

    /**
     * Enqueues an untagged command with no listener, the form that most operations here use.
     */
    private void put(String description, Runnable runnable) {
        put(description, null, runnable);
    }

    /**
     * Forwards with what = -1, so the command can be matched only by removeCommand(-1).
     */
    private void put(String description, NornevikListener listener, Runnable runnable) {
        put(description, listener, -1, runnable);
    }
    
    /**
     * Tagged form with no listener, used by the two cancellable operations.
     */
    private void put(String description, int what, Runnable runnable) {
        put(description, null, what, runnable);
    }
    
    /**
     * Builds the command and appends it to the tail, so commands run in the order they were put.
     */
    private void put(String description, NornevikListener listener, int what, Runnable runnable) {
        try {
            Command command = new Command();
            command.listener = listener;
            command.runnable = runnable;
            command.description = description;
            command.what = what;
            
            // An unbounded LinkedBlockingQueue throws IllegalStateException from add only when its
            // capacity is exhausted; that case is rethrown as an Error.
            mCommands.add(command);
        } catch (IllegalStateException ie) {
            throw new Error(ie);
        }
    }

    /**
     * Registering the same listener again leaves a single entry, so it is notified once per event.
     */
    public void addNornevikControllerListener(NornevikControllerListener listener) {
        mkanboxControllerListenersMap.put(listener, this);
    }
    
    /**
     * Takes effect for the next iteration of any loop over the set; a loop already running may or
     * may not reach this listener.
     */
    public void removeNornevikControllerListener(NornevikControllerListener listener) {
        mkanboxControllerListenersMap.remove(listener);
    }
    
    /**
     * Membership test on the same map that removeCommand iterates for cancel notices.
     */
    public boolean isNornevikControllerActiveListener(NornevikControllerListener listener) {
        return mkanboxControllerListenersMap.containsKey(listener);
    }
    
    /**
     * Registered listeners receive every operation's callbacks, not just the ones for commands
     * they started.
     */
    public void addListener(NornevikListener listener) {
        mListenersMap.put(listener, this);
    }
    
    /**
     * After removal the listener gets no more callbacks.
     */
    public void removeListener(NornevikListener listener) {
        mListenersMap.remove(listener);
    }
    
    /**
     * Used by run to decide whether a command bound to a listener should still execute.
     */
    public boolean isActiveListener(NornevikListener listener) {
        return mListenersMap.containsKey(listener);
    }

    /**
     * Called with (null, null, 0) at start, an error with null data and 0 on failure, and the
     * response with 100 on success.
     */
    private void loadFileListCallback(MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loadFileListCallback(result, userSpaceInfo, progress);
        }
    }
    
    /**
     * Replaces any earlier file-list request that is still queued or running, then enqueues a
     * tagged command. When run, the command fetches one directory listing. It rewrites the cached
     * rows under that directory in a single content-provider batch: plain files are replaced
     * outright, server directories are re-inserted, and directories no longer present are removed
     * along with their cached subtrees. Parsed items are streamed to listeners through
     * mFileNewItem while the command runs.
     */
    public void loadFileList(final String dirPath, final int itemNums, final long modifyTime) {
        removeCommand(COMMAND_LOADFILELIST);
        put("loadFileList", COMMAND_LOADFILELIST, new Runnable() {
            public void run() {
                // Catches a cancel that arrived between run resetting the flag and this runnable
                // starting.
                if (mcancel == true) {
                    return;
                }

                // Registered for the whole command; the finally block below removes it on every
                // exit from the try.
                GroupParserMonitor.getInstance().registerListener(mFileNewItem);
                loadFileListCallback(null, null, 0);
                // The session id and user id come from the saved user info, not from the caller.
                UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                UserInfo sUserInfo = sUserPre.getUserInfo();
                String sid = sUserInfo.getSid();
                String uid = sUserInfo.getUid();
                try {
                    // Last chance to cancel before the network request; checks after it only skip
                    // the final parent-date update.
                    if (mcancel == true) {
                        return;
                    }
                    UserSpaceInfo sUserSpaceInfo = mNornevikClientHttpApi.getFileList(uid, sid, dirPath, itemNums, modifyTime);
                    // A null response or nonzero errno becomes an error wrapping the response,
                    // which may be null. A response with status 0 is reported as complete with its
                    // data, but leaves the cache unchanged.
                    if (sUserSpaceInfo == null || sUserSpaceInfo.getErrno() != 0) {
                        loadFileListCallback(new MessagingException(sUserSpaceInfo), null, 0);
                        return;
                    }else if (sUserSpaceInfo.getStatus() == 0) { 
                        loadFileListCallback(null, sUserSpaceInfo, 100);
                        return;
                    }
                    // The preference is saved only after a usable response.
                    sUserPre.save();
                    
                    // Every delete, insert and update below goes into this list and is applied in
                    // one applyBatch call at the end.
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // The fingerprint of the directory path is used as the parent id of each child
                    // and as the node id that the directory's own row is matched by. Example:
                    // listing "/" stores child "a" with node id fingerprint("/a"). Listing "/a"
                    // later uses that same value as its key, so its update finds that row.
                    String sPathkey = Common.computeFingerprint(dirPath);
                    // Reused twice with different arguments: first to delete plain-file rows, then
                    // to query directory rows under the same parent.
                    StringBuffer swhere = new StringBuffer();
                    swhere.append("ftype");
                    swhere.append(" = ?");
                    swhere.append(" AND ");
                    swhere.append("fpid");
                    swhere.append(" = ?");
                    String[] sDeleteSelectionArgs = new String[2];
                    sDeleteSelectionArgs[0] = String.valueOf(FileInfo.FILE);
                    sDeleteSelectionArgs[1] = sPathkey;
                    // Every cached non-directory row under this parent is deleted, and the
                    // response's files are inserted below, so file rows mirror the new listing
                    // exactly.
                    ops.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI)
                            .withSelection(swhere.toString(), sDeleteSelectionArgs)
                            .build());
                    
                    // Keyed by file name, so if the response has two directories with the same
                    // name, only the last one is kept.
                    HashMap<String,  FileInfo> sDirFile = new HashMap<String,  FileInfo>();
                    Group<FileInfo> sFileInfo = sUserSpaceInfo.getFileInfo();
                    if (sFileInfo != null && sFileInfo.size() > 0) {
                        String sNodeId;
                        for (int i = 0, length = sFileInfo.size(); i < length; i++) {
                            FileInfo sfile = sFileInfo.get(i);
                            // Joins the path without a doubled slash when dirPath is one
                            // character. Example: "/" plus "a.txt" gives "/a.txt", while "/docs"
                            // plus "a.txt" gives "/docs/a.txt".
                            sNodeId = Common.computeFingerprint(dirPath + (dirPath.length() == 1 ? "" : "/") + sfile.getFileName());
                            sfile.setParentNodeID(sPathkey); 
                            sfile.setNodeID(sNodeId);
                            sfile.setFilePath(dirPath);
                            
                            // Directories are deferred to the map so they can be reconciled with
                            // the cached directory rows first; files are inserted straight away.
                            if (sfile.getFileType() == FileInfo.DIR) {
                                sDirFile.put(sfile.getFileName(), sfile);
                            }else {
                                NornevikContent.File svalue = sfile.ConversionsToFile();
                                ops.add(ContentProviderOperation.newInsert(NornevikContent.File.CONTENT_URI)
                                        .withValues(svalue.toContentValues())
                                        .build());
                            }
                        }
                    }
                    
                    // Same where clause, now selecting cached directory rows under this parent.
                    String[] sQuerySelectionArgs = new String[] {
                            String.valueOf(FileInfo.DIR),
                            sPathkey
                    };
                    Cursor scursor = mContext.getContentResolver().query(
                            NornevikContent.File.CONTENT_URI, NornevikContent.File.CONTENT_PROJECTION,
                            swhere.toString(), sQuerySelectionArgs, null);
                    
                    if (scursor != null && scursor.moveToNext()) {
                        NornevikContent.File sFile;
                        do{
                            sFile = new NornevikContent.File();
                            sFile.restore(scursor);
                            // A directory still on the server loses only its own row, which is
                            // re-inserted below. A directory that has vanished also loses every
                            // row whose path equals its path or starts with it plus "/". Example:
                            // a vanished "old" under "/docs" removes rows at "/docs/old" and
                            // "/docs/old/...".
                            if (sDirFile.containsKey(sFile.fileName)) {
                                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(NornevikContent.File.CONTENT_URI, sFile.mId))
                                        .build());
                            }else {
                                String sDirPath = sFile.filePath + (sFile.filePath.length() == 1 ? "" : "/") + sFile.fileName;
                                ops.add(ContentProviderOperation.newDelete(NornevikContent.File.CONTENT_URI)
                                        .withSelection("fpath = ? OR fpath LIKE ?", new String[] {sDirPath, sDirPath + "/%"}).build());
                                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(NornevikContent.File.CONTENT_URI, sFile.mId))
                                    .build());
                            }
                        }while(scursor.moveToNext());
                    }
                    // Closed whether or not any rows were read; a null cursor means nothing to
                    // reconcile.
                    if (scursor != null) {
                        scursor.close();    
                    }
                    
                    // Re-inserts every directory from the response with a fresh row. The date is
                    // set to 0, because any earlier row for it was deleted above.
                    if (sDirFile.size() > 0) {
                        Set<String> skeySet = sDirFile.keySet();
                        Iterator<String> sIterator = skeySet.iterator();
                        NornevikContent.File svalue;
                        FileInfo sFile;
                        while (sIterator.hasNext()) {
                            sFile = sDirFile.get(sIterator.next());
                            svalue = sFile.ConversionsToFile();
                            // Recomputes the same node id, parent id and path that the loop above
                            // set on the FileInfo, so the inserted values carry them whatever the
                            // conversion copies.
                            svalue.nodeID = Common.computeFingerprint(dirPath + (dirPath.length() == 1 ? "" : "/") + svalue.fileName);
                            svalue.parentNodeID = sPathkey;
                            svalue.filePath = dirPath;
                            svalue.lastModifyDate = 0;
                            ops.add(ContentProviderOperation.newInsert(NornevikContent.File.CONTENT_URI)
                                    .withValues(svalue.toContentValues())
                                    .build());
                        }
                    }
                    // If cancelled by now, only the parent's fdate update is left out; the deletes
                    // and inserts collected so far are still applied.
                    if (mcancel != true) {
                        StringBuffer sParentSelection = new StringBuffer();
                        sParentSelection.append("fnid");
                        sParentSelection.append(" = ?");
                        String[] sParentSelectionArs = new String[1];
                        sParentSelectionArs[0] = sPathkey;
                        ops.add(ContentProviderOperation.newUpdate(NornevikContent.File.CONTENT_URI)
                                .withSelection(sParentSelection.toString(), sParentSelectionArs)
                                .withValue("fdate", sUserSpaceInfo.getModiTime())
                                .build());
                    }
                    
                    // Sends the whole list to the provider in one call; a RemoteException or
                    // OperationApplicationException from it is reported as code 8.
                    mContext.getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
                    
                    // Clears the list and map after the batch has been sent.
                    ops.clear();
                    sDirFile.clear();
                    
                    // Success is reported only after the batch has been applied, so listeners that
                    // read the provider see the new rows.
                    loadFileListCallback(null, sUserSpaceInfo, 100);
                } catch (NornevikCredentialsException e) {
                    loadFileListCallback(new MessagingException(3), null, 0);
                    Log.error(TAG, "loadFileList NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    loadFileListCallback(new MessagingException(4), null, 0);
                    Log.error(TAG, "loadFileList NornevikParseException", e);
                } catch (JSONException e) {
                    loadFileListCallback(new MessagingException(5), null, 0);
                    Log.error(TAG, "loadFileList JSONException", e);
                } catch (NornevikException e) {
                    loadFileListCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "loadFileList NornevikException", e);
                } catch (IOException e) {
                    loadFileListCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "loadFileList IOException", e);
                } catch (RemoteException e) {
                    loadFileListCallback(new MessagingException(8), null, 0);
                    Log.error(TAG, "loadFileList RemoteException", e);
                } catch (OperationApplicationException e) {
                    loadFileListCallback(new MessagingException(8), null, 0);
                    Log.error(TAG, "loadFileList OperationApplicationException", e);
                }finally {
                    GroupParserMonitor.getInstance().unregisterListener(mFileNewItem);
                }
            }
        });
    }
    
    /**
     * Forwards each parsed item to every listener. A null item is passed on as null, while an item
     * that is not a FileInfo would throw ClassCastException.
     */
    private GroupParserItem mFileNewItem = new GroupParserItem() {
        @Override
        public void ParserItem(NornevikType item) {
            FileInfo sFileInfo = item == null ? null : (FileInfo) item;
            for (NornevikListener listener : mListeners) {
                listener.newFileInfoCallback(sFileInfo);
            }
        }
    };
    
    /**
     * Start is (null, null, 0), success is (null, result, 100), and failure carries an error with
     * null data.
     */
    private void searchCallback(MessagingException result, SearchFile searchFile, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.searchNetworkCallback(result, searchFile, progress);
        }
    }
    
    /**
     * Single-keyword form that passes fixed values 0 and 21 for matchMode and searchScope.
     */
    public void searchNetworkFile(String keywords,int startNumber,int lengthNumber,String basePath){
        searchNetworkFile(new String[]{keywords},startNumber,lengthNumber,0,21,basePath);
    }
    
    /**
     * Untagged, so searches cannot be cancelled; repeated calls queue up and run one after another
     * in order.
     */
    public void searchNetworkFile(final String[] keywords,final int startNumber,final int  lengthNumber,final int  matchMode,final int  searchScope,final String basePath){
        put("searchNetworkFile", new Runnable() {
            @Override
            public void run() {
                // Reuses the same streaming listener as loadFileList, so parsed search hits also
                // arrive through newFileInfoCallback.
                GroupParserMonitor.getInstance().registerListener(mFileNewItem);
          
                searchCallback(null, null, 0);
                UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                UserInfo sUserInfo = sUserPre.getUserInfo();
                String sid = sUserInfo.getSid();
                String uid = sUserInfo.getUid();
                try {
                    SearchFile searchFile = mNornevikClientHttpApi.searchNetworkFile(uid, sid, keywords, startNumber, lengthNumber, matchMode, searchScope, basePath);
                    searchCallback(null, searchFile, 100);
                    // Saved only after the success callback has returned; a failure skips the
                    // save.
                    sUserPre.save();
                } catch (NornevikCredentialsException e) {
                    searchCallback(new MessagingException(3), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    searchCallback(new MessagingException(4), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikParseException", e);
                } catch (JSONException e) {
                    searchCallback(new MessagingException(5), null, 0);
                    Log.error(TAG, "searchNetworkFile JSONException", e);
                } catch (NornevikException e) {
                    searchCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "searchNetworkFile NornevikException", e);
                } catch (IOException e) {
                    searchCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "searchNetworkFile IOException", e);
                }finally {
                    GroupParserMonitor.getInstance().unregisterListener(mFileNewItem);
                }
            }
        });
    }
    
    /**
     * Success is reported with a non-null MessagingException and progress 100, so listeners must
     * tell success from failure by progress rather than by a null result.
     */
    private void loginCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loginCallback(result, progress);
        }
    }
    
    /**
     * Passes the app's version name with the credentials. A null result or nonzero errno reports
     * progress 0.
     */
    public void login(final String user, final String pwd) {
        put("login", new Runnable() {
            public void run() {
                try {
                    loginCallback(null, 0);
                    String versionName = Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext());
                    UserInfo sUserInfo = mNornevikClientHttpApi.login(user, pwd, versionName);
                    if (sUserInfo == null || sUserInfo.getErrno() != 0) {
                        loginCallback(new MessagingException(sUserInfo), 0);
                    }else{
                        // Sets the name and password on the returned UserInfo and then saves the
                        // preference.
                        UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                        sUserInfo.setUsername(user);
                        sUserInfo.setUserPassword(pwd);
                        sUserPre.save();
                        loginCallback(new MessagingException(sUserInfo), 100);
                    }
                } catch (NornevikCredentialsException e) {
                    loginCallback(new MessagingException(3), 0);
                    Log.error(TAG, "login NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    loginCallback(new MessagingException(4), 0);
                    Log.error(TAG, "login NornevikParseException", e);
                } catch (JSONException e) {
                    loginCallback(new MessagingException(5), 0);
                    Log.error(TAG, "login JSONException", e);
                } catch (NornevikException e) {
                    loginCallback(new MessagingException(6), 0);
                    Log.error(TAG, "login NornevikException", e);
                } catch (IOException e) {
                    loginCallback(new MessagingException(1), 0);
                    Log.error(TAG, "login IOException", e);
                }
            }
        });
    }
    
    /**
     * Start and success both pass a null result; failures pass the server's code or a fixed one.
     */
    private void registerCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.registerCallback(result, progress);
        }
    }
    
    /**
     * Hashes the password with MD5 from its default-charset bytes before sending it, and adds the
     * device IMEI and channel number that Common reads.
     */
    public void register(final String user, final String pwd) {
        put("register", new Runnable() {
            public void run() {
                try {
                    registerCallback(null, 0);
                    String imei = Common.getIMEI(mContext);
                    String channelNo = Common.getChannelNo(mContext);
                    String md5Pwd = Common.encryption("MD5", pwd.getBytes());
                    int result = mNornevikClientHttpApi.register(user, md5Pwd, imei, channelNo);
                    // Zero means success; any other value is passed on unchanged as the error
                    // code.
                    if (result == 0) {
                        registerCallback(null, 100);
                    }else {
                        registerCallback(new MessagingException(result), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    registerCallback(new MessagingException(3), 0);
                    Log.error(TAG, "register NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    registerCallback(new MessagingException(4), 0);
                    Log.error(TAG, "register NornevikParseException", e);
                } catch (JSONException e) {
                    registerCallback(new MessagingException(5), 0);
                    Log.error(TAG, "register JSONException", e);
                } catch (NornevikException e) {
                    registerCallback(new MessagingException(6), 0);
                    Log.error(TAG, "register NornevikException", e);
                } catch (IOException e) {
                    registerCallback(new MessagingException(1), 0);
                    Log.error(TAG, "register IOException", e);
                } catch (NoSuchAlgorithmException e) {
                    registerCallback(new MessagingException(1), 0);
                    Log.error(TAG, "register NoSuchAlgorithmException", e);
                }
            }
        });
    }
    
    private void logoutCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.logoutCallback(result, progress);
        }
    }
    
    /**
     * Sends the sid and uid exactly as the caller passes them; the stored user info is not read or
     * saved here.
     */
    public void logout(final String sid, final String uid) {
        put("logout", new Runnable() {
            public void run() {
                try {
                    logoutCallback(null, 0);
                    mNornevikClientHttpApi.logout(sid, uid);
                    logoutCallback(null, 100);
                } catch (NornevikCredentialsException e) {
                    logoutCallback(new MessagingException(3), 0);
                    Log.error(TAG, "logout NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    logoutCallback(new MessagingException(4), 0);
                    Log.error(TAG, "logout NornevikParseException", e);
                } catch (JSONException e) {
                    logoutCallback(new MessagingException(5), 0);
                    Log.error(TAG, "logout JSONException", e);
                } catch (NornevikException e) {
                    logoutCallback(new MessagingException(6), 0);
                    Log.error(TAG, "logout NornevikException", e);
                } catch (IOException e) {
                    logoutCallback(new MessagingException(1), 0);
                    Log.error(TAG, "logout IOException", e);
                }
            }
        });
    }
    
    /**
     * Sends device and version values with no callbacks. Any exception, including runtime ones, is
     * only logged.
     */
    public void statisticsOpen() {
        put("statisticsOpen", new Runnable() {
            public void run() {
                try {
                    String imei = Common.getIMEI(mContext);
                    String soft = String.valueOf(Common.getSoftwareVersionCode(mContext));
                    String channel = Common.getChannelNo(mContext);
                    mNornevikClientHttpApi.statisticsOpen(imei, soft, channel);
                } catch (Exception e) {
                    Log.error(TAG, "statisticsOpen", e);
                }
            }
        });
    }
    
    /**
     * Carries only a result and progress, with no data.
     */
    private void getAccountInfoCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.accountInfoCallback(result, progress);
        }
    }
    
    /**
     * The value returned by getAccountInfo is not used here; listeners learn only whether the
     * request succeeded.
     */
    public void getAccountInfo(final String uid, final String sid) {
        put("getAccountInfo", new Runnable() {
            public void run() {
                try {
                    getAccountInfoCallback(null, 0);
                    mNornevikClientHttpApi.getAccountInfo(uid, sid);
                    getAccountInfoCallback(null, 100);
                } catch (NornevikCredentialsException e) {
                    getAccountInfoCallback(new MessagingException(3), 0);
                    Log.error(TAG, "getAccountInfo NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    getAccountInfoCallback(new MessagingException(4), 0);
                    Log.error(TAG, "getAccountInfo NornevikParseException", e);
                } catch (JSONException e) {
                    getAccountInfoCallback(new MessagingException(5), 0);
                    Log.error(TAG, "getAccountInfo JSONException", e);
                } catch (NornevikException e) {
                    getAccountInfoCallback(new MessagingException(6), 0);
                    Log.error(TAG, "getAccountInfo NornevikException", e);
                } catch (IOException e) {
                    getAccountInfoCallback(new MessagingException(1), 0);
                    Log.error(TAG, "getAccountInfo IOException", e);
                }
            }
        });
    }
    
    /**
     * Start is (null, null, 0) and success passes the code with 100.
     */
    private void authCodeCallback(MessagingException result, String authCode, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.authCodeCallback(result, authCode, progress);
        }
    }
    
    public void getAuthCode(final String uid, final String sid) {
        put("getAuthCode", new Runnable() {
            public void run() {
                try {
                    authCodeCallback(null, null, 0);
                    String sAuthCode = mNornevikClientHttpApi.getAuthCode(uid, sid);
                    // The preference is saved before listeners are told of success.
                    AppInitializer.getInstance().getUserInfoPreference().save();
                    authCodeCallback(null, sAuthCode, 100);
                } catch (NornevikCredentialsException e) {
                    authCodeCallback(new MessagingException(3), null, 0);
                    Log.error(TAG, "getAuthCode NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    authCodeCallback(new MessagingException(4), null, 0);
                    Log.error(TAG, "getAuthCode NornevikParseException", e);
                } catch (JSONException e) {
                    authCodeCallback(new MessagingException(5), null, 0);
                    Log.error(TAG, "getAuthCode JSONException", e);
                } catch (NornevikException e) {
                    authCodeCallback(new MessagingException(6), null, 0);
                    Log.error(TAG, "getAuthCode NornevikException", e);
                } catch (IOException e) {
                    authCodeCallback(new MessagingException(1), null, 0);
                    Log.error(TAG, "getAuthCode IOException", e);
                }
            }
        });
    }
    
    /**
     * Fired with progress 0 for each thumbnail that is ready, then once with a null file and 100
     * when the batch ends.
     */
    private void loadThumbnailCallBack(MessagingException result, File file, int type, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.loadThumbnailCallBack(result, file, type, progress);
        }
    }
    
    /**
     * Replaces any earlier thumbnail command that is still queued or running. The caller's map is
     * cleared on every exit once the command runs, so it must not be reused afterwards. Each
     * entry's download host comes from the stored user info, while uid and sid from the arguments
     * go into each URL.
     */
    public void loadThumbnail(final String uid, final String sid,final HashMap<Integer, FileInfo> map,final int type,final String saveLocalPath) {
        removeCommand(COMMAND_LOADTHUMBNAIL);
        put("loadThumbnail", COMMAND_LOADTHUMBNAIL, new Runnable() {
            public void run() {
                if (mcancel == true) {
                    map.clear();
                    return;
                }
                try {
                    FileOutputStream sFileOutputStream = null;
                    UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
                    Common.createFolder(saveLocalPath);
                    HttpDownloader mHttpDownloader;
                    File file = null;
                    Iterator<Map.Entry<Integer,FileInfo>> sIterator = map.entrySet().iterator();
                    FileInfo sInfo;
                    // The type is written into the query string with %s, and the gcid is appended
                    // directly after "gcid=".
                    String path = String.format("/thumbnail?kt=kanbox2&type=%s&gcid=", type);
                    // The prefix is part of the file name, not a folder. Example: saveLocalPath
                    // "/sd/thumb" and gcid "ab12" give "/sd/thumb/KTab12.jpg", or
                    // "/sd/thumb/KT2ab12.jpg" for the 1024x768 type.
                    String localPath = saveLocalPath + "/";
                    if(type == Const.THUMBNAIL_TYPE_1024X768){
                        localPath += "KT2";
                    }else{
                        localPath += "KT";
                    }
                    // Resolves to the canonical saveLocalPath, the only folder isInFolder accepts.
                    File thumbnailDir = new File(localPath).getParentFile().getCanonicalFile();
                    String userinfo = "&userid=" + uid + "&sessionid=" + sid;
                    String url = null;
                    String gcid;
                    int index;
                    while (sIterator.hasNext()) {
                        if (mcancel == true) {
                            map.clear();
                            return;
                        }
                        sInfo = sIterator.next().getValue();
                        gcid= sInfo.getGcid();
                        url = sUserInfo.getOneDownLoadUrl(sInfo.getHostId());
                        index = url.indexOf('/', 7);
                        if(index > -1){
                            url = url.substring(0, index) + path + gcid + "&path=" + URLEncoder.encode(sInfo.getFullPath()) + userinfo;
                            file = new File(localPath + gcid + ".jpg");
                            // Skips any entry whose file would not sit directly in the thumbnail
                            // folder. Example: a gcid containing "/" or ".." makes the canonical
                            // parent differ.
                            if (!isInFolder(file, thumbnailDir)) {
                                Log.error(TAG, "loadThumbnail invalid gcid", null);
                                continue;
                            }
                            // A non-empty file already on disk counts as cached and is reported
                            // without any download.
                            if(!file.exists() || file.length() <= 0){
                                // up to three download attempts per thumbnail
                                int i = 1;
                                // Another attempt follows only after an exception or a zero-byte
                                // result; FileOutputStream truncates the file on each new attempt.
                                for (; i < 4; i++) {
                                    if (mcancel == true) {
                                        map.clear();
                                        return;
                                    }
                                    try {
                                        sFileOutputStream = new FileOutputStream(file);
                                        mHttpDownloader = NornevikClientHttpApi.getInstance().downloadFile(url, null);
                                        long size = mHttpDownloader.download(sFileOutputStream, 0);
                                        // Nulled after closing so the finally block does not close
                                        // it a second time.
                                        sFileOutputStream.close();
                                        sFileOutputStream = null;
                                        if (mcancel == true) {
                                            map.clear();
                                            return;
                                        }
                                        // A positive size counts as success and is reported at
                                        // once; a zero size falls through to the next attempt.
                                        if(size > 0){
                                            loadThumbnailCallBack(null, file, type, 0);
                                            file = null;
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        // A partly written file is deleted so it is not mistaken
                                        // later for a cached thumbnail.
                                        if (file != null && file.exists()) {
                                            file.delete();
                                        }
                                        Log.error(TAG, url, ex);
                                    } finally {
                                        // An IOException thrown by this close escapes the attempt
                                        // loop and reaches the outer handler, ending the whole
                                        // command with code 1.
                                        if (sFileOutputStream != null) {
                                            sFileOutputStream.close();
                                        }
                                    }
                                }
                            }else{
                                loadThumbnailCallBack(null, file, type, 0);
                            }
                        }
                    }
                    // Sent even when some entries were skipped or failed all three attempts;
                    // listeners get no per-file failure notice.
                    loadThumbnailCallBack(null, null, type, 100);
                } catch (FileNotFoundException e) {
                    loadThumbnailCallBack(new MessagingException(0), null, type, 0);
                    Log.error(TAG, "loadThumbnail FileNotFoundException", e);
                } catch (IOException e) {
                    loadThumbnailCallBack(new MessagingException(1), null, type, 0);
                    Log.error(TAG, "loadThumbnail IOException", e);
                } finally {
                    // Clears the caller's map on normal completion and on every caught or uncaught
                    // exception.
                    map.clear();
                }
            }
        });
    }
    
    
    /**
     * Canonicalizes the file, resolving "..", "." and symbolic links, then compares its parent
     * with a folder that must already be canonical. A file with no parent gives false.
     */
    private static boolean isInFolder(File file, File canonicalFolder) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(canonicalFolder);
    }
    
    /**
     * Start passes (null, 0); success passes (null, 100).
     */
    private void renameFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.renameFileCallBack(result, progress);
        }
    }
    
    public void renameFile(final String fullPath, final String newName, final int isDir) {
        put("renameFile", new Runnable() {
            public void run() {
                try {
                    renameFileCallback(null, 0);
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    // Here the sid comes before the uid, the reverse of the order used by
                    // deleteFile, moveFile and copyFile.
                    int errNo = mNornevikClientHttpApi.rename(sUserInfo.getSid(), sUserInfo.getUid(), fullPath, newName, isDir);
                    sUserPre.save();
                    // A nonzero number from the server becomes the error code unchanged.
                    if (errNo == 0) {
                        renameFileCallback(null, 100);
                    }else{
                        renameFileCallback(new MessagingException(errNo), 0);
                    }
                } catch (NornevikCredentialsException e) {
                    renameFileCallback(new MessagingException(3), 0);
                    Log.error(TAG, "renameFile NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    renameFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "renameFile NornevikParseException", e);
                } catch (JSONException e) {
                    renameFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "renameFile JSONException", e);
                } catch (NornevikException e) {
                    renameFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "renameFile NornevikException", e);
                } catch (IOException e) {
                    renameFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "renameFile IOException", e);
                }
            }
        });
    }
    
    /**
     * Same start, success and failure shape as the other file-operation callbacks.
     */
    private void deleteFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.deleteFileCallBack(result, progress);
        }
    }
    
    /**
     * Deletes the listed files on the server. The caller's list is cleared in finally, so it must
     * not be reused after the command runs.
     */
    public void deleteFile(final ArrayList<FileInfo> fList) {
        put("deleteFile", new Runnable() {
            public void run() {
                try {
                    deleteFileCallback(null, 0);
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    UserSpaceInfo mUserSpaceInfo = mNornevikClientHttpApi.delete(sUserInfo.getUid(), sUserInfo.getSid(), fList);
                    sUserPre.save();
                    if (mUserSpaceInfo == null || mUserSpaceInfo.getErrno() != 0) {
                        // A null response maps to code 6; otherwise the server's errno is passed
                        // on.
                        deleteFileCallback(new MessagingException(mUserSpaceInfo == null ? 6 : mUserSpaceInfo.getErrno()), 0);
                    }else{
                        deleteFileCallback(null, 100);
                    }
                } catch (NornevikCredentialsException e) {
                    deleteFileCallback(new MessagingException(3), 0);
                    Log.error(TAG, "deleteFile NornevikCredentialsException", e);
                } catch (NornevikParseException e) {
                    deleteFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "deleteFile NornevikParseException", e);
                } catch (JSONException e) {
                    deleteFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "deleteFile JSONException", e);
                } catch (NornevikException e) {
                    deleteFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "deleteFile NornevikException", e);
                } catch (IOException e) {
                    deleteFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "deleteFile IOException", e);
                } catch (Exception e) {
                    deleteFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "deleteFile IOException", e);
                }finally {
                    fList.clear();
                }
            }
        });
    }
    
    /**
     * Carries only a result and progress, with no data.
     */
    private void moveFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.moveFileCallBack(result, progress);
        }
    }
    
    /**
     * Moves the listed items into path. The caller's list is cleared when the command finishes,
     * whatever the outcome.
     */
    public void moveFile(final ArrayList<FileInfo> fList,final String  path) {
        put("moveFile", new Runnable() {
            public void run() {
                try {
                    moveFileCallback(null, 0);
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    int errNo = mNornevikClientHttpApi.move(sUserInfo.getUid(), sUserInfo.getSid(), fList, path);
                    sUserPre.save();
                    // Zero means success; any other errNo becomes the error code unchanged.
                    if (errNo == 0) {
                        moveFileCallback(null, 100);
                    }else{
                        moveFileCallback(new MessagingException(errNo), 0);
                    }
                } catch (NornevikParseException e) {
                    moveFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "moveFile NornevikParseException", e);
                } catch (JSONException e) {
                    moveFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "moveFile JSONException", e);
                } catch (NornevikException e) {
                    moveFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "moveFile NornevikException", e);
                } catch (IOException e) {
                    moveFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "moveFile IOException", e);
                }finally {
                    fList.clear();
                }
            }
        });
    }
    
    /**
     * Carries only a result and progress, with no data.
     */
    private void copyFileCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.copyFileCallBack(result, progress);
        }
    }
    
    /**
     * Copies the listed items into toDirPath; errors map as in deleteFile, and the list is cleared
     * in finally.
     */
    public void copyFile(final ArrayList<FileInfo> fList,final String  toDirPath) {
        put("copyFile", new Runnable() {
            public void run() {
                try {
                    copyFileCallback(null, 0);
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    UserSpaceInfo mUserSpaceInfo = mNornevikClientHttpApi.copy(sUserInfo.getUid(), sUserInfo.getSid(), fList, toDirPath);
                    sUserPre.save();
                    if (mUserSpaceInfo == null || mUserSpaceInfo.getErrno() != 0) {
                        // A null response maps to code 6; otherwise the server's errno is passed
                        // on.
                        copyFileCallback(new MessagingException(mUserSpaceInfo == null ? 6 : mUserSpaceInfo.getErrno()), 0);
                    }else{
                        copyFileCallback(null, 100);
                    }
                } catch (NornevikParseException e) {
                    copyFileCallback(new MessagingException(4), 0);
                    Log.error(TAG, "copyFile NornevikParseException", e);
                } catch (JSONException e) {
                    copyFileCallback(new MessagingException(5), 0);
                    Log.error(TAG, "copyFile JSONException", e);
                } catch (NornevikException e) {
                    copyFileCallback(new MessagingException(6), 0);
                    Log.error(TAG, "copyFile NornevikException", e);
                } catch (IOException e) {
                    copyFileCallback(new MessagingException(1), 0);
                    Log.error(TAG, "copyFile IOException", e);
                }finally {
                    fList.clear();
                }
            }
        });
    }
    
    /**
     * Carries only a result and progress, with no data.
     */
    private void makeDirCallback(MessagingException result, int progress) {
        for (NornevikListener listener : mListeners) {
            listener.makeDirCallBack(result, progress);
        }
    }
    
    /**
     * Creates the directory at fullPath for the stored user; the preference is saved whether or
     * not the server succeeds.
     */
    public void makeDirFile(final String fullPath) {
        put("makeDirFile", new Runnable() {
            public void run() {
                try {
                    makeDirCallback(null, 0);
                    UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
                    UserInfo sUserInfo = sUserPre.getUserInfo();
                    int errNo = mNornevikClientHttpApi.makeDir(sUserInfo.getSid(), sUserInfo.getUid(), fullPath);
                    sUserPre.save();
                    if (errNo == 0) {
                        makeDirCallback(null, 100);
                    }else{
                        // Any nonzero errNo collapses to code 7, unlike rename and move, which
                        // pass the server's number through.
                        makeDirCallback(new MessagingException(7), 0);
                    }
                } catch (NornevikParseException e) {
                    makeDirCallback(new MessagingException(4), 0);
                    Log.error(TAG, "makeDirFile NornevikParseException", e);
                } catch (JSONException e) {
                    makeDirCallback(new MessagingException(5), 0);
                    Log.error(TAG, "makeDirFile JSONException", e);
                } catch (NornevikException e) {
                    makeDirCallback(new MessagingException(6), 0);
                    Log.error(TAG, "makeDirFile NornevikException", e);
                } catch (IOException e) {
                    makeDirCallback(new MessagingException(1), 0);
                    Log.error(TAG, "makeDirFile IOException", e);
                }
            }
        });
    }
    
    /**
     * One queued unit of work. A null listener means the command always runs, and what stays -1
     * unless a tag is given. run sets runnable to null after the command finishes.
     */
    private static class Command {
        public String description;
        public NornevikListener listener;
        public Runnable runnable;
        public int what = -1;

        @Override
        public String toString() {
            // The description set by put, so a logged or inspected command shows which operation
            // it is.
            return description;
        }
    }
    
}
