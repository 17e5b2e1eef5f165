/*
 * An activity that browses local storage one directory at a time and hands chosen files to
 * TaskController for upload to serverPath. bindData rebuilds the list in a fixed order: first a
 * "go up" row, derived from currLocalPath or from the clicked row, then all folders, then all
 * files. currentAccessedItem works as a stack of scroll positions: one is pushed on entering a
 * folder and popped on going back. An upload request returns a task batch on taskHandler, and
 * upload(ArrayList) walks that batch from currUploadIndex. The walk pauses at the
 * server-file-exists dialog and resumes through HANDLER_UPLOAD_NEXT, then passes the accepted
 * tasks to NornevikService in one call.
 */
package com.nornevik.wp.selector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.LocalFileInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.R;
import com.nornevik.wp.TaskController;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.adapter.LocalFileListAdapter;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.Util;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * The activity is the listener for its own buttons, dialogs, list clicks and scrolling, so each
 * callback first works out which view or dialog fired.
 */
public class SelectFile extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /*
     * Constants
     */

    private static final int DIALOG_SDCARD_ERROR = 1;
    
    private static final int DIALOG_RENAME = 2;

    /**
     * Shown from taskHandler when the batch arrives flagged with "gprs"; its continue button
     * resumes the batch through upload(mTasks).
     */
    private static final int DIALOG_GPRS_PROMPT = 3;

    /**
     * Shown by upload(ArrayList) when a task's node already exists; the dialog is built once, and
     * onPrepareDialog refills it with the pending task's file name.
     */
    private static final int DIALOG_SERVER_FILE_EXISTS = 4;

    /**
     * Directory currently listed. It starts at Const.SDCARD, onCreate may replace it with the
     * saved preference path, and onDestroy writes it back to that preference.
     */
    private String                                   currLocalPath         = Const.SDCARD;
    /**
     * Path last picked by a row click or a context menu; preRename uses it as the source file of a
     * rename.
     */
    private String filePath = "";
    /**
     * Position in mTasks where the next pass of upload(ArrayList) starts. It is incremented before
     * each task is handled, so after a dialog pause the walk resumes just past the task that
     * caused it. It is reset to 0 at the end of a pass and when a new batch arrives.
     */
    private int currUploadIndex;
    /**
     * Remembered answer for tasks whose file already exists on the server. 0 means ask each time,
     * UPLOAD_COVER adds such tasks without asking, and UPLOAD_KEEP skips them. It is set only when
     * the dialog's checkbox is ticked.
     */
    private int currUploadOperation;
    /**
     * Task that opened the file-exists dialog; onPrepareDialog shows its fileName, and the cover
     * button adds it to needAddTasks.
     */
    private NornevikContent.Task currUploadTask;


    private LocalFileListAdapter localFileListAdapter;

    private ListView             localFileListView;

    /**
     * tvFileSelectedCount is bound to the title layout's net_mode view and shows the text built by
     * setSelectedCount.
     */
    private TextView             tvFileSelectedCount,tvTitle;

    private Button               btnChoiceMode, btnSelectAll, btnAntiSelect, btnCloseSelect;

    /**
     * Content view of the file-exists dialog, inflated once in onCreate and reused each time the
     * dialog is prepared.
     */
    private View       promptViewFileExists;

    private AlertDialog dialog_rename;

    private AlertDialog dialog_gprs_prompt;

    /**
     * Bar with the select-all, invert, close and upload buttons. onKeyDown reads its visibility to
     * decide whether the menu key is swallowed.
     */
    protected LinearLayout       operationlayout;

    private UserInfoPreference mUserInfoPre;

    private MenuItem miMultiple;

    /**
     * Set and cleared only by connectionStateChanged. While it is true, uploads show a network
     * error toast and the multi-select entry points stay disabled.
     */
    private boolean  isDisconnected;

    /**
     * Batch received through taskHandler; upload(ArrayList) walks it and clears it when a pass
     * finishes.
     */
    private ArrayList<NornevikContent.Task> mTasks;

    /**
     * Values stored in currUploadOperation; 0 is kept for "no remembered answer".
     */
    private static final int        UPLOAD_COVER          = 1;

    private static final int        UPLOAD_KEEP           = 2;

    /**
     * Message code sent after the file-exists dialog is answered, so the current batch continues
     * from currUploadIndex.
     */
    private static final int HANDLER_UPLOAD_NEXT = 1;

    private Button               btnUpload;
    private AlertDialog          dialog_sdcard_error, dialog_server_file_exists;

    /**
     * renameFileName is the preset text of the rename dialog, and a rename is skipped when the
     * entered name equals it. serverPath is the upload destination, read from the launching
     * intent's "serverPath" extra.
     */
    private String               renameFileName        = "", serverPath;

    /**
     * Number of folder rows in the current listing, not counting the up row. openOperationPanel
     * compares it with the row count to find out whether any file rows exist.
     */
    private int                  dirCount              = 0;

    /**
     * Stack of top-row positions. A value is pushed when a folder is entered and popped to restore
     * the scroll position when the up row or the back key returns.
     */
    private ArrayList<Integer>   currentAccessedItem;

    /**
     * Top visible row, kept current by onScroll.
     */
    private int                  firstVisibleItem      = 0;

    /**
     * Up row of the current listing, or null when there is none. The back key navigates to it, and
     * preRename relists with it.
     */
    private LocalFileInfo mLocalFileInfo;

    /**
     * Layout of the rename dialog, inflated once in controlInit.
     */
    private View renameView;

    private TextView             tvLocalCurrPath;
    /**
     * Task type from the latest batch message; the GPRS dialog's continue button resumes only when
     * it equals TYPE_UPLOAD.
     */
    private int mState;

    /**
     * The handler is created on the main thread with the activity, so upload(ArrayList) and the
     * dialogs it opens run on the UI thread even when a message comes from elsewhere.
     */
    Handler taskHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // needAddTasks is not emptied after a batch reaches the service, so clearing it
                // here keeps the previous batch from being added again. A batch whose prompt was
                // dismissed leaves its index and answer behind, so both start over here too.
                case TaskController.HANDLER_GPRS_PROMPT:
                     if(needAddTasks != null){
                         needAddTasks.clear();
                     }
                    currUploadIndex = 0;
                    currUploadOperation = 0;
                    // The "gprs" flag decides whether the user must confirm before the batch is
                    // walked; in both cases the task list comes from "data".
                    boolean isShow = msg.getData().getBoolean("gprs");
                    mState = msg.getData().getInt("type");
                    if (isShow) {
                        mTasks = msg.getData().getParcelableArrayList("data");
                        // 显示GPRS提示
                        showDialog(DIALOG_GPRS_PROMPT);
                    } else {
                        mTasks = msg.getData().getParcelableArrayList("data");
                        // When no prompt is needed, the batch is walked at once, starting at index
                        // 0.
                        upload(mTasks);
                    }
                    break;
                // Continues the same mTasks from currUploadIndex, using currUploadOperation as the
                // dialog answer left it.
                case HANDLER_UPLOAD_NEXT:
                    upload(mTasks);
                    break;
            }
        }
    };
    /**
     * Tasks accepted in the current pass. They come from upload(ArrayList) and from the dialog's
     * cover button, and go to NornevikService in a single call.
     */
    private ArrayList<NornevikContent.Task> needAddTasks = new ArrayList<NornevikContent.Task>();


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView and setFeatureInt after it, or the
        // custom title layout does not apply. The title views found next live in that title
        // layout.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.file_list_local);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.file_list_title);

        tvFileSelectedCount = (TextView) this.findViewById(R.id.net_mode);
        tvTitle = (TextView) this.findViewById(R.id.app_title);

        tvTitle.setText(R.string.select_file_title);
        promptViewFileExists = LayoutInflater.from(this).inflate(
                R.layout.prompt, null);


        // Must run before the adapter is attached, because it is what looks up localFileListView.
        controlInit();

        localFileListAdapter = new LocalFileListAdapter(this);
        localFileListView.setAdapter(localFileListAdapter);
        localFileListView.setOnItemClickListener(this);
        // Registers the activity as the context menu creator, so a long press reaches
        // onCreateContextMenu.
        localFileListView.setOnCreateContextMenuListener(this);
        // onScroll keeps firstVisibleItem up to date, and folder navigation pushes that value.
        localFileListView.setOnScrollListener(this);

        currentAccessedItem = new ArrayList<Integer>();
        firstVisibleItem = 0;
        mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
        String path = mUserInfoPre.getUserSettingInfo().getLocalFilePath();
        serverPath = this.getIntent().getStringExtra("serverPath");
        // The saved path is used only when it is non-empty, is not the filesystem root, and can be
        // listed. listFiles returns null for a missing, unreadable or non-directory path;
        // otherwise Const.SDCARD stays.
        if (path != null && !path.equals("") && !path.equals("/")
                && new File(path).listFiles() != null) {
            currLocalPath = path;
        }

        // First listing with no clicked row, so bindData derives the up row from the path string.
        bindData(currLocalPath, null);
        // Also resets the counter and disables upload when bindData returned early because the
        // card was missing or the directory could not be read.
        setSelectedCount(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // write current file path to preference
        mUserInfoPre.getUserSettingInfo().setLocalFilePath(currLocalPath);
        mUserInfoPre.save();
    }

    /**
     * bind data to local list
     */
    private void bindData(String path, LocalFileInfo item) {
        // The adapter is rebuilt from scratch. item is the row that was clicked, or null, and
        // decides how the up row is built. When the card is unavailable, the SD card dialog is
        // shown instead, and its OK button finishes the activity.
        if (Common.isSDCardAvailable()) {
            File f = new File(path);
            // listFiles gives null when the path is not a readable directory; in that case the
            // current rows stay in the adapter and only a toast appears.
            File[] files = f.listFiles();
            if (files == null) {
                showToast(R.string.open_dir_err);
            } else {
                // 按字符排序
                Arrays.sort(files, new Comparator<File>() {
                    // 按当前语言环境排序
                    Locale          locale    = getResources()
                                                      .getConfiguration().locale;
                    // Names are lowered with the locale and then compared with that locale's
                    // collator, so the language's alphabet decides the order and case differences
                    // do not.
                    RuleBasedCollator collator  = (RuleBasedCollator) Collator
                                                      .getInstance(locale);

                    @Override
                    public int compare(File f1, File f2) {
                        return collator.compare(
                                f1.getName().toLowerCase(locale), f2.getName()
                                        .toLowerCase(locale));
                    }
                });

                // Cleared here, after a successful listing, so that a failed listing above keeps
                // the old rows.
                localFileListAdapter.clear();
                dirCount = 0;

                // With no clicked row at the phone root there is no up row, and the back key then
                // falls through to the default handling.
                if (item == null && currLocalPath.equals(Const.PHONE_ROOT_DIR)) {
                    mLocalFileInfo = null;
                } else {
                    
                    Log.e("test", currLocalPath);
                    if (item == null) {
                        
                        // With no clicked row, the up row is cut from the path string. Example:
                        // "/mnt/sdcard/Music" gives path "/mnt/sdcard" and name "/sdcard", keeping
                        // the leading slash. Unless that path is the phone root, the parent path
                        // and parent name both become "/mnt".
                        String str = currLocalPath.substring(0, currLocalPath
                                .lastIndexOf("/"));
                        
                        LocalFileInfo finfo = new LocalFileInfo();
                        // File type 1 marks a folder row and 0 a file row; clicks, context menus
                        // and selection all branch on this value.
                        finfo.setFileType(1);
                        
                        finfo
                                .setFilePath(str.equals("") || str == null ? "/"
                                        : str);
                        finfo.setFileName(str.equals("") ? "/" : str
                                .substring(str.lastIndexOf("/")));
                        if (!str.equals(Const.PHONE_ROOT_DIR)) {
                            // An empty cut means the up row is the filesystem root. For example
                            // "/sdcard" gives an up row to "/", whose parent path and name are
                            // also "/".
                            if (str.equals("")) {
                                str = "/";
                            } else
                                str = str.substring(0, str.lastIndexOf("/"));
                            finfo.setParentFilePath(str.equals("")
                                    || str == null ? "/" : str);
                            
                            if (str.equals(""))
                                str = "/";
                            else{
                                str = str.substring(str
                                    .lastIndexOf("/"));
                            }
                            finfo.setParentFileName(str
                                    .equals("")
                                    || str == null ? "/"
                                    : str);
                        }
                        // IsClose false marks the up row, so clicking it pops the scroll stack
                        // instead of pushing.
                        finfo.setIsClose(false);
                        localFileListAdapter.addItem(finfo);
                        mLocalFileInfo = finfo;
                    } else if (!item.getFilePath()
                            .equals(Const.PHONE_ROOT_DIR)) {
                        LocalFileInfo finfo = new LocalFileInfo();
                        finfo.setFileType(1);
                        finfo.setFileName(item.getParentFileName());
                        finfo.setFilePath(item.getParentFilePath());

                        File currFile = new File(item.getParentFilePath());
                        if (currFile != null) {
                            File parentFile = currFile.getParentFile();
                            if (parentFile != null) {
                                finfo.setParentFileName(parentFile.getName());
                                finfo.setParentFilePath(parentFile.getPath());
                            }
                        }
                        finfo.setIsClose(false);
                        localFileListAdapter.addItem(finfo);
                        mLocalFileInfo = finfo;
                    } else {
                        mLocalFileInfo = null;
                    }
                }

                if (files != null) {
                    int i;

                    // add directory
                    for (i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            LocalFileInfo finfo = new LocalFileInfo();
                            finfo.setFileType(1);
                            finfo.setFileName(files[i].getName());
                            finfo.setFilePath(files[i].getPath());
                            // For folders the length field holds the child count, which is 0 when
                            // the folder cannot be listed.
                            finfo
                                    .setFileLength(files[i].listFiles() == null ? 0
                                            : files[i].listFiles().length);
                            // IsClose true marks an ordinary folder; entering it pushes the scroll
                            // position.
                            finfo.setIsClose(true);
                            File parentFile = files[i].getParentFile();
                            finfo.setParentFileName(parentFile.getName());
                            finfo.setParentFilePath(parentFile.getPath());

                            localFileListAdapter.addItem(finfo);
                            dirCount++;
                        }
                    }

                    // add file
                    for (i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            LocalFileInfo finfo = new LocalFileInfo();
                            finfo.setFileType(0);
                            finfo.setFileName(files[i].getName());
                            finfo.setFilePath(files[i].getPath());
                            finfo.setFileLength(files[i].length());
                            finfo.setLastModified(files[i].lastModified());
                            File parentFile = files[i].getParentFile();
                            finfo.setParentFileName(parentFile.getName());
                            finfo.setParentFilePath(parentFile.getPath());

                            localFileListAdapter.addItem(finfo);

                        }
                    }
                    setSelectedCount(0);
                    // Only the last path segment is shown, with its slash, for example "/Music".
                    tvLocalCurrPath.setText(path
                            .substring(path.lastIndexOf("/")));
                }
            }
        } else {
            this.showDialog(DIALOG_SDCARD_ERROR);
        }
    }

    /*
     * List item click listener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // In multi-select mode only file rows toggle. The selection holds bare file names, and the
        // upload button later joins them to currLocalPath.
        if (localFileListAdapter.getCount() != 0) {
            LocalFileInfo item = (LocalFileInfo) localFileListAdapter
                    .getItem(position);
            if (item != null) {
                if (localFileListAdapter.getChoiceMode() == LocalFileListAdapter.CHOICE_MODE_MULTIPLE) {
                    // multi-choice, select file to set
                    if (item.getFileType() != 1) {
                        if (localFileListAdapter.getSelectedItems().contains(
                                item.getFileName())) {
                            localFileListAdapter.getSelectedItems().remove(
                                    item.getFileName());
                        } else {
                            localFileListAdapter.getSelectedItems().add(
                                    item.getFileName());
                        }
                        localFileListAdapter.reDataSetChanged();
                        setSelectedCount(localFileListAdapter.getSelectedCount());
                    }
                } else {
                    // single choice view
                    if (item.getFileType() == 1) {
                        // Folder click. The up row has IsClose false and restores the saved scroll
                        // row. A normal folder pushes the last recorded top row and shows the new
                        // listing from the top.
                        currLocalPath = item.getFilePath();
                        bindData(currLocalPath, item);

                        // set cursor
                        if (!item.getIsClose()) {
                            // go back
                            if (currentAccessedItem.size() > 0) {
                                localFileListView.setSelection(currentAccessedItem
                                        .get(currentAccessedItem.size() - 1));
                                currentAccessedItem.remove(currentAccessedItem
                                        .size() - 1);
                            }
                        } else {
                            // go forward
                            localFileListView.setSelection(0);
                            currentAccessedItem.add(firstVisibleItem);
                        }
                    } else if (item.getFileType() == 0) {
                        // upload the file
                        filePath = item.getFilePath();
                        // In single mode a file click uploads that one file at once, with no
                        // folder name.
                        upload(new String[] { filePath }, null);
                    }

                    // reset focus
                    localFileListView.setFocusable(true);
                }
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // Context menus appear only in single mode. For either row type, the item at index 1 of
        // the inflated menu is disabled while disconnected.
        if (localFileListAdapter.getChoiceMode() != LocalFileListAdapter.CHOICE_MODE_MULTIPLE) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            LocalFileInfo finfo = (LocalFileInfo) localFileListView
                    .getAdapter().getItem(info.position);
            if (finfo.getFileType() == 0) {
                // Recorded so that a rename started from this menu has a source path.
                filePath = finfo.getFilePath();
                menu.setHeaderTitle(finfo.getFileName());
                getMenuInflater().inflate(R.menu.local_file_list_menu, menu);
                
                // disable upload on net error
                if(isDisconnected){
                    menu.getItem(1).setEnabled(false);
                }
            } else if (finfo.getFileType() == 1) {
                filePath = finfo.getFilePath();
                menu.setHeaderTitle(finfo.getFileName());
                getMenuInflater().inflate(R.menu.local_dir_list_menu, menu);
                
                // disable upload on net error
                if(isDisconnected){
                    menu.getItem(1).setEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If the card has gone, the chosen action is dropped with a toast.
        if (!Common.isSDCardAvailable()) {
            showToast(R.string.sdcard_err);
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            LocalFileInfo finfo = (LocalFileInfo) localFileListView
                    .getAdapter().getItem(info.position);

            switch (item.getItemId()) {
                case R.id.menu_upload_local_file:
                    upload(new String[] { finfo.getFilePath() }, null);
                    break;
                case R.id.menu_upload_local_dir:
                    uploadDir(finfo);
                    break;
                case R.id.menu_open_local_dir:
                    openDir(finfo);
                    break;

                case R.id.menu_open_local_file:
                    Util.openFile(finfo.getFilePath(), this);
                    break;
            }
        }

        // The superclass result is returned even when a case above handled the item.
        return super.onContextItemSelected(item);
    }

    /**
     * Uploads only the folder's direct files; subfolders are left out with a warning toast, and
     * the folder's name goes to TaskController as dirName. An empty or unreadable folder gives a
     * toast and no upload.
     */
    private void uploadDir(LocalFileInfo info) {
        File f = new File(info.getFilePath());
        File[] files = f.listFiles();

        if (files == null || files.length == 0) {
            showToast(R.string.message_dir_null);
        } else {

            ArrayList<String> paths = new ArrayList<String>();
            boolean containDir = false;

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    containDir = true;
                } else {
                    paths.add(files[i].getPath());
                }
            }
            
            if (containDir) {
                showToast(R.string.message_upload_dir_warn);
            }

            upload(Common.formatList(paths), info.getFileName());
            
        }

    }

    /**
     * Entry point for path uploads. Null or empty input returns silently, and a disconnect gives a
     * toast. Otherwise TaskController.uploadDir receives the paths, the optional folder name,
     * serverPath and taskHandler, which is how the resulting batch reaches this activity.
     */
    private void upload(String[] filePath, String dirName) {

        if (filePath == null || filePath.length == 0)
            return;

        if (isDisconnected || filePath.length <= 0) {
            showToast(R.string.net_error);
        } else {

            TaskController.getInstance().uploadDir(filePath, dirName, serverPath, false, false, taskHandler);
        }
    }

    /*
     * Initial control
     */
    private void controlInit() {
        // Looks up the views of the content layout and wires the buttons to onClick.
        localFileListView = (ListView) findViewById(R.id.local_file_listview);

        tvLocalCurrPath = (TextView) findViewById(R.id.local_curr_path);
        btnChoiceMode = (Button) findViewById(R.id.btn_local_multichoice);
        btnChoiceMode.setOnClickListener(this);

        operationlayout = (LinearLayout) findViewById(R.id.linear_local_operation);

        // rename view
        renameView = LayoutInflater.from(this).inflate(R.layout.rename, null);

        btnSelectAll = (Button) findViewById(R.id.btn_local_select_all);
        btnAntiSelect = (Button) findViewById(R.id.btn_local_anti_select);
        btnCloseSelect = (Button) findViewById(R.id.btn_local_close_select);
        btnUpload = (Button) findViewById(R.id.btn_upload);

        btnSelectAll.setOnClickListener(this);
        btnAntiSelect.setOnClickListener(this);
        btnCloseSelect.setOnClickListener(this);
        btnUpload.setOnClickListener(this);

        // Upload starts disabled; setSelectedCount turns it on only once something is selected.
        btnUpload.setEnabled(false);
    }

    /*
     * Change layout
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    /*
     * Key event listener
     */
    @Override
    public boolean onKeyDown(int kCode, KeyEvent kEvent) {
        // In multi-select mode, back only closes the panel and returns false.
        boolean isDone = true;

        switch (kCode) {
            case KeyEvent.KEYCODE_BACK:
                if (localFileListAdapter.getChoiceMode() == LocalFileListAdapter.CHOICE_MODE_MULTIPLE) {
                    closeOperationPanel();
                    isDone = false;
                    break;
                }
                // With an up row, back navigates to it, pops the scroll stack and consumes the
                // key. At the phone root mLocalFileInfo is null, and the case falls through to the
                // menu key handling.
                if (mLocalFileInfo != null) {
                    currLocalPath = mLocalFileInfo.getFilePath();

                    bindData(currLocalPath, mLocalFileInfo);
                    // set cursor
                    if (currentAccessedItem != null
                            && currentAccessedItem.size() > 0) {
                        localFileListView.setSelection(currentAccessedItem
                                .get(currentAccessedItem.size() - 1));
                        currentAccessedItem.remove(currentAccessedItem.size()
                                - 1);
                    }
                    isDone = true;
                    break;
                }
                // at the top directory: handled like the menu key
            case KeyEvent.KEYCODE_MENU:
                // While the panel is visible the key is swallowed. Otherwise the menu key, and
                // back at the root, go to the superclass handling.
                if (operationlayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
            default:
                isDone = super.onKeyDown(kCode, kEvent);
                break;
        }

        return isDone;
    }

    /**
     * Set checked count in file mulitple mode
     */
    public void setSelectedCount(int count) {
        // The total is the adapter row count minus one, and the "count/" prefix is added only when
        // something is selected. Example: with 5 rows and 2 selected, the text is the count string
        // for 2, a slash, then the append string for 4. Upload is enabled exactly when count is
        // non-zero.
        String str = String.format(getString(R.string.message_selected_file_append), localFileListAdapter.getCount()
                - 1);
        if (count > 0) {
            str = String.format(getString(R.string.message_selected_file_count), count) + "/" + str;
        }
        tvFileSelectedCount.setText(str);
        if(count == 0){
            btnUpload.setEnabled(false);
        } else {
            btnUpload.setEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_menu, menu);
        // The multi-select item is kept so connectionStateChanged can toggle it later. The menu
        // may not exist yet when the connection changes, which is why that method checks for null.
        miMultiple = menu.findItem(R.id.menu_local_multiple);
        // disable menu when error
        if(isDisconnected){
            miMultiple.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean done = true;
        switch (item.getItemId()) {
            case R.id.menu_local_multiple:
                if(isDisconnected){
                    showToast(R.string.net_error);
                } else if (localFileListAdapter.getChoiceMode() == LocalFileListAdapter.CHOICE_MODE_SINGLE) {
                    openOperationPanel();
                }
                break;
            case R.id.menu_local_back:
                // The scroll stack is discarded because its positions belong to the directories
                // being left.
                currentAccessedItem.clear();
                currLocalPath = Const.SDCARD;
                bindData(currLocalPath, null);
                break;
            case R.id.menu_back_root:
                // back to nornevik
                finish();
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }

    /*
     * Button click listener
     */
    @Override
    public void onClick(View v) {
        // The same button opens or closes multi-select; opening is refused while disconnected.
        if (v == btnChoiceMode) {
            // multi choice
            if (isDisconnected) {
                showToast(R.string.net_error);
            } else if (localFileListAdapter.getChoiceMode() == LocalFileListAdapter.CHOICE_MODE_MULTIPLE) {
                closeOperationPanel();
            } else {
                openOperationPanel();
            }
        } else if (v == btnSelectAll) {
            // select all
            boolean isRoot = currLocalPath.equals(Const.SDCARD);
            // The select-all button toggles. If the selection already equals the row count minus
            // the up row (no up row is counted at Const.SDCARD), it clears; otherwise it selects
            // all, passing isRoot so the adapter knows whether row 0 is the up row.
            if (localFileListAdapter.getSelectedCount() != localFileListAdapter.getCount()
                    - (isRoot ? 0 : 1)) {
                localFileListAdapter.selectAllItems(isRoot);
            } else {
                localFileListAdapter.clearSelectedItems();
            }
            setSelectedCount(localFileListAdapter.getSelectedCount());
        } else if (v == btnAntiSelect) {
            // anti select
            if(localFileListAdapter.getSelectedCount() > 0){
                localFileListAdapter.antiSelectedItems(currLocalPath
                        .equals(Const.SDCARD));
            } else {
                localFileListAdapter.selectAllItems(currLocalPath
                        .equals(Const.SDCARD));
            }
            setSelectedCount(localFileListAdapter.getSelectedCount());
        } else if (v == btnCloseSelect) {
            // close select
            closeOperationPanel();
        } else if (v == btnUpload) {
            // upload
            if (localFileListAdapter.getSelectedCount() > 0) {
                // Each selected name is joined to currLocalPath to form a full path. A zero-length
                // file is replaced by an empty string before the array goes to upload.
                String[] selectedItems = new String[localFileListAdapter
                        .getSelectedCount()];
                for (int index = 0; index < localFileListAdapter
                        .getSelectedCount(); index++) {
                    selectedItems[index] = currLocalPath
                            + "/"
                            + localFileListAdapter.getSelectedItems().get(
                                    index);
                    File file = new File(selectedItems[index]);
                    if(file != null && file.length() == 0){
                        selectedItems[index] = "";
                    }
                }
                upload(selectedItems, null);
                // The panel closes after the request is handed off, which also resets the counter.
                closeOperationPanel();
            } else {
                showToast(R.string.message_no_file_selected);
            }
        }
    }

    /*
     * open operation panel
     */
    private void openOperationPanel() {
        // Multi-select opens only when at least one row is not a folder. noRename is true when the
        // folder count equals the row count, less the up row except at Const.SDCARD. With more
        // than five folders, the list jumps to row dirCount so the files come into view.
        boolean isRoot = currLocalPath.equals(Const.SDCARD);
        boolean noRename = isRoot ? (dirCount == localFileListAdapter
                .getCount()) : (dirCount == (localFileListAdapter.getCount() - 1));
        if (!noRename) {
            if (dirCount > 0) {
                if (dirCount > 5) {
                    localFileListView.requestFocusFromTouch();
                    localFileListView.setSelection(dirCount);
                    localFileListView.clearFocus();
                }
            }
            localFileListAdapter
                    .setChoiceMode(LocalFileListAdapter.CHOICE_MODE_MULTIPLE);
            
            operationlayout.setVisibility(View.VISIBLE);
        }
    }

    /*
     * close operation panel
     */
    private void closeOperationPanel() {
        // Returns to single mode, hides the panel, and resets the counter, which also disables
        // upload.
        localFileListAdapter
                .setChoiceMode(LocalFileListAdapter.CHOICE_MODE_SINGLE);
        operationlayout.setVisibility(View.GONE);
        setSelectedCount(0);
    }

    /*
     * Dialog click listener
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialogs are told apart by identity against the fields filled in onCreateDialog; OK on
        // the SD card error ends the activity.
        if (dialog == dialog_sdcard_error) {
            finish();
        } else if (dialog == dialog_rename) {
            EditText etDirName = (EditText) renameView
                    .findViewById(R.id.edit_rename);
            switch (which) {
                // BUTTON1 and BUTTON2 are the positive and negative buttons. A trimmed name longer
                // than 32 characters is refused, an unchanged name is skipped, and the field is
                // emptied after either button.
                case DialogInterface.BUTTON1:
                    String fileName = etDirName.getText().toString().trim();
                    if(fileName.length() > 32){
                        showToast(R.string.file_name_length_overflow);
                    } else if (!fileName.equals(renameFileName)) {
                        preRename(filePath, fileName);
                    }
                    etDirName.setText("");
                    break;
                case DialogInterface.BUTTON2:
                    etDirName.setText("");
                    break;
            }
        } else if (dialog == dialog_gprs_prompt) {
            // Continue resumes the stored batch only for upload-type batches; cancel does nothing
            // here.
            if (which == DialogInterface.BUTTON1) {
                switch (mState) {
                    case NornevikContent.Task.TYPE_UPLOAD:
                        if (mTasks.size() > 0) {
                            upload(mTasks);
                        }
                        break;
                }
            }
        } else if (dialog == dialog_server_file_exists) {
            CheckBox cb_promopt_checked = (CheckBox) dialog_server_file_exists
                    .findViewById(R.id.cb_promopt_checked);
            // The checkbox is read from the dialog. Ticked, it stores the answer for the rest of
            // the batch. Cover adds the pending task and resumes, while cancel skips it and
            // resumes. Resuming posts a handler message, so the walk continues after this click
            // callback returns.
            boolean isChecked = cb_promopt_checked.isChecked();
            switch (which) {
                case DialogInterface.BUTTON1:
                    // upload cover
                    if (isChecked) {
                        currUploadOperation = UPLOAD_COVER;
                    }
                    needAddTasks.add(currUploadTask);
                    taskHandler.sendEmptyMessage(HANDLER_UPLOAD_NEXT);
                    break;
                case DialogInterface.BUTTON2:
                    // upload next
                    if (isChecked) {
                        currUploadOperation = UPLOAD_KEEP;
                    }
                    taskHandler.sendEmptyMessage(HANDLER_UPLOAD_NEXT);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Before each showing, the current name is set and the text before the last dot is
            // selected, or all of it when there is no dot. Example: "report.pdf" selects "report".
            // A name longer than 32 characters has only its first 32 selected.
            case DIALOG_RENAME:
                EditText etDirName = (EditText) renameView
                        .findViewById(R.id.edit_rename);

                etDirName.setText(renameFileName);
                
                if(renameFileName.length() > 32){
                    etDirName.setSelection(0, 32);
                } else {
                    int dotPos = renameFileName.lastIndexOf('.');
                    if (dotPos == -1) {
                        dotPos = renameFileName.length();
                    }
                    etDirName.setSelection(0, dotPos);
                }

                dialog_rename.setView(renameView);
                break;
            case DIALOG_SERVER_FILE_EXISTS:
                // The message shows the pending task's file name.
                String str = currUploadTask.fileName;
                str = String.format(this.getString(R.string.uploadfile_server_exist), str);
                ((TextView) promptViewFileExists.findViewById(R.id.tv_promopt_text))
                        .setText(str);
                CheckBox cb_promopt_checked = (CheckBox) promptViewFileExists
                        .findViewById(R.id.cb_promopt_checked);
                int count = mTasks.size();
                // The "do the same" checkbox is hidden for a one-task batch, or when
                // currUploadIndex equals the batch size. That second case means the clash is on
                // the last task, since upload(ArrayList) has already counted it. Example: 3 tasks
                // with a clash on the third gives index 3, so the box is hidden.
                if (count == 1 || (count > 1 && currUploadIndex == count)) {
                    cb_promopt_checked.setVisibility(View.GONE);
                } else {
                    cb_promopt_checked.setVisibility(View.VISIBLE);
                    cb_promopt_checked.setText(R.string.uploadfile_do_same_operation);
                }
                dialog_server_file_exists.setView(promptViewFileExists);
                break;
        }
    }

    /*
     * Create dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is built once, and every button routes to onClick(DialogInterface,int). An
        // unknown id returns null.
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_SDCARD_ERROR:
                // SD card error dialog
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.sdcard_err).setPositiveButton(
                                R.string.dialog_btn_ok, this).create();
                dialog_sdcard_error = dialog;
                break;
            case DIALOG_RENAME:
                // rename dialog
                dialog = new AlertDialog.Builder(this).setTitle(R.string.rename)
                        .setView(renameView).setPositiveButton(
                                R.string.dialog_btn_ok, this).setNegativeButton(
                                R.string.dialog_btn_cancel, this).create();
                dialog_rename = dialog;
                break;
            case DIALOG_GPRS_PROMPT:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.net_prompt).setPositiveButton(
                                R.string.dialog_btn_continue, this).setNegativeButton(
                                R.string.dialog_btn_cancel, this).create();
                dialog_gprs_prompt = dialog;
                break;
            case DIALOG_SERVER_FILE_EXISTS:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setView(promptViewFileExists).setPositiveButton(
                                R.string.dialog_btn_cover, this)
                        .setNegativeButton(R.string.dialog_btn_cancel,
                                this).create();
                dialog_server_file_exists = dialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    private void showToast(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Records the top row so the next folder entry can push it onto currentAccessedItem.
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Checks run in order: empty name, then Common.isValidFileName, then reserved names through
     * Common.isSpecialFolderName on the base name. The source's extension is then appended if the
     * new name lacks it, and finally the name is checked against every row in the current listing.
     * The first failing check shows its toast and returns.
     */
    private void preRename(String filePath, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            showToast(R.string.message_make_dir_empty);
            return;
        }

        if (!Common.isValidFileName(fileName)) {
            showToast(R.string.message_invalid_folder_name);
            return;
        }

        String name = Common.getFileName(fileName);
        if (Common.isSpecialFolderName(name)) {
            showToast(R.string.message_keep_name_error);
            return;
        }
        // Keeps the original extension, so a file cannot lose its extension through a rename.
        String renameExt = Common.getFileExte(filePath);
        if (renameExt.length() > 0 && !fileName.endsWith(renameExt)) {
            fileName = fileName + renameExt;
        }

        Iterator<LocalFileInfo> iterator = localFileListAdapter.getAllItem().iterator();
        while (iterator.hasNext()) {
            LocalFileInfo finfo = iterator.next();
            if (finfo.getFileName().equals(fileName)) {

                String str = String.format(getString(R.string.rename_exists),
                                    finfo.getFileName());
                Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // rename
        File srcFile = new File(filePath);
        String parent = srcFile.getParent();
        File destFile = new File(parent, fileName);
        // The new name sits in the same parent folder as the source.
        srcFile.renameTo(destFile);

        // refresh list
        bindData(currLocalPath, mLocalFileInfo);
    }

    /**
     * Same navigation as a folder click: the up row pops the saved scroll position, and a normal
     * folder pushes the current top row.
     */
    private void openDir(LocalFileInfo info) {
        currLocalPath = info.getFilePath();
        bindData(currLocalPath, info);
        // set cursor
        if (!info.getIsClose()) {
            // go back
            if (currentAccessedItem.size() > 0) {
                localFileListView.setSelection(currentAccessedItem
                        .get(currentAccessedItem.size() - 1));
                currentAccessedItem.remove(currentAccessedItem.size() - 1);
            }
        } else {
            // go forward
            localFileListView.setSelection(0);
            currentAccessedItem.add(firstVisibleItem);
        }

    }

    @Override
    public void connectionStateChanged(int state) {
        // A state of -1 is treated as disconnected. It disables the multi-select menu item and
        // leaves multi-select mode. Any other state re-enables the item, but only after a
        // disconnect, so repeated states change nothing.
        if (state == -1) {
            if (!isDisconnected) {
                if(miMultiple != null){
                    miMultiple.setEnabled(false);
                }
                isDisconnected = true;
            }
            
            if (localFileListAdapter.getChoiceMode() == LocalFileListAdapter.CHOICE_MODE_MULTIPLE) {
                closeOperationPanel();
            }
        } else if (isDisconnected) {
            isDisconnected = false;
            if(miMultiple != null){
                miMultiple.setEnabled(true);
            }
        }
    }

    /**
     * Walks the batch from currUploadIndex. A task whose node exists is asked about (answer 0),
     * added (cover) or skipped (keep); any other task is added. A question stops the walk until
     * HANDLER_UPLOAD_NEXT resumes it. Example: A, B existing, C. A is added, the index becomes 2
     * and the dialog shows. Cover adds B, the walk resumes at 2 and adds C, and [A, B, C] is sent.
     */
    private void upload(ArrayList<NornevikContent.Task> tasks) {
        for (int i = currUploadIndex; i < tasks.size(); i++) {
            currUploadIndex++;
            NornevikContent.Task sTask = tasks.get(i);
            if(sTask != null){
                if (NornevikContent.File.fileExist(this, sTask.nodeID)) {
                    switch (currUploadOperation) {
                        case 0:
                            // show dialog
                            currUploadTask = sTask;
                            showDialog(DIALOG_SERVER_FILE_EXISTS);
                            return;
                        case UPLOAD_COVER:
                            needAddTasks.add(tasks.get(i));
                            break;
                        default:
                            // upload next
                            break;
                    }
                } else {
                    needAddTasks.add(sTask);
                }
            }
        }
        // The service is called once per finished batch, and only when at least one task was
        // accepted.
        if(needAddTasks.size() > 0){
            NornevikService.addUploadTask(this, needAddTasks);
            Toast.makeText(this, R.string.message_uploaded,
                    Toast.LENGTH_SHORT).show();
        }
        // The index, the remembered answer and the pending task are reset, and the batch is
        // cleared, so the next batch starts fresh.
        currUploadIndex = 0;
        currUploadOperation = 0;
        currUploadTask = null;
        mTasks.clear();
    }

}
