/*
 * Immutable group record, set once in the constructor; index is stored, but only length and
 * display name have getters.
 */
package com.nornevik.lib.entity;

/**
 * 图片分组 (相册目录): 序号, 图片数, 显示名
 */
public class ImageGroupInfo {
	private final int index;

	private final int length;

	private final String display_name;

	public ImageGroupInfo(int index, int length, String displayName) {
		this.index = index;
		this.length = length;
		this.display_name = displayName;
	}

	public int getLength() {
		return length;
	}

	public String getDisplay_name() {
		return display_name;
	}
}
