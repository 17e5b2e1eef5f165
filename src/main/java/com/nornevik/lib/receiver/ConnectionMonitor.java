/*
 * Broadcast receiver that turns each connectivity broadcast into one integer state and passes it
 * to every registered listener. Listeners register and unregister through static methods that keep
 * each listener at most once. onReceive classifies the active network, and notification calls each
 * listener with the result.
 */
package com.nornevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.nornevik.lib.conn.ConnectionListener;

import java.util.ArrayList;

public class ConnectionMonitor extends BroadcastReceiver {

    private static final String TAG = "ConnectionMonitor";

    /**
     * Static, so all receiver instances share the same registrations.
     */
    private static ArrayList<ConnectionListener> sListtener = new ArrayList<ConnectionListener>();

    /**
     * 注册网络监听者
     * @param listener 监听者
     */
    public static void registerConnectionMonitor(ConnectionListener listener) {
        // contains uses equals, so registering the same listener twice keeps a single entry and it
        // is notified once.
        if (!sListtener.contains(listener)) {
            sListtener.add(listener);
        }
    }

    /**
     * 撤销已注册的网络监听者
     * @param listener 监听者
     */
    public static void unregisterConnectionMonitor(ConnectionListener listener) {
        if (sListtener.contains(listener)) {
            sListtener.remove(listener);
        }
    }

    private void notification(int state) {
        // a copy, so a listener may unregister itself in its callback
        ArrayList<ConnectionListener> sList = new ArrayList<ConnectionListener>(sListtener);
        int sLen = sList.size();
        for (int i = 0; i < sLen; i++) {
            sList.get(i).connectionStateChanged(state);
        }
    }

    // States: -1 none, 0 unknown mobile, 1 wifi/net, 2 slow mobile, 3 other mobile
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A network that is either available or connected counts as online.
        if (mNetworkInfo != null
                && (mNetworkInfo.isAvailable() || mNetworkInfo.isConnected())) {
            String netTypeName = mNetworkInfo.getTypeName();
            if (null != netTypeName) {
                // Substring matching on the upper-cased type name: "WIFI" gives 1, any name
                // containing "NET" also gives 1, and a name such as "MOBILE" falls through to the
                // telephony check.
                if (netTypeName.toUpperCase().indexOf("WIFI") >= 0
                        || netTypeName.toUpperCase().indexOf("NET") >= 0) {
                    notification(1);
                } else {
                    TelephonyManager mTelephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // GPRS, EDGE and CDMA give 2, UNKNOWN gives 0, and every other network type
                    // gives 3.
                    switch (mTelephonyManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            notification(0);
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            notification(2);
                            break;
                        default:
                            notification(3);
                            break;
                    }
                }
                // Returning here stops the -1 notification below from following a real state.
                return;
            }
        }
        // Reached when there is no active network, when it is neither available nor connected, or
        // when its type name is null.
        notification(-1);
    }

}
