// Stand-in for the LAN peer search: no peer program runs on these machines, so it never finds a file on the LAN.
package com.nornevik.lib.download.lansync;

import android.content.Context;

public class SearchFileManager {
	private static final SearchFileManager sInstance = new SearchFileManager();

	public static SearchFileManager getInstance() {
		return sInstance;
	}

	public void registerSearchListener(SearchListener listener) {
	}

	public void unregisterSearchListener(SearchListener listener) {
	}

	public SearchFileInfo findgcid(String gcid) {
		return null;
	}

	public void clearSearchFile() {
	}

	public void notificationStartDownload(Context context) {
	}

	public void notificationStopDowload(Context context) {
	}
}
