/*
 * Base for preference screens that follows BaseActivity but has no login check or PIN lock. It
 * always registers with ActivityMonitor in onCreate, tracks connectivity between onStart and
 * onStop, and on stop records whether the app stays in the foreground while a verified PIN is set.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;

public class BasePreferenceActivity extends PreferenceActivity implements ConnectionListener, ActivityMonitorListener  {

    protected Context mContext;

    protected boolean mIsConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Read only once here, unlike BaseActivity, which reads it on each onStart; after that
        // connectionStateChanged keeps it current while registered.
        mIsConnection = AppInitializer.getInstance().getNetworkStatus().isConnected();

        ActivityMonitor.getInstance().registerActivityMonitor(this);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ConnectionMonitor.registerConnectionMonitor(this);

        // Clears the flag that BaseActivity.onCreate sets, so this screen's start also ends the
        // one-start suppression of the PIN lock.
        Nornevik.cancelProcAppBackToFront = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ConnectionMonitor.unregisterConnectionMonitor(this);
        if (AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isPin_open()
                && (AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().getPinPassword() != null)) {
            // AppRun is recorded only after the PIN has been verified.
            if (Nornevik.IsPinVerified) {
            Nornevik.AppRun = Common.isAppRunningOnForeground(getApplicationContext());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityMonitor.getInstance().unregisterActivityMonitor(this);
    }

    @Override
    public void connectionStateChanged(int state) {
        // Only -1 counts as disconnected.
        mIsConnection = (state != -1 );
    }

    @Override
    public void finishActivity() {
        Log.debug(this, "finishActivitys");
        finish();
    }

}
