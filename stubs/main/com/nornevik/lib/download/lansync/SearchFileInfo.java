// Stand-in for a file found on a LAN peer: the stand-in SearchFileManager finds none, so no instance is ever made.
package com.nornevik.lib.download.lansync;

import com.nornevik.lib.provider.NornevikContent.Task;

public class SearchFileInfo {
	public String getUrl(Task task) {
		return null;
	}
}
