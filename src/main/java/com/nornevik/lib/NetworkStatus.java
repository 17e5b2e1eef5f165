/*
 * Reports connectivity from the active network that ConnectivityManager returns and, for mobile
 * links, from the TelephonyManager network type. Each public call looks up the active network
 * again, so results describe the moment of the call and nothing is cached.
 */
package com.nornevik.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 当前网络状态. getNetWorkState: -1 无网络, 0 未知移动网络, 1 wifi, 2 GPRS/EDGE/CDMA, 3 其他移动网络
 */
public class NetworkStatus {
	private final Context mContext;

	public NetworkStatus(Context context) {
		mContext = context;
	}

	private NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public boolean isConnected() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected();
	}

	public int getNetWorkState() {
		NetworkInfo info = getNetworkInfo();
		if (info == null || !(info.isAvailable() || info.isConnected()) || info.getTypeName() == null) {
			return -1;
		}
		String name = info.getTypeName().toUpperCase();
		// Type names match by substring, ignoring case: "WIFI" or any name containing "NET", such
		// as "ETHERNET", gives 1, while "MOBILE" falls through to the telephony check.
		if (name.indexOf("WIFI") >= 0 || name.indexOf("NET") >= 0) {
			return 1;
		}
		switch (((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return 0;
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return 2;
		default:
			return 3;
		}
	}
}
