/*
 * Callback through which ActivityMonitor closes each registered activity.
 */
package com.nornevik.wp.activity;

interface ActivityMonitorListener {
    
    void finishActivity();

}
