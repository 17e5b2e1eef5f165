/*
 * Application subclass that publishes itself as a static instance, owns a toast NorneVikHandler,
 * installs the crash handler and then runs AppInitializer.init.
 */
package com.nornevik.lib;

import android.app.Application;

import com.nornevik.lib.util.CrashExceptionHandler;

public class NorneVikApp extends Application {

    private static NorneVikApp mInstance;

    private  NorneVikHandler mHandler;

    public NorneVikHandler getNornevikHandler() {
        if (null == mHandler) {
            mHandler = new NorneVikHandler(getApplicationContext());
        }

        return mHandler;
    }

    public static NorneVikApp getInstance() {
        // Before onCreate this builds a bare NorneVikApp; onCreate later overwrites it.
        if (mInstance == null) {
            mInstance = new NorneVikApp();
        }

        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before AppInitializer.getInstance below, which reads this instance's
        // context.
        mInstance = this;
        mHandler = new NorneVikHandler(getApplicationContext());

        CrashExceptionHandler crashHandler = CrashExceptionHandler.getInstance();
        crashHandler.init(getApplicationContext());

        /** sharepreference 的初始化 */
        AppInitializer.getInstance().init();
    }
}
