/*
 * Shows one tab of transfer tasks (download, upload or completed, picked by the launching intent's
 * "tab" extra), loading rows from the Task content provider into a TaskListAdapter. While started,
 * it listens to the DownloadTask and UploadTask singletons. Their callbacks are filtered by
 * tabType and turned into messages for mHandler, which updates row progress, the title text or
 * reloads the list. onResume also polls the singletons directly. Start, pause and delete come from
 * row taps, a context menu or a multi-choice panel, and all go through taskOperation. Download and
 * upload tasks are handed to NornevikService; completed tasks are deleted from the provider in one
 * batch.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.downloadtask.DownloadTasklistener;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.adapter.TaskListAdapter;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.Util;

import java.util.ArrayList;

/**
 * The activity is its own listener for buttons, the list's context menu, item taps and dialog
 * buttons; the two onClick overloads are told apart by parameter type (View versus
 * DialogInterface).
 */
public class TaskManager extends Activity implements View.OnClickListener,
        View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    private static final String TAG = "TaskManager";

    /**
     * These values are also written into the ttype column filter by loadAllTasks and
     * getRunningTaskCount, so download and upload must match the stored task types; TAB_COMPLETED
     * is never used as a type there.
     */
    public static final int TAB_DOWNLOAD = 0;
    public static final int TAB_UPLOAD = 1;
    public static final int TAB_COMPLETED = 2;

    /**
     * Operation codes read only by taskOperation.
     */
    private static final int OPERATION_START = 0;
    private static final int OPERATION_PAUSE = 1;
    private static final int OPERATION_DELETE = 2;

    private static final int DIALOG_CLEAR_TASK = 1;

    /**
     * Message codes for mHandler; progress messages are coalesced in updateProgress, the other two
     * are not.
     */
    private static final int HANDLER_UPDATA_PROGRESS = 1;
    private static final int HANDLER_REFRESH_LIST = 2;
    private static final int HANDLER_REFRESH_TITLE = 3;

    /**
     * Read once in controlInit and then used to pick the query, the title format and which
     * listener events are kept.
     */
    private int tabType = TAB_DOWNLOAD; // current tab type
    private boolean isUpdate = false; // whether the activity is in the foreground

    private ListView mTaskListView;
    private TaskListAdapter mTaskListAdapter;
    private LinearLayout operationlayout;

    private TextView tvTaskCount;
    private Button btnChoiceMode;
    private Button btnSelectAll;
    private Button btnAntiSelect;
    private Button btnCloseSelect;
    private Button btnDelete;
    private Button btnStart;
    private Button btnPause;

    private DownFileListener mDownFileListener;
    private UploadFileListener mUploadFileListener;

    /**
     * Kept so the shared onClick(DialogInterface) can recognise the clear-all dialog by identity.
     */
    private AlertDialog dialog_clear_task;
    /**
     * Null until onCreateOptionsMenu runs, which is why refreshMenu checks for null.
     */
    private MenuItem miClearTask;
    private MenuItem miMultiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.task_list);

        // Created once here and registered or unregistered in onStart and onStop, so the same
        // instances must be passed to both addListener and removeListener.
        mDownFileListener = new DownFileListener();
        mUploadFileListener = new UploadFileListener();
        controlInit();
    }

    /**
     * Wires every button and the list to this activity, then reads the tab; must run after
     * setContentView because it looks up views by id.
     */
    protected void controlInit() {
        mTaskListView = (ListView) findViewById(R.id.task_listview);
        mTaskListAdapter = new TaskListAdapter(this);
        mTaskListView.setAdapter(mTaskListAdapter);
        tvTaskCount = (TextView) findViewById(R.id.tv_task_count);
        btnChoiceMode = (Button) findViewById(R.id.btn_task_multichoice);
        btnChoiceMode.setOnClickListener(this);

        operationlayout = (LinearLayout) findViewById(R.id.linear_task_operation);
        btnSelectAll = (Button) findViewById(R.id.btn_task_select_all);
        btnAntiSelect = (Button) findViewById(R.id.btn_task_anti_select);
        btnCloseSelect = (Button) findViewById(R.id.btn_task_close_select);
        btnDelete = (Button) findViewById(R.id.btn_task_delete);
        btnStart = (Button) findViewById(R.id.btn_task_start);
        btnPause = (Button) findViewById(R.id.btn_task_pause);

        btnSelectAll.setOnClickListener(this);
        btnAntiSelect.setOnClickListener(this);
        btnCloseSelect.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        // Start, pause and delete begin disabled; only changeOperationEnable turns them on once
        // something is selected.
        btnDelete.setEnabled(false);
        btnStart.setEnabled(false);
        btnPause.setEnabled(false);

        mTaskListView.setOnItemClickListener(this);
        mTaskListView.setOnCreateContextMenuListener(this);

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing "tab" extra shows the
        // download tab.
        tabType = bundle.getInt("tab");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; tabType keeps the value read in onCreate.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are attached only between onStart and onStop, so events that arrive while the
        // activity is stopped never reach it.
        DownloadTask.getInstance().addListener(mDownFileListener);
        UploadTask.getInstance().addListener(mUploadFileListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because events were missed while stopped, the current task state is polled from the
        // singletons before the list is reloaded from the provider.
        isUpdate = true;
        refreshProgress();
        bindData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        isUpdate = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.info(TAG, "onStop");
        // Detaching here stops callbacks from queueing handler messages for a hidden activity.
        DownloadTask.getInstance().removeListener(mDownFileListener);
        UploadTask.getInstance().removeListener(mUploadFileListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in multi-choice mode closes the panel and consumes the key. Otherwise Back falls
        // into the Menu check, which consumes the key while the operation panel is showing. Any
        // other case goes to the default handling.
        boolean ret = false;
        // unhandled keys fall through to the next case
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mTaskListAdapter.getChoiceMode() == TaskListAdapter.CHOICE_MODE_MULTIPLE) {
                closeOperationPanel();
                ret = true;
                break;
            }
        case KeyEvent.KEYCODE_MENU:
            if (operationlayout.getVisibility() == View.VISIBLE) {
                ret = true;
                break;
            }
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu while in multi-choice mode.
        if (mTaskListAdapter.getChoiceMode() == TaskListAdapter.CHOICE_MODE_MULTIPLE) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_catagory_menu, menu);
        // Cached so refreshMenu can enable or disable them as the task count changes.
        miClearTask = menu.findItem(R.id.menu_task_clear_all);
        miMultiple = menu.findItem(R.id.menu_task_multiple);

        refreshMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_task_clear_all:
            showDialog(DIALOG_CLEAR_TASK);
            break;
        case R.id.menu_task_multiple:
            // With an empty list, multi-choice mode is refused and the selection is reported as
            // not handled.
            if (mTaskListAdapter.getCount() == 0) {
                return false;
            }
            // If multi-choice mode is already on, the item is still consumed but nothing changes.
            if (mTaskListAdapter.getChoiceMode() == TaskListAdapter.CHOICE_MODE_SINGLE) {
                openOperationPanel();
            }
            return true;
        case R.id.menu_task_back:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CLEAR_TASK:
            // Both buttons report to this activity; only the positive one triggers clearing in
            // onClick(DialogInterface).
            dialog = new AlertDialog.Builder(TaskManager.this).setTitle(
                    R.string.app_name).setMessage(
                    R.string.message_clear_task_list).setPositiveButton(
                    R.string.btn_ok, this).setNegativeButton(R.string.btn_cancel,this).create();
            // showDialog keeps the dialog built here for this id, so this reference stays the one
            // whose buttons are clicked.
            dialog_clear_task = (AlertDialog) dialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Disables clear-all and multi-select when the adapter is empty. Before the menu exists it
     * does nothing; both items are assigned together, so checking miClearTask covers miMultiple.
     */
    private void refreshMenu() {
        if (mTaskListAdapter.getCount() == 0 && miClearTask != null) {
            miClearTask.setEnabled(false);
            miMultiple.setEnabled(false);
        } else if (miClearTask != null) {
            miClearTask.setEnabled(true);
            miMultiple.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The toggle is ignored with no tasks, so multi-choice mode never opens on an empty list.
        if (v == btnChoiceMode) {
            if (mTaskListAdapter.getCount() == 0) {
                return;
            }
            if (mTaskListAdapter.getChoiceMode() == TaskListAdapter.CHOICE_MODE_MULTIPLE) {
                closeOperationPanel();
            } else {
                openOperationPanel();
            }
        } else if (v == btnSelectAll) {
            // Selecting all is skipped when every item is already selected; the buttons are
            // refreshed either way.
            if (mTaskListAdapter.getSelectedCount() != mTaskListAdapter.getCount()) {
                mTaskListAdapter.selectAllItems();
            }
            changeOperationEnable();
        } else if (v == btnAntiSelect) {
            // With at least one item selected antiSelectedItems is called; with none, everything
            // is selected instead.
            if (mTaskListAdapter.getSelectedCount() > 0) {
                mTaskListAdapter.antiSelectedItems();
            } else {
                mTaskListAdapter.selectAllItems();
            }
            changeOperationEnable();
        } else if (v == btnCloseSelect) {
            closeOperationPanel();
        } else if (v == btnDelete || v == btnStart || v == btnPause) {
            // The selection is passed straight from the adapter, and the panel is closed only
            // after the operation has been issued. With nothing selected only a toast appears and
            // the panel stays open.
            if (mTaskListAdapter.getSelectedCount() > 0) {
                if (v == btnStart) {
                    taskOperation(OPERATION_START, mTaskListAdapter.getSelectedItems());
                } else if (v == btnPause) {
                    taskOperation(OPERATION_PAUSE,  mTaskListAdapter.getSelectedItems());
                } else if (v == btnDelete) {
                    taskOperation(OPERATION_DELETE, mTaskListAdapter.getSelectedItems());
                }
                closeOperationPanel();
            } else {
                showToast(R.string.message_no_file_selected);
            }
        }
    }

    private void showToast(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Events for another tab are dropped. Any progress message still queued is removed first, so a
     * burst of updates leaves only the newest one for the handler. Progress travels as a long and
     * is narrowed to int when handled.
     */
    private void updateProgress(long taskId, int type, long progress,
            String info, boolean wait) {
        if (type == tabType) {
            Message msg = mHandler.obtainMessage();
            msg.what = HANDLER_UPDATA_PROGRESS;
            msg.getData().putLong("taskId", taskId);
            msg.getData().putLong("progress", progress);
            msg.getData().putString("info", info);
            msg.getData().putBoolean("wait", wait);
            mHandler.removeMessages(HANDLER_UPDATA_PROGRESS);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Applies a row's progress text and bar through the adapter; called from the handler and from
     * refreshProgress.
     */
    private void update(long taskId, int progress, String info, boolean wait) {
        if (mTaskListAdapter != null) {
            mTaskListAdapter.setProgressBar(taskId, info, progress, wait);
        }
    }

    /**
     * Does not reload directly; it posts a message so bindData runs on the handler's thread.
     */
    private void refreshList(int type) {
        if (type == tabType) {
            mHandler.sendEmptyMessage(HANDLER_REFRESH_LIST);
        }
    }

    /**
     * The download and upload title strings take two counts (progressTask, then totalTask); the
     * completed string takes only totalTask. An unknown type posts an empty title.
     */
    private void refreshTitle(int type, int progressTask, int totalTask) {
        String sTitle = "";
        if (type == tabType) {
            switch (type) {
            case TAB_DOWNLOAD:
                sTitle = String.format(getString(R.string.title_tab_download),
                        progressTask, totalTask);
                break;
            case TAB_UPLOAD:
                sTitle = String.format(getString(R.string.title_tab_upload),
                        progressTask, totalTask);
                break;
            case TAB_COMPLETED:
                sTitle = String.format(getString(R.string.title_tab_completed),
                        totalTask);
                break;
            default:
                break;
            }
            Message msg = mHandler.obtainMessage();
            msg.what = HANDLER_REFRESH_TITLE;
            msg.getData().putString("data", sTitle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Button states are recomputed right away, because the panel may open with a selection left
     * over in the adapter.
     */
    private void openOperationPanel() {
        mTaskListAdapter.setChoiceMode(TaskListAdapter.CHOICE_MODE_MULTIPLE);
        operationlayout.setVisibility(View.VISIBLE);
        changeOperationEnable();
    }

    /**
     * Closing sets the adapter back to single mode and hides the panel; the two are always changed
     * together, and onKeyDown relies on that.
     */
    private void closeOperationPanel() {
        mTaskListAdapter.setChoiceMode(TaskListAdapter.CHOICE_MODE_SINGLE);
        operationlayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the active row's progress from the singleton's current state rather than from
     * events. The completed tab has no case here; its title comes from bindData.
     */
    private void refreshProgress() {
        String info = "";
        int progress = 0;
        Task currentTask;
        switch (tabType) {
        case TAB_DOWNLOAD:
            DownloadTask sDownloadTask = DownloadTask.getInstance();
            currentTask = sDownloadTask.getCurrentTask();
            if (currentTask != null) {
                int downloadState = sDownloadTask.getDownloadStart();
                // A state matching no case leaves progress at 0 and info empty, and that is still
                // sent to update.
                switch (downloadState) {
                case DownloadTask.TASK_START_CONNECTION:
                    progress = 0;
                    info = getString(R.string.progress_download_prepare);
                    break;
                case DownloadTask.TASK_START_DOWNLOAD:
                    progress = 0;
                    info = getString(R.string.progress_download_prepare);
                    break;
                case DownloadTask.TASK_PROGRESS:// running: show percentage and sizes
                    long sProgress = sDownloadTask.getProgress();
                    // The percentage is truncated toward zero; 300 of 1200 bytes gives 25. A zero
                    // (unknown) file length short-circuits to 0 before the division.
                    progress = (int) (currentTask.fileLength == 0 ? 0 : sProgress * 100
                            / currentTask.fileLength);
                    info = progress + "%";
                    info += "  " + Common.parseFileSizeWithDecimal(sProgress);
                    info += "/"
                            + Common.parseFileSizeWithDecimal(currentTask.fileLength);
                    break;
                case DownloadTask.TASK_END_DOWNLOAD:
                    progress = 100;
                    info = getString(R.string.progress_download_end);
                    break;
                case DownloadTask.TASK_END_CONNECTION:
                    progress = 100;
                    info = getString(R.string.progress_download_ok);
                    break;
                }
                this.update(currentTask.mId, progress, info, false);
            }
            // The title is refreshed even when no task is current, so the counts stay right
            // between tasks.
            this.refreshTitle(TAB_DOWNLOAD, sDownloadTask.getProgressTask(),
                    sDownloadTask.getTotalSize());
            break;
        case TAB_UPLOAD:
            UploadTask sUploadTask = UploadTask.getInstance();
            currentTask = sUploadTask.getCurrentTask();
            if (currentTask != null) {
                int uploadState = sUploadTask.getUploadStart();
                switch (uploadState) {
                case UploadTask.TASK_START_CONNECTION:
                    progress = 0;
                    info = getString(R.string.progress_upload_prepare);
                    break;
                case UploadTask.TASK_START_UPLOAD:
                    progress = 0;
                    info = getString(R.string.progress_upload_prepare);
                    break;
                case UploadTask.TASK_PROGRESS:// running: show percentage and sizes
                    long sProgress = sUploadTask.getProgress();
                    // Truncated integer percentage, as for downloads: 512 of 2048 bytes gives 25.
                    progress = (int) (sProgress == 0 ? 0 : sProgress * 100
                            / currentTask.fileLength);
                    info = progress + "%";
                    info += "  " + Common.parseFileSizeWithDecimal(sProgress);
                    info += "/"
                            + Common.parseFileSizeWithDecimal(currentTask.fileLength);
                    break;
                case UploadTask.TASK_END_UPLOAD:
                    progress = 100;
                    info = getString(R.string.progress_upload_end);
                    break;
                case UploadTask.TASK_COMMIT:
                    progress = 100;
                    info = getString(R.string.progress_commit);
                    break;
                case UploadTask.TASK_END_CONNECTION:
                    progress = 100;
                    info = getString(R.string.progress_upload_ok);
                    break;
                }
                this.update(currentTask.mId, progress, info, false);
            }
            this.refreshTitle(TAB_UPLOAD, sUploadTask.getProgressTask(),
                    sUploadTask.getTotalSize());
            break;
        }
    }

    /**
     * Order matters. The menu is refreshed, the provider is queried, and the completed tab's title
     * is set. Multi-choice mode is left if the list is now empty. Only then is the adapter cleared
     * and refilled.
     */
    protected void bindData() {
        refreshMenu();
        Task[] taskArray = loadAllTasks(tabType);
        // loadAllTasks returns null rather than an empty array for no rows, so null counts as
        // zero.
        int taskCount = (taskArray == null ? 0 : taskArray.length);
        if (tabType == TAB_COMPLETED) {
            this.refreshTitle(TAB_COMPLETED, 0, taskCount);
        }
        // Leaving multi-choice mode when no tasks remain keeps the panel from staying open over an
        // empty list.
        if (taskCount == 0
                && mTaskListAdapter.getChoiceMode() == TaskListAdapter.CHOICE_MODE_MULTIPLE) {
            closeOperationPanel();
        }
        mTaskListAdapter.clear();
        if (taskArray != null) {

            for (int i = 0; i < taskCount; i++) {
                mTaskListAdapter.addItem(taskArray[i]);
            }

        }
    }

    // type 2 loads completed tasks, lower types load unfinished tasks of that type
    private Task[] loadAllTasks(int type) {
        Cursor cursor;
        Task[] tasks = null;
        String selection;
        String[] selectionArgs;
        // For type 1 the filter is ttype = '1' AND tstate != the finished state; for the completed
        // tab only the state is filtered, so finished tasks of every type appear.
        if (type < TAB_COMPLETED) {
            selection = "ttype = ? AND tstate != ?";
            selectionArgs = new String[] { String.valueOf(type),
                    String.valueOf(Task.STATE_FINISH) };
        } else {
            selection = "tstate == ?";
            selectionArgs = new String[] { String.valueOf(Task.STATE_FINISH) };
        }
        String sortOrder;
        // Completed tasks sort by tdate ascending. Other tabs sort by tstate ascending, which puts
        // the states below STATE_PAUSE, treated as running elsewhere, ahead of paused ones.
        if (type == TAB_COMPLETED) {
            sortOrder = "tdate asc ";
        } else {
            sortOrder = "tstate asc";
        }
        cursor = getContentResolver().query(Task.CONTENT_URI,
                Task.CONTENT_PROJECTION, selection, selectionArgs, sortOrder);
        // With zero rows no array is allocated and null is returned.
        int count = cursor.getCount();
        if (count > 0) {
            tasks = new Task[count];
            // The cursor starts before the first row, so moveToNext visits each row once and i
            // keeps pace with it.
            for (int i = 0; cursor.moveToNext(); i++) {
                tasks[i] = new Task().restore(cursor);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return tasks;
    }

    /**
     * Counts tasks of the given type whose state is below STATE_PAUSE, the same threshold
     * onItemClick uses to treat a task as running.
     */
    private int getRunningTaskCount(int type) {
        Cursor cursor;
        String selection = "ttype = ? AND tstate < ?";
        String[] selectionArgs = { String.valueOf(type),
                String.valueOf(Task.STATE_PAUSE) };
        cursor = getContentResolver().query(Task.CONTENT_URI,
                Task.CONTENT_PROJECTION, selection, selectionArgs, null);
        int count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        // No per-row menu is built in multi-choice mode, where a tap toggles selection instead.
        if (mTaskListAdapter.getChoiceMode() != TaskListAdapter.CHOICE_MODE_MULTIPLE) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            Task task = mTaskListAdapter.getItem(info.position);
            if (task != null) {
                menu.setHeaderTitle(task.fileName);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.task_list_menu, menu);
                // Items are disabled by position, so the order in task_list_menu must match.
                // Ongoing, wait and retry disable index 0; pause and cancel disable index 1;
                // finished disables both. Any other state leaves all enabled.
                switch (task.state) {
                case Task.STATE_ONGOING:
                case Task.STATE_WAIT:
                case Task.STATE_RETRY:
                    menu.getItem(0).setEnabled(false);
                    break;
                case Task.STATE_PAUSE:
                case Task.STATE_CANCEL:
                    menu.getItem(1).setEnabled(false);
                    break;
                case Task.STATE_FINISH:
                    menu.getItem(1).setEnabled(false);
                    menu.getItem(0).setEnabled(false);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        ArrayList<Task> tasks;
        // Guard so getItem is not asked for a position in an empty adapter.
        if (mTaskListAdapter.getCount() > 0) {
            Task task = mTaskListAdapter.getItem(position);
            tasks = new ArrayList<Task>();
            tasks.add(task);
            if (task != null) {
                // In multi-choice mode the tap toggles the task's membership in the adapter's
                // selection list, then redraws and re-evaluates the buttons.
                if (mTaskListAdapter.getChoiceMode() == TaskListAdapter.CHOICE_MODE_MULTIPLE) {
                    if (mTaskListAdapter.getSelectedItems().contains(task)) {
                        mTaskListAdapter.getSelectedItems().remove(task);
                    } else {
                        mTaskListAdapter.getSelectedItems().add(task);
                    }
                    mTaskListAdapter.refresh();
                    changeOperationEnable();
                } else {
                    // In single mode a finished task is opened as a file. A state below
                    // STATE_PAUSE is paused, and any other unfinished state (paused, cancelled and
                    // so on) is started again.
                    if (task.state == Task.STATE_FINISH) {
                        Util.openFile(
                                Common.getFileFullPath(task.filePath,
                                        task.fileName), this);
                    } else if (task.state < Task.STATE_PAUSE) {
                        taskOperation(OPERATION_PAUSE, tasks);
                    } else {
                        taskOperation(OPERATION_START, tasks);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dialog_clear_task) {
            // Only the positive button clears; the list is reloaded afterwards so the
            // completed-tab delete and service requests are reflected.
            if (which == Dialog.BUTTON_POSITIVE) {
                clearTasks();
                bindData();
            } 
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position recorded when the menu was built picks the task; the single task is wrapped
        // in a list because taskOperation takes lists.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
                .getMenuInfo();
        Task task = mTaskListAdapter.getItem(info.position);
        ArrayList<Task> tasks = new ArrayList<Task>();
        tasks.add(task);
        if (task != null) {
            switch (item.getItemId()) {
            case R.id.menu_task_ongoing:
                taskOperation(OPERATION_START, tasks);
                break;
            case R.id.menu_task_pause:
                taskOperation(OPERATION_PAUSE, tasks);
                break;
            case R.id.menu_task_delete:
                taskOperation(OPERATION_DELETE, tasks);
                break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * On the completed tab start and pause are never touched, so they stay disabled from
     * controlInit; only delete follows the selection there.
     */
    private void changeOperationEnable() {
        if (mTaskListAdapter.getSelectedCount() > 0) {
            if (tabType != TAB_COMPLETED)

            {
                btnStart.setEnabled(true);
                btnPause.setEnabled(true);
            }
            btnDelete.setEnabled(true);
        } else {
            if (tabType != TAB_COMPLETED) {
                btnStart.setEnabled(false);
                btnPause.setEnabled(false);
            }
            btnDelete.setEnabled(false);
        }
    }

    /**
     * An empty list does nothing. Start on the download or upload tab goes ahead only if
     * Util.checkNetWorkStateWithToast returns true. On the completed tab only delete is handled;
     * start and pause are ignored.
     */
    protected void taskOperation(int operationType, ArrayList<Task> tasks) {
        int length;
        if (tasks.size() > 0) {
            switch (tabType) {
            case TAB_DOWNLOAD:
                switch (operationType) {
                case OPERATION_START:
                    if (Util.checkNetWorkStateWithToast(this)) {
                        NornevikService.resumeDownloadTask(this, tasks);
                    }
                    break;
                case OPERATION_PAUSE:
                    NornevikService.pauseDownloadTask(this, tasks);
                    break;
                case OPERATION_DELETE:
                    NornevikService.removeDwnloadTask(this, tasks);
                    break;
                }
                break;
            case TAB_UPLOAD:
                switch (operationType) {
                case OPERATION_START:
                    if (Util.checkNetWorkStateWithToast(this)) {
                        NornevikService.resumeUploadTask(this, tasks);
                    }
                    break;
                case OPERATION_PAUSE:
                    NornevikService.pauseUploadTask(this, tasks);
                    break;
                case OPERATION_DELETE:
                    NornevikService.removeUploadTask(this, tasks);
                    break;
                }
                break;
            case TAB_COMPLETED:
                switch (operationType) {
                case OPERATION_DELETE:
                    length = tasks.size();
                    Task sTask;
                    // One delete per task URI, so ids 4 and 9 give deletes on CONTENT_URI/4 and
                    // CONTENT_URI/9, applied as a single batch.
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    for (int i = 0; i < length; i++) {
                        sTask = tasks.get(i);
                        ops.add(ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(Task.CONTENT_URI,
                                        sTask.mId)).build());
                    }
                    try {
                        // The batch goes to the provider authority named here, which must be the
                        // one serving Task.CONTENT_URI.
                        getContentResolver().applyBatch(
                                "com.nornevik.wp.provider", ops);
                    } catch (RemoteException e) {
                        Log.error(TAG, "remove TAB_COMPLETED Task", e);
                    } catch (OperationApplicationException e) {
                        Log.error(TAG, "remove TAB_COMPLETED Task", e);
                    }
                    // The list reloads even if the batch failed, so it shows whatever the provider
                    // now holds.
                    bindData();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Deletes every task in the adapter through the current tab's delete path; a null or empty
     * list returns at once.
     */
    private void clearTasks() {
        ArrayList<Task> tasks = mTaskListAdapter.getAllItem();
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        taskOperation(TaskManager.OPERATION_DELETE, tasks);
    }

    /**
     * Its fields persist across callbacks. lastTime throttles progress to at most one update per
     * second, and speed holds the display text. startConnecting resets lastTime, so progress
     * within a second of connecting is not shown.
     */
    class DownFileListener implements DownloadTasklistener {
        String speed = "";
        long progress;
        long currSize;
        long lastTime;

        @Override
        public void downloadStarted(Task task, int totalTask, int progressTask,
                long size) {
        }

        @Override
        public void downloadProgress(Task task, int totalTask,
                int progressTask, long size) {
            if (task != null) {
                currSize = task.fileLength;
                // Callbacks every 300 ms after startConnecting pass at 1200 ms and 2400 ms but not
                // at 1500, 1800 or 2100, so about one in four gets through.
                if (System.currentTimeMillis() - lastTime > 1000) {
                    lastTime = System.currentTimeMillis();
                    // Computed in long so size * 100 cannot overflow int for large files; 3 MB of
                    // 12 MB gives 25.
                    progress = (task.fileLength == 0 ? 0 : size * 100
                            / task.fileLength);
                    speed = progress + "%";
                    speed += "  " + Common.parseFileSizeWithDecimal(size);
                    speed += "/"
                            + Common.parseFileSizeWithDecimal(task.fileLength);
                    // With the type TAB_DOWNLOAD, updates are dropped unless the
                    // download tab is shown.
                    TaskManager.this.updateProgress(task.mId, TAB_DOWNLOAD, progress,
                            speed, false);
                }
            }
        }

        @Override
        public void downloadEnded(Task task, int totalTask, int progressTask) {
            if (task != null) {
                progress = 100;
                speed = getString(R.string.progress_download_end);
                TaskManager.this.updateProgress(task.mId, TAB_DOWNLOAD, progress, speed,
                        false);
            }

        }

        /**
         * The row is marked waiting, the title counts are refreshed, and the list is reloaded even
         * when task is null.
         */
        @Override
        public void endConnecting(Task task, int totalTask, int progressTask,
                DownloadException result) {
            if (task != null) {
                progress = 0;
                speed = getString(R.string.progress_wait);
                TaskManager.this.updateProgress(task.mId, TAB_DOWNLOAD, progress, speed,
                        true);
                TaskManager.this.refreshTitle(TAB_DOWNLOAD, progressTask,
                        totalTask);
            }
            TaskManager.this.refreshList(TaskManager.TAB_DOWNLOAD);

        }

        @Override
        public void startConnecting(Task task, int totalTask, int progressTask) {
            if (task != null) {
                lastTime = System.currentTimeMillis();
                progress = 0;
                speed = getString(R.string.progress_download_prepare);
                TaskManager.this.refreshTitle(TAB_DOWNLOAD, progressTask,
                        totalTask);
                TaskManager.this.updateProgress(task.mId, TAB_DOWNLOAD, 0, speed, false);
            }
        }

        @Override
        public void downloadTaskDone(int totalTask, int progressTask,
                boolean isCycleDone) {
            // Reloads the list when the task run is done, so rows reflect the new states.
            TaskManager.this.refreshList(TaskManager.TAB_DOWNLOAD);
        }

        @Override
        public void refreshUI() {
            // Sends the reload directly, with the same tab check refreshList makes.
            if (TaskManager.this.tabType == TAB_DOWNLOAD) {
                mHandler.sendEmptyMessage(HANDLER_REFRESH_LIST);
            }
        }

    }

    /**
     * Same throttling and text building as the download listener, plus a commit stage reported by
     * uploadCommit.
     */
    class UploadFileListener implements UploadTasklistener {

        String speed = "";
        long progress;
        long currSize;
        long lastTime;

        @Override
        public void uploadStarted(Task task, int totalTask, int progressTask,
                long size) {

        }

        @Override
        public void uploadProgress(Task task, int totalTask, int progressTask,
                long size) {
            if (task != null) {
                currSize = size;
                if (System.currentTimeMillis() - lastTime > 1000) {
                    lastTime = System.currentTimeMillis();
                    progress = (task.fileLength == 0 ? 0 : size * 100
                            / task.fileLength);
                    speed = progress + "%";
                    speed += "  " + Common.parseFileSizeWithDecimal(size);
                    speed += "/"
                            + Common.parseFileSizeWithDecimal(task.fileLength);
                    // With the type TAB_UPLOAD, updates are dropped unless the upload tab is shown.
                    TaskManager.this.updateProgress(task.mId, TAB_UPLOAD, progress,
                            speed, false);
                }
            }
        }

        @Override
        public void endConnecting(Task task, int totalTask, int progressTask,
                UploadException result) {
            progress = 0;
            speed = getString(R.string.progress_wait);
            TaskManager.this.refreshTitle(TAB_UPLOAD, progressTask, totalTask);
            // Unlike the download version there is no null guard here; a null task is reported
            // with id 0, and the title and list are refreshed either way.
            TaskManager.this.updateProgress(task != null ? task.mId : 0, TAB_UPLOAD,
                    progress, speed, true);
            TaskManager.this.refreshList(TaskManager.TAB_UPLOAD);
        }

        @Override
        public void startConnecting(Task task, int totalTask, int progressTask) {
            if (task != null) {
                lastTime = System.currentTimeMillis();
                progress = 0;
                speed = getString(R.string.progress_upload_prepare);
                TaskManager.this.updateProgress(task.mId, TAB_UPLOAD, progress, speed,
                        false);
                TaskManager.this.refreshTitle(TAB_UPLOAD, progressTask,
                        totalTask);
            }
        }

        @Override
        public void uploadTaskDone(int totalTask, int progressTask,
                boolean isCycleDone) {
            TaskManager.this.refreshList(TaskManager.TAB_UPLOAD);
        }

        @Override
        public void uploadCommit(Task task, int totalTask, int progressTask) {
            // Commit is shown at 100 percent with its own text, after the byte transfer and before
            // the connection ends.
            if (task != null) {
                progress = 100;
                speed = getString(R.string.progress_commit);
                TaskManager.this.updateProgress(task.mId, TAB_UPLOAD, progress, speed,
                        false);
            }
        }

        @Override
        public void uploadEnded(Task task, int totalTask, int progressTask) {
            if (task != null) {
                progress = 100;
                speed = getString(R.string.progress_upload_end);
                TaskManager.this.updateProgress(task.mId, TAB_UPLOAD, progress, speed,
                        false);
            }
        }

        @Override
        public void refreshUI() {
            // Reloads only when the upload tab is the one shown.
            if (TaskManager.this.tabType == TAB_UPLOAD) {
                mHandler.sendEmptyMessage(HANDLER_REFRESH_LIST);
            }
        }

    }

    /**
     * Created during construction, so it runs on the thread that built the activity. All three
     * messages touch the adapter or views, which is why listener callbacks go through it. The long
     * progress is cast to int, and values stay within 0 to 100.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_UPDATA_PROGRESS:
                long taskId = msg.getData().getLong("taskId");
                int progress = (int) msg.getData().getLong("progress");
                String info = msg.getData().getString("info");
                boolean wait = msg.getData().getBoolean("wait");
                TaskManager.this.update(taskId, progress, info, wait);
                break;
            case HANDLER_REFRESH_LIST:
                TaskManager.this.bindData();
                break;
            case HANDLER_REFRESH_TITLE:
                tvTaskCount.setText(msg.getData().getString("data"));
                break;
            }
        }
    };
}
