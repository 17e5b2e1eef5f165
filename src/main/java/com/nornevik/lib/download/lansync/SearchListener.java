/*
 * Callbacks for a search starting and stopping, and for files being added or removed.
 */
package com.nornevik.lib.download.lansync;

/**
 * 局域网文件搜索的事件监听者
 */
public interface SearchListener {
	void stopSearchFile();

	void startSearchFile();

	void addSearchFile();

	void removeSearchFile();
}
