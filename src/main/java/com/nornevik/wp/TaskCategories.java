/*
 * Hosts three tabs (download, upload and completed), each a TaskManager started with a different
 * "tab" extra, and turns incoming intents into a tab switch or a file upload. onCreate builds the
 * tabs only for a logged-in user and sets intentChanged, so onResume, and later resumes after
 * onNewIntent, call changeCurrentTab on the current intent. Shared files arrive through
 * EXTRA_STREAM; each path is resolved by getPath and handed to TaskController, which replies on
 * taskHandler with tasks to queue, possibly after a mobile-data prompt built in onCreateDialog and
 * answered in onClick. Indicator sizes are derived from the display size and recomputed on
 * orientation change.
 */
package com.nornevik.wp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.service.NornevikService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TaskCategories extends TabActivity implements DialogInterface.OnClickListener {
    private static final String     TAG                 = "TaskCategories";
    /**
     * Kept so onClick can tell that a click came from the mobile-data prompt created in
     * onCreateDialog.
     */
    private AlertDialog             dialog_gprs_prompt;
    /**
     * Task type and task list from the last HANDLER_GPRS_PROMPT message, stored on every such
     * message and held until the user answers the prompt in onClick.
     */
    private int                     mState;
    private ArrayList<NornevikContent.Task> mTasks;
    private static final int        DIALOG_GPRS_PROMPT  = 1;
    private UserInfoPreference      mUserInfoPre;
    /**
     * Set while an intent is still to be handled by changeCurrentTab in onResume; while it is set,
     * onStop does not finish the activity.
     */
    private boolean                 intentChanged       = false;
    private boolean                 shareFile           = false;
    /**
     * True until a shared-file intent has first brought up the PIN screen; after that the next
     * changeCurrentTab uploads directly, and onStop finishes the activity once no intent is
     * pending.
     */
    private boolean                 mPinlock            = true;

    private TabHost                 mTabHost;
    /**
     * The three tab indicator views in tab order, kept so changeIndicatorLayoutParams can resize
     * them later.
     */
    private RelativeLayout[]        mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
        // A user who is not logged in is sent to Welcome, and the launching intent is kept in
        // Nornevik.mIntent so it can be handled after login. This activity finishes without building
        // any tabs.
        if (!mUserInfoPre.getUserInfo().isLogin()) {
            Nornevik.mIntent = getIntent();
            Intent mIntent = new Intent();
            mIntent.setClass(TaskCategories.this, Welcome.class);
            startActivity(mIntent);
            finish();
        } else {
            intentChanged = true;
            tabInit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is consumed, so an intent is handled on the first resume after onCreate or
        // onNewIntent and not on later resumes.
        if (intentChanged) {
            intentChanged = false;
            changeCurrentTab();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so changeCurrentTab reads the new extras; the tab switch
        // itself waits for onResume.
        setIntent(intent);
        intentChanged = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With a PIN set and already verified, records whether the app is still in the foreground;
        // changeCurrentTab reads Nornevik.AppRun to decide whether to ask for the PIN again.
        if (mUserInfoPre.getUserSettingInfo().isPin_open() && mUserInfoPre.getUserSettingInfo().getPinPassword() != null && Nornevik.IsPinVerified) {
            Nornevik.AppRun = Common.isAppRunningOnForeground(getApplicationContext());
        }
        // Once a shared-file PIN prompt has cleared mPinlock, the activity finishes on stop if no
        // intent is pending.
        if (!mPinlock && !intentChanged) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void tabInit() {
        ViewGroup.LayoutParams params = getLayoutParams();

        // Each indicator is one third of the display width wide and has a height chosen by
        // getLayoutParams.
        mIndicator = new RelativeLayout[3];
        mIndicator[0] = (RelativeLayout) getTabIndicator(this, getString(R.string.tab_download), params);

        mIndicator[1] = (RelativeLayout) getTabIndicator(this, getString(R.string.tab_upload), params);

        mIndicator[2] = (RelativeLayout) getTabIndicator(this, getString(R.string.tab_all_over), params);

        mTabHost = getTabHost();

        // All three tabs run TaskManager and differ only in the "tab" extra; the order of the
        // addTab calls fixes the index that setCurrentTab uses.
        Intent intent1 = new Intent().setClass(this, TaskManager.class).putExtra("tab", TaskManager.TAB_DOWNLOAD);
        mTabHost.addTab(mTabHost.newTabSpec("download").setIndicator(mIndicator[0]).setContent(intent1));

        Intent intent2 = new Intent().setClass(this, TaskManager.class).putExtra("tab", TaskManager.TAB_UPLOAD);
        mTabHost.addTab(mTabHost.newTabSpec("upload").setIndicator(mIndicator[1]).setContent(intent2));

        Intent intent3 = new Intent().setClass(this, TaskManager.class).putExtra("tab", TaskManager.TAB_COMPLETED);
        mTabHost.addTab(mTabHost.newTabSpec("completed").setIndicator(mIndicator[2]).setContent(intent3));

    }

    /**
     * Builds a solid-coloured RelativeLayout of the given size holding one centred bold label,
     * which fills the height and is one pixel narrower than the container, e.g. 160 wide in a
     * 161-wide cell.
     */
    public static View getTabIndicator(Context ctx, String title, ViewGroup.LayoutParams params) {
        RelativeLayout indicator = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(params);
        indicator.setLayoutParams(indicatorParams);
        indicator.setBackgroundColor(0xff4f4f4f);

        TextView label = new TextView(ctx);
        Drawable background = ctx.getResources().getDrawable(R.drawable.tab_indicator);
        label.setBackgroundDrawable(background);
        label.setGravity(Gravity.CENTER);
        label.setText(title);
        label.setTextColor(ctx.getResources().getColorStateList(R.drawable.tab_indicator_text));
        // The size is in scaled pixels, the TextView default unit.
        label.setTextSize(18);
        label.setTypeface(Typeface.DEFAULT_BOLD);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(params.width - 1, ViewGroup.LayoutParams.FILL_PARENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        label.setLayoutParams(labelParams);

        indicator.addView(label);

        return indicator;
    }

    public void changeCurrentTab() {
        // Acts on the current intent's extras: "nornevik.tab" selects a tab, and EXTRA_STREAM
        // uploads the shared files and switches to the upload tab; an intent with neither extra,
        // or none at all, changes nothing.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("nornevik.tab")) {
                    // The PIN screen is shown only when the app was not already in the foreground.
                    // The tab switch below happens either way. A missing "nornevik.tab" value gives
                    // -1.
                    if (!Nornevik.AppRun && mUserInfoPre.getUserSettingInfo().isPin_open() && mUserInfoPre.getUserSettingInfo().getPinPassword() != null) {
                        PinLock.actionPinLock(this);
                    }
                    mTabHost.setCurrentTab(bundle.getInt("nornevik.tab", -1));
                } else if (bundle.get(Intent.EXTRA_STREAM) != null) {
                    // On the first shared-file intent with a PIN set, shows the PIN screen and
                    // keeps intentChanged set, so the same intent is handled again on the next
                    // resume and then uploads.
                    if (mPinlock && mUserInfoPre.getUserSettingInfo().isPin_open() && mUserInfoPre.getUserSettingInfo().getPinPassword() != null) {
                        PinLock.actionPinLock(this);
                        intentChanged = true;
                        mPinlock = false;
                    } else {
                        String allPath = Uri.parse(bundle.get(Intent.EXTRA_STREAM).toString()).toString();
                        if (allPath.startsWith("["))
                            allPath = allPath.substring(1);
                        if (allPath.endsWith("]"))
                            allPath = allPath.substring(0, allPath.length() - 1);
                        String[] path = allPath.split(", ");
                        for (int i = 0; i < path.length; i++) {
                            // Each entry is reduced to its Uri path and resolved by getPath; the
                            // first that fails shows a toast and finishes the activity, after
                            // earlier entries have already been passed to uploadFile.
                            path[i] = getPath(Uri.parse(path[i]).getPath());
                            Log.v("---", "path[]=" + path[i] + " path=" + path);
                            if (path == null || path[i] == null) {
                                Toast.makeText(this, "文件不存在或不可读！", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            } else {
                                uploadFile(path[i]);
                            }
                        }
                        mTabHost.setCurrentTab(TaskManager.TAB_UPLOAD);
                    }
                }
            }
        }
    }

    /**
     * Gives all three indicators and their labels fresh sizes from getLayoutParams, keeping each
     * label one pixel narrower; needs tabInit to have filled mIndicator.
     */
    public void changeIndicatorLayoutParams() {
        ViewGroup.LayoutParams newParams = getLayoutParams();
        for (int i = 0; i < 3; i++) {
            ViewGroup.LayoutParams params = mIndicator[i].getChildAt(0).getLayoutParams();
            params.width = newParams.width - 1;
            params.height = newParams.height;
            mIndicator[i].getChildAt(0).setLayoutParams(params);

            params = mIndicator[i].getLayoutParams();
            params.width = newParams.width;
            params.height = newParams.height;
            mIndicator[i].setLayoutParams(params);
        }
    }

    private ViewGroup.LayoutParams getLayoutParams() {
        // Height is picked in bands by the larger display edge: 480x800 gives 54, 480x640 gives
        // 45, 320x480 gives 36, anything smaller 27.
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        int height = this.getWindowManager().getDefaultDisplay().getHeight();
        if (height >= 800 || width >= 800) {
            height = 54;
        } else if (height >= 640 || width >= 640) {
            height = 45;
        } else if (height >= 480 || width >= 480) {
            height = 36;
        } else {
            height = 27;
        }
        // Width is a third of the display width rounded up, so three cells cover the screen: 480
        // gives 160, 481 gives 161.
        width = width / 3 + (width % 3 == 0 ? 0 : 1);
        return new ViewGroup.LayoutParams(width, height);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // For landscape or portrait the indicators are resized for the new display size; any other
        // orientation value leaves them as they are.
        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
        case Configuration.ORIENTATION_PORTRAIT:
            changeIndicatorLayoutParams();
            break;
        default:
            break;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Receives TaskController's HANDLER_GPRS_PROMPT reply on the thread that created it. With
     * "gprs" true it shows the prompt and leaves queuing to onClick; otherwise it passes a
     * non-empty list straight to NornevikService.addUploadTask.
     */
    Handler          taskHandler   = new Handler() {
                                       @Override
                                       public void handleMessage(Message msg) {
                                           switch (msg.what) {
                                           case TaskController.HANDLER_GPRS_PROMPT:
                                               boolean gprs = msg.getData().getBoolean("gprs");
                                               mState = msg.getData().getInt("type");
                                               mTasks = msg.getData().getParcelableArrayList("data");
                                               if (gprs) {
                                                   // ask before uploading over a mobile connection
                                                   showDialog(DIALOG_GPRS_PROMPT);
                                               } else {
                                                   if (mTasks != null && mTasks.size() > 0) {
                                                       NornevikService.addUploadTask(TaskCategories.this, mTasks);
                                                   }
                                               }
                                               break;
                                           default:
                                               break;
                                           }
                                       }
                                   };

    /**
     * A directory finishes the activity instead of uploading; a file is handed to TaskController
     * for Const.PHONE_ROOT_DIR with isNewPhoto and modifyFile false, and the reply comes back on
     * taskHandler.
     */
    public void uploadFile(String uploadFileLocalPath) {
        File sFile = new File(uploadFileLocalPath);
        if (sFile.isDirectory()) {
            finish();
        } else {
            TaskController.getInstance().uploadFile(uploadFileLocalPath, Const.PHONE_ROOT_DIR, false, false, taskHandler);
        }
    }

    private String getPath(String path) {
        // MediaStore paths such as "/external/images/media/12" are turned into a file path by
        // reading "_data" for that _id. If no row matches, the input path is returned unchanged;
        // with no cursor at all (as for a table other than images, video or audio), null.
        if (path.startsWith("/external/")) {
            String fid = path.substring(path.lastIndexOf("/") + 1).trim();
            String uriString = "";
            if (path.contains("images")) {
                uriString = "content://media/external/images/media";
            } else if (path.contains("video")) {
                uriString = "content://media/external/video/media";
            } else if (path.contains("audio")) {
                uriString = "content://media/external/audio/media";
            }
            Uri uri = Uri.parse(uriString);
            String selection = "_id = ?";
            String[] selectionArgs = new String[] { fid };
            Cursor cur = getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cur == null) {
                return null;
            }
            if (cur.getCount() > 0 && cur.moveToFirst()) {
                path = cur.getString(cur.getColumnIndex("_data"));
            }
            cur.close();
        } else {
            // Any other path must contain "/sdcard", and everything before it is dropped, e.g.
            // "/mnt/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg".
            int pos = path.indexOf("/sdcard");
            if (pos < 0) {
                return null;
            }
            path = path.substring(pos);
            // The first segment, "/sdcard" in that example, becomes the base directory; a path
            // with no further slash gives null.
            int end = path.indexOf('/', 1);
            if (end < 0) {
                return null;
            }
            try {
                // Canonical forms resolve ".." and links, so "/sdcard/../data/x" ends outside the
                // base and gives null, as does a path naming the base itself.
                String base = new File(path.substring(0, end)).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                if (!target.startsWith(base + File.separator)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }
        return path;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_GPRS_PROMPT:
            dialog = dialog_gprs_prompt = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.net_prompt)
                    .setPositiveButton(R.string.dialog_btn_continue, this).setNegativeButton(R.string.dialog_btn_cancel, this).create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Continue queues the stored tasks through NornevikService by their type and then drops
        // them; cancel does nothing, so the tasks are not queued.
        if (dialog == dialog_gprs_prompt) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mState == NornevikContent.Task.TYPE_DOWNLOAD) {
                    if (mTasks.size() > 0) {
                        NornevikService.addDownloadTask(TaskCategories.this, mTasks);
                        mTasks.clear();
                        mTasks = null;
                    }
                } else if (mState == NornevikContent.Task.TYPE_UPLOAD) {
                    if (mTasks.size() > 0) {
                        NornevikService.addUploadTask(TaskCategories.this, mTasks);
                        mTasks.clear();
                        mTasks = null;
                    }
                }
            }
        }
    }
}
