/*
 * Single shared registry of activities that can be closed together. Activities add themselves and
 * remove themselves on destroy, and finishActivity() asks each registered one to finish, as
 * BaseActivity does before sending the user to Login.
 */
package com.nornevik.wp.activity;

import java.util.ArrayList;

public class ActivityMonitor {
    private static ActivityMonitor mInstance;
    private final static String TAG = "ActivityMonitor";

    private ArrayList<ActivityMonitorListener> sListtener;

    private ActivityMonitor() {
    	sListtener = new ArrayList<ActivityMonitorListener>();
    }

    public static ActivityMonitor getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityMonitor();
        }
        return mInstance;
    }

    /**
     * Adding the same listener twice keeps one entry.
     */
    public void registerActivityMonitor(ActivityMonitorListener listener) {
    	if (!sListtener.contains(listener)) {
    		sListtener.add(listener);
    	}
    }

    public void unregisterActivityMonitor(ActivityMonitorListener listener) {
    	if (sListtener.contains(listener)) {
    		sListtener.remove(listener);
    	}
    }

    public void finishActivity() {
    	final int length = this.sListtener.size();
    	for (int i = 0; i < length; i++) {
    		this.sListtener.get(i).finishActivity();
    	}
    }
}
