package com.nornevik.lib.conn;

/**
 * 网络状态监听者. state: -1 无网络, 0 未知移动网络, 1 wifi, 2 GPRS/EDGE/CDMA, 3 其他移动网络
 */
public interface ConnectionListener {
	void connectionStateChanged(int state);
}
