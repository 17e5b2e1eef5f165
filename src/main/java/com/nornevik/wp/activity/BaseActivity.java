/*
 * Common base for the app's activities. onCreate either closes all registered activities and sends
 * the user to Login when no stored login exists, or registers with ActivityMonitor. Between
 * onStart and onStop it follows connectivity through ConnectionMonitor. When a PIN is set, it
 * decides from flags shared in Nornevik whether to show PinLock, and onStop records whether the
 * app is still in the foreground for that decision.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.Login;
import com.nornevik.wp.PinLock;

public class BaseActivity extends Activity implements ConnectionListener, ActivityMonitorListener {

    protected Context mContext;

    protected UserInfoPreference mUserInfoPreference;

    protected boolean mIsConnection;

    protected boolean mScreenLock = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();


        // Without a stored login, all registered activities are closed and login is opened. This
        // intent is kept in Nornevik.mIntent, and this activity finishes without registering.
        if ((mUserInfoPreference != null) && !mUserInfoPreference.getUserInfo().isLogin()) {
            ActivityMonitor.getInstance().finishActivity();
            Login.actionLogin(mContext);
            Nornevik.mIntent = getIntent();
            finish();

        } else {
            ActivityMonitor.getInstance().registerActivityMonitor(this);
            // Set to true so that the onStart following this create never shows the PIN lock;
            // onStart clears it again at its end.
            Nornevik.cancelProcAppBackToFront = true;
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The connection state is read afresh on each start, then kept current by
        // connectionStateChanged until onStop unregisters.
        mIsConnection = AppInitializer.getInstance().getNetworkStatus().isConnected();
        ConnectionMonitor.registerConnectionMonitor(this);

        if ((mUserInfoPreference.getUserSettingInfo().isPin_open()) && (mUserInfoPreference.getUserSettingInfo().getPinPassword() != null)) {

            // Any one of these flags being true suppresses the lock.
            if (!Nornevik.IsPinVerified && !Nornevik.FristRun && !Nornevik.AppRun && !Nornevik.cancelProcAppBackToFront) {
                PinLock.actionPinLock(mContext);
            }
        }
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

        if (mUserInfoPreference.getUserSettingInfo().isPin_open()
                && (mUserInfoPreference.getUserSettingInfo().getPinPassword() != null)) {
            if (Nornevik.IsPinVerified) {
            Nornevik.AppRun = Common.isAppRunningOnForeground(getApplicationContext());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A no-op for an activity that finished in onCreate without registering, since unregister
        // only removes listeners it holds.
        ActivityMonitor.getInstance().unregisterActivityMonitor(this);
    }

    @Override
    public void connectionStateChanged(int state) {
        // Only -1 counts as disconnected; any other state value counts as connected.
        mIsConnection = (state != -1 );      
    }

    @Override
    public void finishActivity() {
        finish();
    }

}
