/*
 * Process-wide singleton that relays each row from GroupParser to every registered
 * GroupParserItem, on the parsing thread.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把 GroupParser 解析出的每一条对象转发给已注册的监听者
 */
public class GroupParserMonitor {
	private static final GroupParserMonitor sInstance = new GroupParserMonitor();

	/**
	 * Copy-on-write list, so listeners may register or unregister during a notification without
	 * breaking the loop; addIfAbsent keeps duplicates out.
	 */
	private final CopyOnWriteArrayList<GroupParserItem> mListeners = new CopyOnWriteArrayList<GroupParserItem>();

	public static GroupParserMonitor getInstance() {
		return sInstance;
	}

	public void registerListener(GroupParserItem listener) {
		mListeners.addIfAbsent(listener);
	}

	public void unregisterListener(GroupParserItem listener) {
		mListeners.remove(listener);
	}

	void notification(NornevikType item) {
		for (GroupParserItem listener : mListeners) {
			listener.ParserItem(item);
		}
	}
}
