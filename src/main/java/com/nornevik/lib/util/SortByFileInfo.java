/*
 * Comparator for FileInfo lists that puts a back entry, then folders, before other entries and
 * orders the rest by name, size or modification time, with the direction and column set through
 * setAsc.
 */
package com.nornevik.lib.util;

import com.nornevik.lib.entity.FileInfo;

import java.util.Comparator;

public class SortByFileInfo implements Comparator<FileInfo> {

	private boolean mAsc;
	private String msortColumnName;

	public SortByFileInfo() {
	}

	/**
	 * Must be called before plain files are compared. Any column other than "fname" or "fsize"
	 * sorts by modification date, and the direction never affects back or folder placement.
	 */
	public void setAsc(boolean asc, String sortColumnName) {
		mAsc = asc;
		msortColumnName = sortColumnName;
	}

	@Override
	public int compare(FileInfo object1, FileInfo object2) {
		int result = 1;
		// A back entry comes first, then the folders (file type 1), each keeping its order, before
		// any column is compared.
		if (object1.getIsBack() || object2.getIsBack()) {
			result = (object1.getIsBack() ? 0 : 1) - (object2.getIsBack() ? 0 : 1);
		} else if (object1.getFileType() == FileInfo.DIR || object2.getFileType() == FileInfo.DIR) {
			result = (object1.getFileType() == FileInfo.DIR ? 0 : 1) - (object2.getFileType() == FileInfo.DIR ? 0 : 1);
		}else if(msortColumnName.equals("fname")) {
			result = this.format(object1.getFileName().compareTo(object2.getFileName()));
		} else if(msortColumnName.equals("fsize")) {
			result = this.format(object1.getFileLength() - object2.getFileLength());
		} else {
			result = this.format(object1.getLastModifyDate() - object2.getLastModifyDate());
		}
		return result;
	}

	/**
	 * Reduces a difference to its sign, reversed when descending: sizes 100 and 40 give 60, which
	 * is 1 ascending and -1 descending.
	 */
	private int format(long difference) {
		if(difference > 0) {
			return mAsc ? 1 : -1;
		}
		if(difference < 0) {
			return mAsc ? -1: 1;
		}
		return 0;
	}
}
