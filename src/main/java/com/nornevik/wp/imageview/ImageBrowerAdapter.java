package com.nornevik.wp.imageview;

import com.nornevik.lib.entity.ImageBrowerInfo;

import java.util.ArrayList;

/**
 * The images ViewImage pages through, in the order they were added, found by position or node id.
 */
public class ImageBrowerAdapter {

	private ArrayList<ImageBrowerInfo> mList = new ArrayList<ImageBrowerInfo>();

	/** Adds the image, or replaces the entry with the same node id. */
	public synchronized void refreshItem(ImageBrowerInfo info) {
		int position = getPosition(info.getNodeID());
		if (position < 0) {
			mList.add(info);
		} else {
			mList.set(position, info);
		}
	}

	/** Marks the image as downloaded (IS_DOWN) or not (NO_DOWN) and keeps its local file path. */
	public synchronized void refreshItem(int isDown, String localPath, ImageBrowerInfo info) {
		info.setIsDown(isDown);
		info.setImagePath(localPath);
	}

	public synchronized int getCount() {
		return mList.size();
	}

	public synchronized ImageBrowerInfo getItem(int position) {
		return position >= 0 && position < mList.size() ? mList.get(position) : null;
	}

	public synchronized ImageBrowerInfo getItemInfo(String nodeId) {
		return getItem(getPosition(nodeId));
	}

	/** Index of the image with this node id, or -1. */
	public synchronized int getPosition(String nodeId) {
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getNodeID().equals(nodeId)) {
				return i;
			}
		}
		return -1;
	}

	/** A new list of all node ids, which the caller may change. */
	public synchronized ArrayList<String> getAllItemIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (ImageBrowerInfo info : mList) {
			ids.add(info.getNodeID());
		}
		return ids;
	}
}
