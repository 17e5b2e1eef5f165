package com.nornevik.lib;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 设备信息: IMEI, 机型, 系统版本
 */
public class DeviceInfo {
	private final Context mContext;

	public DeviceInfo(Context context) {
		mContext = context;
	}

	/** IMEI; null when the phone does not give it out */
	public String getDeviceId() {
		try {
			return ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}
}
