package com.nornevik.wp.imageview;

/**
 * Told by ImageViewTouchBase when the picture is tapped.
 */
public interface ImageViewClickListener {
	void imageViewClick();
}
