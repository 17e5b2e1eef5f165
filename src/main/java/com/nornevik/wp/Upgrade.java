/*
 * Downloads an update package, named in the launching intent's extras, into the update directory
 * on a background task, shows its progress, then asks the user whether to install it. The task
 * first reuses a file already on disk if its length equals the expected size. Otherwise it tries
 * the download up to three times. The download listener turns byte counts into progress messages
 * posted through the activity's Handler, which updates the bar and text on the main thread. When
 * the task returns "ok", the Handler shows a confirmation dialog whose OK button opens the system
 * package installer. Any other result shows a failure toast and closes the activity.
 */
package com.nornevik.wp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;

public class Upgrade  extends BaseActivity  implements DialogInterface.OnClickListener {
    /**
     * Dialog ids for showDialog and onCreateDialog. They share the values 1 and 2 with the Handler
     * message codes below, which is fine because each set is read by a different dispatcher.
     */
    private static final int DIALOG_DOWNLOAD_PACKAGE_OK = 1;
    private static final int DIALOG_UPGRADE_FAIL = 2;
    private static final int HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK = 1;
    private static final int HANDLER_DOWNLOAD_PROGRESS = 2;
    /**
     * Kept so onClick can tell the confirm dialog's clicks from those of the failure dialog, which
     * also routes its button to this activity.
     */
    private AlertDialog dialog_download_upgrade_confirm;

    private ProgressBar progressUpgrade;
    private TextView tvUpgradeSpeed;

    /**
     * File name of the package, relative to the update directory, used both for the local file and
     * for the download request.
     */
    private String upgradePackageName = "";

    /**
     * Expected byte length of the package. It is the only completeness check, both for a cached
     * file and after each attempt, and it is also the divisor for the percent shown.
     */
    private long upgradePackageSize = 0;

    private DownloadUpgradePackage mDownloadUpgradePackage;

    /**
     * One listener serves every download attempt; downloadStarted resets its byte count.
     */
    private UpgradeDownloadlistener mDownloadlistener = new UpgradeDownloadlistener();

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with "name" and "size"; a missing size reads as
        // 0.
        Bundle bundle = getIntent().getExtras();
        upgradePackageName = bundle.getString("name");
        upgradePackageSize = bundle.getLong("size");
        // requestWindowFeature must come before setContentView, and the left icon can only be set
        // once the content view exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.upgrade);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressUpgrade = (ProgressBar) findViewById(R.id.upgrade_progress);
        tvUpgradeSpeed = (TextView) findViewById(R.id.upgrade_progress_text);

        if (mDownloadUpgradePackage != null && mDownloadUpgradePackage.getStatus() == AsyncTask.Status.RUNNING) {
            mDownloadUpgradePackage.cancel(true);
            mDownloadUpgradePackage = null;
        }
        // An AsyncTask instance can execute only once, so a new one is made here; it takes no
        // arguments and reads the fields above instead.
        mDownloadUpgradePackage = new DownloadUpgradePackage();
        mDownloadUpgradePackage.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Keys other than Back get default handling. Back cancels a running download with a failure
     * toast, then finishes the activity whatever state the task is in.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, msg);
        }
        if (mDownloadUpgradePackage != null && mDownloadUpgradePackage.getStatus() == AsyncTask.Status.RUNNING) {
            showToast(R.string.message_download_package_fail);
            mDownloadUpgradePackage.cancel(true);
            mDownloadUpgradePackage = null;
        }
        Upgrade.this.finish();
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Created once per id by the managed-dialog mechanism and reused on later showDialog calls; an
     * unknown id gives null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DOWNLOAD_PACKAGE_OK:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.confirm_update).setPositiveButton(R.string.dialog_btn_ok, this)
                        .setNegativeButton(R.string.dialog_btn_cancel, this).create();
                dialog_download_upgrade_confirm = (AlertDialog) dialog;
                break;
            case DIALOG_UPGRADE_FAIL:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.update_fail)
                        .setPositiveButton(R.string.dialog_btn_ok, this).create();
                break;
        }
        return dialog;
    }

    /**
     * Only the confirm dialog acts here: OK hands the file to the installer, and either button
     * closes the activity. The failure dialog's OK only dismisses it.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        if (dialog == dialog_download_upgrade_confirm) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                upgradePackage(upgradePackageName);
            }
            Upgrade.this.finish();
        }
    }

    private void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the system installer for the downloaded package.
     *
     * @param update_file_name file name of the package in the update directory
     */
    private void upgradePackage(String update_file_name) {
        Intent intent;
        File update_file;
        // Without external storage the user gets a toast and the activity stays open.
        if (!Common.isSDCardAvailable()) {
            showToast(R.string.sdcard_err);
            return;
        } else {
            update_file = new File(Const.UPDATE_DIR + "/" + update_file_name);
            // A missing file shows the failure dialog and leaves the activity open until the user
            // goes back.
            if (!update_file.exists()) {
                showDialog(DIALOG_UPGRADE_FAIL);
                return;
            }
            intent = new Intent();
            // NEW_TASK lets the installer run in its own task, since this activity finishes right
            // after starting it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(update_file),
                    "application/vnd.android.package-archive"); // 安装apk文件
            // 发送动作 选择activity
            this.startActivity(intent);
            Upgrade.this.finish();
        }
        return;
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there; the background
     * task and the listener send messages here instead of touching views.
     */
    protected Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK:
                    showDialog(DIALOG_DOWNLOAD_PACKAGE_OK);
                    break;
                case HANDLER_DOWNLOAD_PROGRESS:
                    String downloadHint = msg.getData().getString("downloadHint");
                    int progress = msg.getData().getInt("progress");
                    tvUpgradeSpeed.setText(downloadHint);
                    progressUpgrade.setProgress(progress);
                    break;
            }
        }
    };

    private void sendDownloadMessage(String hint, int progress) {
        // Dropping any queued progress message first leaves only the newest one waiting, so fast
        // progress cannot flood the main queue.
        mHandler.removeMessages(HANDLER_DOWNLOAD_PROGRESS);
        Message msg = Message.obtain();
        msg.what = HANDLER_DOWNLOAD_PROGRESS;
        Bundle sdata = new Bundle();
        sdata.putInt("progress", progress);
        sdata.putString("downloadHint", hint);
        msg.setData(sdata);
        mHandler.sendMessage(msg);
    }

    /**
     * Runs the download off the main thread and hands "ok" or "err" to onPostExecute; that string
     * is the only result the activity reads.
     */
    class DownloadUpgradePackage extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpDownloader sDownload;
            FileOutputStream fileOutputStream;
            File file;
            try {
                file = new File(Const.UPDATE_DIR);
                if (!file.exists())
                    file.mkdirs();

                file = new File(Const.UPDATE_DIR, upgradePackageName);
                // A file already at the expected length is reused, and the listener is called
                // directly so the bar shows 100%. A file of any other length is partial or stale
                // and is deleted.
                if (file.exists()) {
                    if (file.length() == upgradePackageSize) {
                        mDownloadlistener.downloadProgress(upgradePackageSize);
                        return "ok";
                    } else {
                        file.delete();
                    }
                }
                progressUpgrade.setMax(100);
                sendDownloadMessage(getResources().getString(R.string.status_connecting), 0);
                // Up to three attempts, each writing through a new FileOutputStream that truncates
                // the file and pausing one second after a short result. A length match after any
                // attempt returns "ok".
                for (int i = 0; i < 3; i++) {
                    sDownload = NornevikClientHttpApi.getInstance().downloadFile(
                            "http://download.upgrade-server.example/android/" + upgradePackageName,
                            mDownloadlistener);
                    fileOutputStream = new FileOutputStream(file);
                    sDownload.download(fileOutputStream);
                    if (file.length() == upgradePackageSize) {
                        return "ok";
                    }
                    Thread.sleep(1000);
                }
                return "err";
            } catch (Exception err) {
                err.printStackTrace();
            }
            return "err";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // "ok" shows the confirm dialog through the Handler; anything else shows a toast and
            // closes the activity.
            if (result.equals("ok")) {
                mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_UPDATE_PACKAGE_OK);
            } else {
                showToast(R.string.message_download_package_fail);
                Upgrade.this.finish();
            }
        }
    }

    class UpgradeDownloadlistener implements DownloadListener {
        long downloadCount = 0;

        @Override
        public void downloadStarted(long size) {
            downloadCount = 0;
            sendDownloadMessage(getResources().getString(R.string.status_transport), 0);
        }

        @Override
        public void downloadProgress(long transportedBytes) {
            downloadCount = transportedBytes;
            // Integer percent from bytes: 512000 of 2048000 gives 25. The expected size must be
            // positive for this division.
            int progress = (int) (transportedBytes * 100 / upgradePackageSize);
            StringBuilder temp = new StringBuilder();
            temp.append(progress).append("%").append("  ").append(Common.parseFileSize(downloadCount)).append("/")
                    .append(Common.parseFileSize(upgradePackageSize));
            sendDownloadMessage(temp.toString(), progress);
        }

        @Override
        public void downloadEnded() {
            // Fills the bar with a final status text; whether the download succeeded is decided by
            // the length check in the task, not here.
            sendDownloadMessage(getResources().getString(R.string.status_mapping), 100);
        }

    }
}
