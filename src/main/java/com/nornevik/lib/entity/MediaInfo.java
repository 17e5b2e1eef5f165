/*
 * Mutable holder for one image: its int id, its file path, and an optional decoded Bitmap that
 * stays null until setImage is called.
 */
package com.nornevik.lib.entity;

import android.graphics.Bitmap;

/**
 * 媒体库中的一张图片
 */
public class MediaInfo {
	private int id;

	private String mediaPath;

	private Bitmap image;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
