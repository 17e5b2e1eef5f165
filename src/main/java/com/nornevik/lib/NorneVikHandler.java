/*
 * Handler that shows short toasts with the application context. sendToastMsg queues a MSG_TOAST
 * message carrying the text, first dropping any pending one so only the newest is shown.
 */
package com.nornevik.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class NorneVikHandler extends Handler {
    public static final int MSG_TOAST = 0x01;

    private Context mAppContext; // 用来弹出 toast

    public NorneVikHandler(Context context) {
        mAppContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TOAST:
                // String.valueOf turns a null obj into "null" instead of failing.
                Toast.makeText(mAppContext, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        } // switch
    }

    public void sendToastMsg(String msg) {
        Message sMessage = this.obtainMessage(MSG_TOAST);
        sMessage.obj = msg;
        // Clears only queued toasts; the freshly obtained message is not queued yet.
        removeMessages(MSG_TOAST);
        sendMessage(sMessage);
    }

    public void sendToastMsg(int msg) {
        sendToastMsg(mAppContext.getResources().getString(msg));
    }
}
