/*
 * Application subclass that holds process-wide static flags. In onCreate it migrates older account
 * data, points library string ids at this app's resources, and registers a screen-off receiver.
 * When the screen turns off after the first run while the app is running or coming back to the
 * front, LockMonitor opens the PIN lock if PIN is enabled and a PIN password is stored.
 */
package com.nornevik.wp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Const;

public class Nornevik extends NorneVikApp {

    private static final String TAG_LOG = "Nornevik";

    /**
     * Static state shared across the app; LockMonitor reads FristRun, AppRun and
     * cancelProcAppBackToFront to decide whether to lock.
     */
    public static Intent mIntent = null;

    public static boolean FristRun = true;
    public static boolean AppRun = false;
    public static boolean cancelProcAppBackToFront = false;
    public static boolean IsPinVerified = false;
    public static String CurrentPath = Const.PHONE_ROOT_DIR;

    /**
     * Null while unregistered; the start and stop methods check it so the receiver is never
     * registered or unregistered twice.
     */
    private LockMonitor receiver;

    public Nornevik() {
        receiver = null;
    }

    public class LockMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((FristRun != true && (AppRun || cancelProcAppBackToFront))) {
                UserInfoPreference sUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
                if (sUserInfoPre.getUserSettingInfo().isPin_open()
                        && null != sUserInfoPre.getUserSettingInfo().getPinPassword()) {
                    PinLock.actionPinLock(context);
                }
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Migration runs first, before resources are remapped and the receiver is registered.
        NornevikCompatibility.checkoldAccountInfo();
        initR();
        startMonitoringLock();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopMonitoringLock();
    }
    /*
     * 替换library的R文件内容
     */
    private void initR(){

        // Overwrites fields of the library's resource-id holder with this app's string ids, so
        // library code that shows these messages uses this app's resources.
        com.nornevik.lib.R.message_lan_download           =R.string.message_lan_download;
        com.nornevik.lib.R.downloadfile_sdcard_no_more_space=R.string.downloadfile_sdcard_no_more_space;
        com.nornevik.lib.R.message_server_no_more_space   =R.string.message_server_no_more_space;
        com.nornevik.lib.R.net_connect_3g                 =R.string.net_connect_3g;
        com.nornevik.lib.R.net_connect_gprs               =R.string.net_connect_gprs;
    }
    
    private void startMonitoringLock() {
        if (receiver == null) {
            receiver = new LockMonitor();
            // SCREEN_OFF is delivered only to receivers registered at runtime, which is why it is
            // registered here and not declared elsewhere.
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
            registerReceiver(receiver, filter);
        }

    }

    private void stopMonitoringLock() {
        if (null == receiver)
            return;

        unregisterReceiver(receiver);
        receiver = null;
    }

   
}
